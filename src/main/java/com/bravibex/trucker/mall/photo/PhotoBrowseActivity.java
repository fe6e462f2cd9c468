/*
 * Opens full screen with the bitmap from MlwlTruckerApp.getIconBitmap() shown in a ZoomImageView;
 * back(View) just finishes the activity.
 */
package com.bravibex.trucker.mall.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;

public class PhotoBrowseActivity extends Activity {

	ZoomImageView zoomImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_browse);

		zoomImageView = (ZoomImageView) findViewById(R.id.zoomImageView);
		zoomImageView.setImageBitmap(MlwlTruckerApp.getIconBitmap());

	}

	public void back(View v) {

		finish();
	}


}
