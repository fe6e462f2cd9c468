/*
 * Positive-button listener for the update dialog; it starts the APK download for the stored URL
 * through ApkDownloadManager.
 */
package com.bravibex.trucker.mall.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class UpdateDownloadListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String url;

	UpdateDownloadListener(final UpdateMessageHandler handler,
			final Context context, final String url) {
		this.context = context;
		this.url = url;
	}

	/**
	 * The stored context must be an Activity; otherwise the cast below throws ClassCastException.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 启动APK下载服务
		ApkDownloadManager downloadManager = new ApkDownloadManager(
				(Activity) context);
		downloadManager.downloadUpgradeApk(url);
	}
}
