/*
 * Holds the logged-in driver's name, id and avatar in static fields that any screen reads and
 * writes without an instance. They live only as long as the process, so after a restart they are
 * null and 0 again until they are set.
 */
package com.bravibex.trucker.mall.base;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The logged-in driver, for every screen.
 */
public class MlwlTruckerApp extends Application {
	private static String user_name;
	// 司机手机号
	private static long user_id;
	private static Bitmap iconBitmap;
	private static String iconUrl;

	public static String getUser_name() {
		return user_name;
	}

	public static void setUser_name(String name) {
		user_name = name;
	}

	public static long getUser_id() {
		return user_id;
	}

	public static void setUser_id(long id) {
		user_id = id;
	}

	public static Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public static void setIconBitmap(Bitmap bitmap) {
		iconBitmap = bitmap;
	}

	public static void setIconUrl(String url) {
		iconUrl = url;
	}

	/**
	 * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap. The drawable must
	 * report a positive width and height, because Bitmap.createBitmap rejects anything else.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
