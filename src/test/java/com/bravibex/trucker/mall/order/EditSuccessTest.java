/*
 * Tests OrderEditSuccessActivity. When opened after a load-sheet save (infoType 0) with a document
 * number, it sends one gps point for that document while a progress dialog shows. Its load-info
 * button then finishes it and opens OrderLoadInfoActivity with updateOrder set, which reloads the
 * order. When opened after delivery (infoType 1), its back button finishes it with
 * RESULT_CANCELED. The second test closes the screen before any location exists and checks that
 * nothing is sent afterwards.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.StandInServer;

public class EditSuccessTest extends OrderScreens {

	@Test
	public void theFixIsSentForTheNewDocumentAndLoadInfoOpensTheReloadedOrder() {
		login();
		location(29.56, 106.55);
		Intent fromLoadSheet = new Intent().putExtra("position", 1).putExtra("document_sn", "8800000002")
				.putExtra("infoType", 0);
		OrderEditSuccessActivity success = open(OrderEditSuccessActivity.class, fromLoadSheet);
		AlertDialog progress = dialog();
		assertTrue(progress.isShowing());
		// The dialog stays up until the request answers, so its closing marks the gps send as
		// finished.
		waitFor(() -> !progress.isShowing());
		List<String> points = StandInServer.gps("8800000002");
		assertEquals(1, points.size());
		assertTrue(points.get(0), points.get(0).endsWith("|29.56|106.55"));

		press(success, "查看装车信息");
		assertTrue(success.isFinishing());
		// updateOrder is read from the queued intent with peek, leaving the intent for next below.
		assertTrue(shadowOf(success).peekNextStartedActivity().getBooleanExtra("updateOrder", false));
		OrderLoadInfoActivity info = next(success, OrderLoadInfoActivity.class);
		waitFor(() -> "8800000002".equals(text(info, R.id.order_number_textView)));
		// The reload replaces the shared order array, which must then hold 8 orders.
		assertEquals(8, OrderBaseACtivity.jsonArray.length());

		OrderEditSuccessActivity fromDelivery = open(OrderEditSuccessActivity.class, new Intent().putExtra("infoType", 1));
		press(fromDelivery, "返回");
		assertTrue(fromDelivery.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fromDelivery).getResultCode());
	}

	@Test
	public void aClosedScreenStopsRetryingTheFix() {
		login();
		ActivityController<OrderEditSuccessActivity> screen = Robolectric.buildActivity(OrderEditSuccessActivity.class,
				new Intent().putExtra("position", 1).putExtra("document_sn", "8800000002").putExtra("infoType", 0)).setup();
		// 300 ms lets the screen start while no location is set. The location is set only after
		// destroy, and 11 s gives any later attempt time to run; the document must still have no
		// gps point.
		settle(300);
		screen.destroy();
		location(29.56, 106.55);
		settle(11000);
		assertTrue(StandInServer.gps("8800000002").isEmpty());
	}
}
