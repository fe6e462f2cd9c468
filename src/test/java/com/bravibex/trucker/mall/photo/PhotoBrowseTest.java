package com.bravibex.trucker.mall.photo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.ui.UserCenterActivity;

import org.junit.Test;

public class PhotoBrowseTest extends AppTest {

	@Test
	public void userCenterIconOpensTheIconZoomableAndBackCloses() {
		Bitmap icon = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		MlwlTruckerApp.setIconBitmap(icon);
		UserCenterActivity center = open(UserCenterActivity.class);
		click(center, R.id.icon);
		PhotoBrowseActivity browse = next(center, PhotoBrowseActivity.class);
		ZoomImageView zoom = browse.findViewById(R.id.zoomImageView);
		assertSame(icon, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
		((FrameLayout) zoom.getParent()).getChildAt(1).performClick();
		assertTrue(browse.isFinishing());
	}
}
