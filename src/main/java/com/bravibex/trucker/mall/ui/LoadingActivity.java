/*
 * Shows the loading layout and starts the update check. After two seconds it opens the login
 * screen, unless updateAble says an update dialog is up.
 */
package com.bravibex.trucker.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.update.ApkCheckUpdate;

/**
 * 启动页：检查更新，然后进入登录
 */
public class LoadingActivity extends DateBaseActivity {
	// 更新对话框显示时为 true，由它主导；忽略后恢复为 false
	public static boolean updateAble = false;

	private static final int LOADING_TIME = 2000;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		// Reset on every start because the static value outlives the activity.
		updateAble = false;
		ApkCheckUpdate.onCheckUpdate(this, DateBaseActivity.URL + DateBaseActivity.updateUrl);
		handler.postDelayed(intoLogin, LOADING_TIME);
	}

	private Runnable intoLogin = new Runnable() {
		@Override
		public void run() {
			if (updateAble) {
				// While the dialog holds the flag, the check repeats every 500 ms (2000 / 4) until
				// the flag is cleared.
				handler.postDelayed(this, LOADING_TIME / 4);
				return;
			}
			startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
			finish();
		}
	};
}
