/*
 * Runs the scanner screen on its own. A blank preview frame must leave it open. A frame holding a
 * QR code must finish it with RESULT_OK and the decoded text in the "result" entry of the "bundle"
 * extra. The back button must finish it with RESULT_CANCELED.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.ui.ScanCaptureActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ScanCaptureTest extends OrderScreens {

	@Test
	public void aPreviewFrameWithAQrCodeReturnsItsTextAndBackCancels() {
		ScanCaptureActivity scanner = open(ScanCaptureActivity.class);
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame without a code must not end the scan.
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertFalse(scanner.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(camera, "8800001234"));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("8800001234", shadowOf(scanner).getResultIntent().getBundleExtra("bundle").getString("result"));

		// A fresh instance, so the cancel path does not start from an already finished scanner.
		ScanCaptureActivity cancelled = open(ScanCaptureActivity.class);
		click(cancelled, R.id.button_back);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
