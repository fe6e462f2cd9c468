/*
 * Checks that tapping the user-center icon opens PhotoBrowseActivity showing that very Bitmap in a
 * ZoomImageView. A two-finger spread must raise the view's matrix scale, and the view next to it
 * must close the screen. pinchOut builds the touch sequence by hand, and scale reads the matrix.
 */
package com.bravibex.trucker.mall.photo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.ui.UserCenterActivity;

import org.junit.Test;

public class PhotoBrowseTest extends AppTest {

	@Test
	public void userCenterIconOpensTheIconZoomableAndBackCloses() {
		// A 64x48 bitmap set on the app. assertSame later demands the identical object, not just
		// equal pixels.
		Bitmap icon = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		MlwlTruckerApp.setIconBitmap(icon);
		UserCenterActivity center = open(UserCenterActivity.class);
		click(center, R.id.icon);
		PhotoBrowseActivity browse = next(center, PhotoBrowseActivity.class);
		ZoomImageView zoom = browse.findViewById(R.id.zoomImageView);
		assertSame(icon, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
		// The scale the view settles on before any touch serves as the baseline.
		float fitted = scale(zoom);
		pinchOut(zoom);
		assertTrue(scale(zoom) > fitted);
		((FrameLayout) zoom.getParent()).getChildAt(1).performClick();
		assertTrue(browse.isFinishing());
	}

	private static float scale(ZoomImageView zoom) {
		// Index 0 of the nine matrix values is the x scale, which equals the zoom factor while
		// nothing is rotated.
		float[] values = new float[9];
		zoom.getImageMatrix().getValues(values);
		return values[0];
	}

	/** Two fingers moving apart around the view's centre. */
	private static void pinchOut(ZoomImageView zoom) {
		// Finger 0 goes down 20 px left of centre. In the first pass finger 1 joins 20 px right of
		// it as pointer index 1. Each later step moves both fingers 10 px further apart, so the
		// gap grows from 40 px to 220 px over 180 ms.
		float x = zoom.getWidth() / 2f, y = zoom.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 20, y, 0));
		for (int i = 0; i < 10; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = x - 20 - 10 * i;
			at[1].x = x + 20 + 10 * i;
			at[0].y = at[1].y = y;
			at[0].pressure = at[1].pressure = at[0].size = at[1].size = 1;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			// Both pointers are sent with metaState, buttonState, deviceId, edgeFlags, source and
			// flags all 0 and precisions of 1.
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}
}
