/*
 * Tests the delivery screen, OrderScanDeliverActivity, reached through an order row's right-hand
 * button. The first test checks the security code against the server and then submits with a photo
 * and the device location. The second checks which state the submit button is left in after a
 * failed photo upload and after a successful resubmit. The third checks the five-photo limit and
 * deleting a photo in DeliverPhotoEditActivity. Photo slots live in the static
 * OrderBaseACtivity.photoUri2, and StandInServer keeps the orders, uploads and gps points that the
 * assertions read.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.photo.DeliverPhotoEditActivity;
import com.bravibex.trucker.mall.ui.OrderActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.StandInServer;

public class DeliverTest extends OrderScreens {

	@Test
	public void theRightSecurityCodeDeliversTheOrderWithItsPhoto() throws Exception {
		// The location is set before the order list opens, and the point sent on submit must end
		// in these coordinates.
		location(29.6, 106.5);
		OrderActivity orders = orders();
		row(orders, 1, R.id.imageButton_right);
		OrderScanDeliverActivity deliver = next(orders, OrderScanDeliverActivity.class);
		// After an album pick and then a cancelled camera shot, the first slot must still be
		// filled.
		album(deliver, R.id.camera_imageButton);
		cancelCamera(deliver, R.id.camera_imageButton);
		assertTrue(filled(deliver, R.id.camera_imageView0));
		EditText code = deliver.findViewById(R.id.securityCode);
		// The empty-code toast is asserted without waiting, so that check runs on the main thread.
		press(deliver, "验证");
		assertEquals("安全密码不可为空", toast());
		code.setText("600001");
		press(deliver, "验证");
		// waitFor is needed here because the verdict on 600001 arrives from a background request.
		waitFor(() -> "安全码验证失败".equals(toast()));

		code.setText("600002");
		// Submitting with 600002 asks for confirmation first.
		click(deliver, R.id.submit_btn);
		confirm();
		started(deliver);
		// The order record must now have status 3 and a first delivery photo the server stored,
		// and document 8800000002 must have a gps point ending in the set coordinates.
		JSONObject order = order("2024050100002");
		assertEquals(3, order.getInt("status"));
		assertNotNull(StandInServer.upload(order.getJSONArray("down_img").getString(0)));
		assertTrue(StandInServer.gps("8800000002").get(0).endsWith("|29.6|106.5"));
		// The success screen receives the document number and infoType 1, the value
		// EditSuccessTest uses when it opens the screen after delivery.
		Intent success = shadowOf(deliver).getNextStartedActivity();
		assertEquals(OrderEditSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals("8800000002", success.getStringExtra("document_sn"));
		assertEquals(1, success.getIntExtra("infoType", -1));
	}

	@Test
	public void aFailedUploadFreesTheFormButAWaitForTheFixKeepsItLocked() {
		OrderActivity orders = orders();
		row(orders, 1, R.id.imageButton_right);
		// Built through a controller instead of next so the screen can be destroyed at the end.
		ActivityController<OrderScanDeliverActivity> screen = Robolectric
				.buildActivity(OrderScanDeliverActivity.class, shadowOf(orders).getNextStartedActivity()).setup();
		OrderScanDeliverActivity deliver = screen.get();
		camera(deliver, R.id.camera_imageButton);
		// The camera wrote to the path held in photoUri2[0]; deleting that file makes the upload
		// fail.
		File shot = new File(OrderBaseACtivity.photoUri2[0].getPath());
		assertTrue(shot.delete());
		((EditText) deliver.findViewById(R.id.securityCode)).setText("600002");
		click(deliver, R.id.submit_btn);
		confirm();
		waitFor(() -> "照片上传失败，请重新提交".equals(toast()));
		// After the failed upload the submit button is enabled again for another attempt.
		assertTrue(deliver.findViewById(R.id.submit_btn).isEnabled());

		// The file is rewritten at the same path. After the second submit, once the progress
		// circle is hidden, the button must stay disabled.
		photo(shot);
		click(deliver, R.id.submit_btn);
		confirm();
		waitFor(() -> deliver.findViewById(R.id.progressCircle).getVisibility() == View.GONE);
		assertFalse(deliver.findViewById(R.id.submit_btn).isEnabled());
		screen.destroy();
	}

	@Test
	public void fivePhotosAtMostAndOneDeletedInTheViewerFreesItsSlot() {
		orders();
		// Opened directly at position 2 after orders() loads the list. Five camera shots fill
		// every slot, and a sixth tap only shows a toast.
		OrderScanDeliverActivity deliver = open(OrderScanDeliverActivity.class, new Intent().putExtra("position", 2));
		for (int i = 0; i < 5; i++) {
			camera(deliver, R.id.camera_imageButton);
		}
		click(deliver, R.id.camera_imageButton);
		assertEquals("已达上传最大数", toast());

		// Deleting the third photo in the viewer returns RESULT_OK and sets photoUri2[2] to null.
		// The neighbouring slots keep their photos, and the next shot goes into the freed slot 2,
		// not after the last photo.
		DeliverPhotoEditActivity viewer = deleteInViewer(deliver, R.id.camera_imageView2, DeliverPhotoEditActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertNull(OrderBaseACtivity.photoUri2[2]);
		assertFalse(filled(deliver, R.id.camera_imageView2));
		assertTrue(filled(deliver, R.id.camera_imageView1) && filled(deliver, R.id.camera_imageView3));
		camera(deliver, R.id.camera_imageButton);
		assertTrue(filled(deliver, R.id.camera_imageView2));
	}
}
