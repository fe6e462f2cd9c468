/*
 * Starts ApkDownloadService for an update URL and blocks the calling Activity with a progress
 * dialog while the service downloads and installs the APK. The dialog cannot be dismissed by back
 * or touch, and its only button stops the service and ends the whole process.
 */
package com.bravibex.trucker.mall.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ApkDownloadManager {

	public static final String TAG = "mlwl.trucker";

	private Activity mActivity;

	public ApkDownloadManager(Activity context) {
		mActivity = context;
	}

	/**
	 * 下载文件并自动安装apk
	 */
	public void downloadUpgradeApk(String fileUrl) {

		Log.i(TAG, "downloadUpgradeApk");

		// A null or blank URL does nothing: no service starts and no dialog is shown.
		if (fileUrl == null || fileUrl.trim().length() < 1) {
			return;
		}

		// 取得文件名称
		String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

		// The file name is the text after the last slash, so a URL ending in /files/app.apk yields
		// app.apk; the service saves the download under that name in its own folder.
		final Intent intent = new Intent(mActivity, ApkDownloadService.class);

		Bundle extras = new Bundle();
		extras.putString(ApkDownloadService.EXTRA_FILE_NAME, fileName);
		extras.putString(ApkDownloadService.EXTRA_FILE_URL, fileUrl);
		intent.putExtras(extras);

		Log.i("mlmgshopp.mall", "正在开启下载服务," + fileName
				+ fileUrl);

		mActivity.startService(intent);

		ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setCancelable(false);
		progressDialog.setTitle("请稍候");
		progressDialog.setMessage("正在下载更新");
		progressDialog.setButton("退出",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.stopService(intent);
						System.exit(0);
					}
				});

		progressDialog.show();
	}
}
