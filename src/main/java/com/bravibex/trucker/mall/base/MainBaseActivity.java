/*
 * Adds the avatar in R.id.icon and the two tab switches to each bottom bar screen. onCreate runs
 * initView and then intiDate, and the default intiDate shows the avatar. A subclass that overrides
 * intiDate loses the avatar unless it calls super.
 */
package com.bravibex.trucker.mall.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.photo.PhotoBrowseActivity;
import com.bravibex.trucker.mall.ui.MainActivity;
import com.bravibex.trucker.mall.ui.UserCenterActivity;

/**
 * Base of the two bottom bar screens. They call setContentView before super.onCreate, so the views
 * are there when initView and intiDate run.
 */
public class MainBaseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		intiDate();
	}

	protected void initView() {
	}

	protected void intiDate() {
		getIcon();
	}

	/**
	 * 显示头像，点击查看大图
	 */
	protected void getIcon() {
		ImageView icon = (ImageView) findViewById(R.id.icon);
		if (icon == null) {
			return;
		}
		// With no bitmap stored, the view keeps the image its layout gave it but still opens the
		// photo browser on click.
		if (MlwlTruckerApp.getIconBitmap() != null) {
			icon.setImageBitmap(MlwlTruckerApp.getIconBitmap());
		}
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, PhotoBrowseActivity.class));
			}
		});
	}

	public void intoMain(View view) {
		bringToFront(MainActivity.class);
	}

	public void intoUserCenter(View view) {
		bringToFront(UserCenterActivity.class);
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance of the screen to the top instead
	 * of creating another, so switching tabs keeps each screen's state and does not grow the back
	 * stack.
	 */
	private void bringToFront(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
