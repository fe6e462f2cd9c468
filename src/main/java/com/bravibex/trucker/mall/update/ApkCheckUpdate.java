/*
 * Checks a server for a newer build of the installed app and, if one exists, passes its details to
 * the thread that called the check. onCheckUpdate creates an UpdateMessageHandler on the calling
 * thread, so that thread needs a Looper. A background thread then posts to the URL, parses the
 * JSON reply and compares its versionCode with getVersionCode. Only a newer version produces an
 * UPDATE_CODE message carrying updateLog, url and updateType in its Bundle.
 */
package com.bravibex.trucker.mall.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkCheckUpdate {

	// 应用程序Log标签
	private static final String TAG = "mlwl.trucker";

	/**
	 * Message code that UpdateMessageHandler switches on; it ignores every other what value.
	 */
	protected static final int UPDATE_CODE = 1;

	/**
	 * 检查应用程序更新
	 */
	public static void onCheckUpdate(final Context context, final String url) {
		// 创建Handler
		final Handler handler = new UpdateMessageHandler(context);

		// 后台线程，检查更新
		Thread checkUpdate = new Thread() {

			@Override
			public void run() {

				// The request carries no form fields; the server answers on the URL alone.
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String checkUpdateResult = HttpPostUtil
						.HttpPostResult(url, params, context);

				Log.i(TAG, "checkUpdate result:" + checkUpdateResult);

				// A null reply is only logged, so no dialog appears and the check is not retried.
				if (checkUpdateResult == null) {
					Log.e(TAG, "更新地址获取信息异常："
							+ checkUpdateResult);
				} else {

					JSONObject resultData;
					try {

						// Expects a body of the form {"data":{versionCode, updateLog, url,
						// updateType}}; a missing key or a malformed body throws JSONException,
						// which ends the check with a log line only.
						resultData = new JSONObject(checkUpdateResult)
								.getJSONObject("data");

						// Example: installed 12 and server 13 sends the message, while server 12
						// or lower sends nothing. Because getVersionCode falls back to 0, any
						// positive server code counts as newer when the lookup fails.
						if (getVersionCode(context) < resultData
								.getInt("versionCode")) {
							Message msg = new Message();
							msg.what = ApkCheckUpdate.UPDATE_CODE;
							Bundle data = new Bundle();
							data.putString("updateLog",
									resultData.getString("updateLog"));
							data.putString("url", resultData.getString("url"));
							data.putInt("updateType",
									resultData.getInt("updateType"));
							msg.setData(data);

							// 发送消息
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						Log.e(TAG, "JSONException:" + e);
						e.printStackTrace();
					}

				}
			}
		};

		checkUpdate.start();

	}

	/**
	 * 获取应用程序的VersionCode
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup throws, so callers then see the lowest possible version.
		int version = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context
					.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

}
