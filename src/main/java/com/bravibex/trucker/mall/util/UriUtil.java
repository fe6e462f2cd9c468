/*
 * Finds the file path behind a content Uri by querying its DATA column. getRealPathFromURI and
 * AlbumsPickerPath share getDataColumn, which returns the first row's value or null.
 */
package com.bravibex.trucker.mall.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtil {

	/**
	 * 媒体content URI对应的文件路径，查不到时返回null
	 */
	public static String getRealPathFromURI(Uri contentUri, Context context) {
		return getDataColumn(context, contentUri, null, null);
	}

	static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// The resolver returns null when no provider answers; an empty result also leads to null
		// below.
		Cursor cursor = context.getContentResolver().query(uri, projection, selection,
				selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException when the result has no
				// DATA column.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		} finally {
			// Closing in finally releases the cursor on every return and on exceptions.
			cursor.close();
		}
	}
}
