/*
 * Turns an UPDATE_CODE message from ApkCheckUpdate into a modal update dialog on the thread that
 * owns this handler. It sets LoadingActivity.updateAble while an update is offered and clears it
 * only when the user chooses to ignore the update.
 */
package com.bravibex.trucker.mall.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.bravibex.trucker.mall.ui.LoadingActivity;

/**
 * 更新消息Handler
 */
class UpdateMessageHandler extends Handler {

	private final Context context;

	/**
	 * 构造函数
	 */
	UpdateMessageHandler(Context context) {
		// Must be able to show a dialog; UpdateDownloadListener later casts it to Activity.
		this.context = context;
	}


	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case ApkCheckUpdate.UPDATE_CODE:

			LoadingActivity.updateAble = true;

			final String url = msg.getData().getString("url");

			AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(context);

			updateDialogBuilder.setCancelable(false);

			// With updateType 0 a second button lets the user skip. Any other value leaves only
			// the update button, and because the dialog is not cancelable, the update cannot be
			// declined.
			updateDialogBuilder.setTitle("应用有可用更新").setMessage(
					msg.getData().getString("updateLog"));
			// 非强制更新时可忽略
			if (msg.getData().getInt("updateType") == 0)
				updateDialogBuilder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoadingActivity.updateAble = false;
					}
				});
			// 设置正面按钮
			updateDialogBuilder.setPositiveButton("立刻更新",
					new UpdateDownloadListener(this, context, url)).show();

			break;
		default:
			break;
		}

	}
}
