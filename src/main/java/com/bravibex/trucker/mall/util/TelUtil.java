/*
 * Places phone calls by starting an ACTION_CALL intent for a tel: Uri; the long overload and
 * ServiceCall both end in the String version.
 */
package com.bravibex.trucker.mall.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelUtil {

	/**
	 * 拨打电话，失败时抛出异常由调用者处理
	 */
	public static void makeCall(String number, Context context) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
		// without it startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void makeCall(long number, Context context) {
		makeCall(String.valueOf(number), context);
	}

	/**
	 * 拨打客服电话
	 */
	public static void ServiceCall(String number, Context context) {
		makeCall(number, context);
	}
}
