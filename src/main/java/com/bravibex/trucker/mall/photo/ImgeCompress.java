/*
 * Does all its work in the constructor: it reads the image size, picks a power-of-two sample size,
 * decodes, writes a JPEG and keeps the output path for getPath.
 */
package com.bravibex.trucker.mall.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgeCompress {

	private static final String TAG = "mlwl.trucker";

	// 压缩后图片的最长边
	private static final int MAX_SIZE = 1280;

	private static final int QUALITY = 80;

	private final String path;

	/**
	 * 把path处的图片缩小后以JPEG写入 /checheyituo/ 目录，无法解码或写入时抛出异常
	 */
	public ImgeCompress(String path, String name) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("无法解析图片: " + path);
		}
		int sampleSize = 1;
		// Doubles until the longer side divided by it is at most 1280. For a 4000x3000 photo that
		// gives 4000, 2000, then 1000, so sampleSize is 4 and the bitmap is about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("无法解析图片: " + path);
		}

		File dir = new File(Environment.getExternalStorageDirectory() + "/checheyituo/");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			bitmap.recycle();
			throw new IOException("无法创建目录: " + dir);
		}
		File out = new File(dir, name + "_c.jpg");
		// If the source is already that output file, a different name keeps it from being
		// overwritten.
		if (out.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
			out = new File(dir, name + "_c_c.jpg");
		}
		try (FileOutputStream fos = new FileOutputStream(out)) {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos)) {
				throw new IOException("图片压缩失败: " + path);
			}
		} finally {
			bitmap.recycle();
		}
		this.path = out.getPath();
		Log.i(TAG, "压缩图片: " + path + " -> " + this.path + " (inSampleSize=" + sampleSize + ")");
	}

	public String getPath() {
		return path;
	}
}
