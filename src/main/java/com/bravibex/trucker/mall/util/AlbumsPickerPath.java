/*
 * Turns a Uri returned by the album or document picker into a filesystem path, or null when it
 * cannot. A file Uri gives its path directly. A content Uri is matched on its authority:
 * external-storage documents map onto the primary external storage directory, and download
 * documents are either a raw path or looked up by numeric id. Media documents are looked up by
 * image id, and any other content Uri is queried as is. Every lookup goes through
 * UriUtil.getDataColumn, which reads the DATA column of the first matching row.
 */
package com.bravibex.trucker.mall.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class AlbumsPickerPath {

	private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
	private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
	private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

	/**
	 * 相册返回的Uri（API 19+）对应的文件路径，无法解析时返回null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Any scheme other than file or content, including a null scheme, yields null.
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		String authority = uri.getAuthority();
		if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
			// "primary:DCIM/xxx.jpg"
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			// Only the primary volume resolves. For example, "primary:DCIM/a.jpg" becomes the
			// external storage directory plus "/DCIM/a.jpg", while another volume's id, or an id
			// with no colon, returns null.
			if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			return null;
		}
		if (DOWNLOADS_AUTHORITY.equals(authority)) {
			String id = DocumentsContract.getDocumentId(uri);
			// A raw: id carries the path itself after the prefix, so no query is needed.
			if (id.startsWith("raw:")) {
				return id.substring("raw:".length());
			}
			// Otherwise the id must be numeric; Long.parseLong throws NumberFormatException for
			// anything else, and that reaches the caller.
			Uri contentUri = ContentUris.withAppendedId(
					Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
			return UriUtil.getDataColumn(context, contentUri, null, null);
		}
		if (MEDIA_AUTHORITY.equals(authority)) {
			// "image:1234"
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			// Only image documents are handled; any other media type returns null without a query.
			if (!"image".equals(split[0]) || split.length != 2) {
				return null;
			}
			return UriUtil.getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
		}
		// Any other provider is asked for the DATA column of the Uri itself.
		return UriUtil.getDataColumn(context, uri, null, null);
	}
}
