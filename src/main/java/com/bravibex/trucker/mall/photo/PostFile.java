/*
 * Wraps one file in a multipart POST to the fixed upload address and leaves sending it and reading
 * the reply to HttpPostUtil.post.
 */
package com.bravibex.trucker.mall.photo;

import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.io.File;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class PostFile {

	private static final String UPLOAD_URL = "https://www.cargo-app.example/api/driver/upload";

	/**
	 * 以multipart/form-data上传文件，返回服务器响应，失败返回null
	 */
	public static String doPostFile(File file) {
		HttpPost request = new HttpPost(UPLOAD_URL);
		// The single part is named "file" and carries the bytes as application/octet-stream under
		// the file's own name.
		request.setEntity(MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setCharset(Consts.UTF_8)
				.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName())
				.build());
		return HttpPostUtil.post(request);
	}
}
