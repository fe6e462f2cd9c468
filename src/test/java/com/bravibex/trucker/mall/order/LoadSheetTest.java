/*
 * Drives the load-sheet screen that the right button of the first order row opens. On that screen
 * the test scans a document number, fills photo slots from the camera or album, adds VINs by
 * typing or scanning, and submits. Every test starts from loadSheet, and the OrderScreens helpers
 * answer each camera, album or scanner request by handing its result back to the screen. Results
 * are read from StandInServer's stored order, from toasts, from app broadcasts and from the next
 * started activity. Photo paths come from the static OrderBaseACtivity.photoUri array, which the
 * screen and the test share.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.photo.LoadPhotoEditActivity;
import com.bravibex.trucker.mall.ui.OrderActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

public class LoadSheetTest extends OrderScreens {

	/**
	 * Reaches the screen the way a driver does: orders() logs in and waits for the list, then the
	 * right button of row 0 starts the OrderScanLoadActivity that next() opens.
	 */
	private static OrderScanLoadActivity loadSheet() {
		OrderActivity orders = orders();
		row(orders, 0, R.id.imageButton_right);
		return next(orders, OrderScanLoadActivity.class);
	}

	@Test
	public void aScannedSheetWithPhotosAndVinsIsSubmittedAndTheOrderLoaded() throws Exception {
		OrderScanLoadActivity load = loadSheet();
		// The scanned text must land in the order-number field unchanged.
		scan(load, R.id.scan_imageButton, "DOC7001");
		assertEquals("DOC7001", text(load, R.id.order_number_textView));
		// A camera shot through button 1, a cancelled capture and an album pick through button 2
		// together must leave imageView0 and imageView5 showing a picture.
		camera(load, R.id.camera_imageButton1);
		cancelCamera(load, R.id.camera_imageButton1);
		album(load, R.id.camera_imageButton2);
		assertTrue(filled(load, R.id.camera_imageView0) && filled(load, R.id.camera_imageView5));
		// photoUri[0] holds a plain file path. The pattern asks for a checheyituo folder and a
		// numeric name ending in _c.jpg. The file must exist because its bytes are compared after
		// the upload.
		File sheet = new File(OrderBaseACtivity.photoUri[0].toString());
		assertTrue(sheet.getPath(), sheet.getPath().matches(".*/checheyituo/\\d+_c\\.jpg") && sheet.exists());
		// One VIN typed and one scanned give two rows in the adapter.
		vin(load, "VINA");
		scan(load, R.id.vin_scan, "VINB");
		assertEquals(2, ((ListView) load.findViewById(R.id.vinListView)).getAdapter().getCount());

		// Submit first asks for confirmation. started() then waits until the background submit has
		// queued the next screen.
		click(load, R.id.submit_btn);
		confirm();
		started(load);

		// 2024050100001 is the order behind row 0. Status 1 after submitting, and the VINs are
		// joined with a comma in the order they were added.
		JSONObject order = order("2024050100001");
		assertEquals(1, order.getInt("status"));
		assertEquals("DOC7001", order.getString("document_sn"));
		assertEquals("VINA,VINB", order.getString("vin"));
		// Round trip: the first upload_img id must return exactly the sheet file's bytes from
		// StandInServer. The attachment only has to exist.
		assertArrayEquals(Files.readAllBytes(sheet.toPath()), StandInServer.upload(order.getJSONArray("upload_img").getString(0)));
		assertNotNull(StandInServer.upload(order.getJSONArray("attachment").getString(0)));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.MESSAGE_UPDATE".equals(i.getAction())));
		// The success screen gets the document number and infoType 0, and the load sheet finishes
		// itself.
		Intent success = shadowOf(load).getNextStartedActivity();
		assertEquals(OrderEditSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals("DOC7001", success.getStringExtra("document_sn"));
		assertEquals(0, success.getIntExtra("infoType", -1));
		assertTrue(load.isFinishing());
	}

	@Test
	public void submitNeedsTheDocumentNumberAndASheetPhoto() throws Exception {
		// An empty form is refused for lacking the number. A number plus an album photo is still
		// refused for lacking a sheet photo, so album pictures do not count as the sheet.
		OrderScanLoadActivity load = loadSheet();
		click(load, R.id.submit_btn);
		confirm();
		assertEquals("装车单号不能为空", toast());
		scan(load, R.id.scan_imageButton, "DOC7002");
		album(load, R.id.camera_imageButton2);
		click(load, R.id.submit_btn);
		confirm();
		assertEquals("装车单拍摄不能少于一张", toast());
		// Gives any stray background submit 300 ms before checking that the order is still at
		// status 0.
		settle(300);
		assertEquals(0, order("2024050100001").getInt("status"));
	}

	@Test
	public void vinsMustBeGivenUniqueAndNoMoreThanTheCars() {
		// The order allows two cars. Empty text is refused, duplicates are refused whether typed
		// or scanned, and a third VIN is refused by either route.
		OrderScanLoadActivity load = loadSheet();
		ListView vins = load.findViewById(R.id.vinListView);
		vin(load, "");
		assertEquals("车架号不能为空", toast());
		vin(load, "VINA");
		assertEquals("添加成功", toast());
		vin(load, "VINA");
		assertEquals("车架号不能重复", toast());
		scan(load, R.id.vin_scan, "VINA");
		assertEquals("车架号不能重复", toast());
		scan(load, R.id.vin_scan, "VINB");
		vin(load, "VINC");
		assertEquals("车架号数不能超过指派车辆数", toast());
		scan(load, R.id.vin_scan, "VINC");
		assertEquals("车架号数不能超过指派车辆数", toast());
		assertEquals(2, vins.getAdapter().getCount());

		// Deletes row 0 through its own delete button and the confirm dialog. VINC then fits, and
		// the list reads VINB, VINC, so deletion removes the tapped entry and new VINs are
		// appended at the end.
		vins.getAdapter().getView(0, null, vins).findViewById(R.id.vin_delete).performClick();
		confirm();
		vin(load, "VINC");
		assertEquals("添加成功", toast());
		assertEquals("VINB", vins.getAdapter().getItem(0));
		assertEquals("VINC", vins.getAdapter().getItem(1));
	}

	@Test
	public void aPhotoDeletedInTheViewerLeavesItsSlotEmpty() {
		OrderScanLoadActivity load = loadSheet();
		// Two captures fill slots 0 and 1, and slot 0 is then deleted in the viewer. The viewer
		// finishes with RESULT_OK. Slot 0 and photoUri[0] become empty while slot 1 keeps its
		// photo. The next capture refills slot 0, so new photos take the first gap rather than the
		// next index.
		camera(load, R.id.camera_imageButton1);
		camera(load, R.id.camera_imageButton1);
		LoadPhotoEditActivity viewer = deleteInViewer(load, R.id.camera_imageView0, LoadPhotoEditActivity.class);
		assertEquals("删除成功", toast());
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertFalse(filled(load, R.id.camera_imageView0));
		assertTrue(filled(load, R.id.camera_imageView1));
		assertNull(OrderBaseACtivity.photoUri[0]);
		camera(load, R.id.camera_imageButton1);
		assertTrue(filled(load, R.id.camera_imageView0));
	}

	@Test
	public void aFailedUploadOrARefusedSheetLeavesTheFormUsable() throws Exception {
		// Three failed submits, each of which must re-enable the form: a missing photo file, an
		// empty photo file, and a server that already holds another document number.
		OrderScanLoadActivity load = loadSheet();
		scan(load, R.id.scan_imageButton, "DOC7003");
		camera(load, R.id.camera_imageButton1);
		File sheet = new File(OrderBaseACtivity.photoUri[0].toString());
		// Removing the captured file makes the photo upload fail.
		assertTrue(sheet.delete());
		click(load, R.id.submit_btn);
		confirm();
		waitFor(() -> "照片上传失败，请重新提交".equals(toast()));
		assertTrue(load.findViewById(R.id.submit_btn).isEnabled());

		// Clears the earlier toast so the next waitFor cannot pass on the old message.
		ShadowToast.reset();
		// A zero-byte file also fails the upload, and both submit and VIN-add stay enabled
		// afterwards.
		Files.write(sheet.toPath(), new byte[0]);
		click(load, R.id.submit_btn);
		confirm();
		waitFor(() -> "照片上传失败，请重新提交".equals(toast()));
		assertTrue(load.findViewById(R.id.submit_btn).isEnabled() && load.findViewById(R.id.vin_add).isEnabled());

		// Restores a real photo, then posts saveDocumentUpload directly with DOC9999 for the same
		// order. The screen's own submit must then fail with the sheet-upload toast and start
		// nothing, and the server keeps DOC9999.
		photo(sheet);
		List<NameValuePair> other = new ArrayList<>();
		other.add(new BasicNameValuePair("order_sn", "2024050100001"));
		other.add(new BasicNameValuePair("document_sn", "DOC9999"));
		HttpPostUtil.HttpPostResult(DateBaseActivity.URL + "api/driver/saveDocumentUpload", other, null);
		click(load, R.id.submit_btn);
		confirm();
		waitFor(() -> "装车单上传失败，请重新上传".equals(toast()));
		assertTrue(load.findViewById(R.id.submit_btn).isEnabled());
		assertNull(shadowOf(load).getNextStartedActivity());
		assertEquals("DOC9999", order("2024050100001").getString("document_sn"));
	}

	/**
	 * Types into vinEditText and clicks add. An empty string exercises the empty-VIN check.
	 */
	private static void vin(OrderScanLoadActivity load, String vin) {
		((EditText) load.findViewById(R.id.vinEditText)).setText(vin);
		click(load, R.id.vin_add);
	}
}
