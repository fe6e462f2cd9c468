/*
 * Exercises OrderActivity's list of orders, whose numbers differ only in their last two digits.
 * The tests cover each row's buttons and which screen or dial they start, the back key reporting a
 * change, photo cleanup on destroy, the all, middle and right tabs, and keyword search. They also
 * check that a filtered row maps to its own order, that load more adds rows, and that button
 * visibility and state colour follow each order's server status. Rows are found by order number
 * through row(), so list position does not matter.
 */
package com.bravibex.trucker.mall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.order.OrderDetailsActivity;
import com.bravibex.trucker.mall.order.OrderLoadInfoActivity;
import com.bravibex.trucker.mall.order.OrderScanDeliverActivity;
import com.bravibex.trucker.mall.order.OrderScanLoadActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stub.StandInServer;

/**
 * A tall 480x2400 dp screen is used for every test here.
 */
@Config(qualifiers = "w480dp-h2400dp")
public class OrderListTest extends AppTest {
	/**
	 * Shared prefix of the order numbers; "07" stands for 2024050100007.
	 */
	private static final String SN = "20240501000";

	@Test
	public void orderRowsOfferTheirStepsAndBackReportsAChange() {
		login();
		// The controller is kept so the test can pause, stop and destroy the screen at the end.
		ActivityController<OrderActivity> screen = Robolectric.buildActivity(OrderActivity.class).setup();
		OrderActivity order = screen.get();
		waitFor(() -> texts(order, R.id.order_listView, R.id.order_id).size() == 6);
		assertEquals(List.of(SN + "01", SN + "02", SN + "03", SN + "04", SN + "05", SN + "06"), texts(order, R.id.order_listView, R.id.order_id));
		assertEquals("待装车", state(order, "01"));
		assertEquals("已完成", state(order, "04"));
		assertEquals("已交车", state(order, "05"));

		// The left button of 01 dials that order's phone and the left button of 06 dials the
		// service number. Middle and right buttons open load info, scan-deliver or load info
		// depending on the order.
		tap(order, "01", R.id.imageButton_left);
		assertEquals("tel:13900000001", call(order));
		tap(order, "06", R.id.imageButton_left);
		assertEquals("tel:02300000000", call(order));
		tap(order, "02", R.id.imageButton_middle);
		assertEquals(OrderLoadInfoActivity.class.getName(), forResult(order).intent.getComponent().getClassName());
		tap(order, "03", R.id.imageButton_right);
		assertEquals(OrderScanDeliverActivity.class.getName(), forResult(order).intent.getComponent().getClassName());
		tap(order, "04", R.id.imageButton_right);
		assertEquals(OrderLoadInfoActivity.class.getName(), forResult(order).intent.getComponent().getClassName());
		row(order, "03").performClick();
		OrderDetailsActivity details = next(order, OrderDetailsActivity.class);
		assertEquals("在途中", text(details, R.id.state));

		// The load-sheet result comes back as OK, and the back key must then finish the list with
		// RESULT_OK for its own caller.
		tap(order, "01", R.id.imageButton_right);
		IntentForResult load = forResult(order);
		assertEquals(OrderScanLoadActivity.class.getName(), load.intent.getComponent().getClassName());
		shadowOf(order).receiveResult(load.intent, Activity.RESULT_OK, new Intent());
		order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(order.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());

		// A file placed in the checheyituo folder must disappear after the screen is destroyed.
		// The wait allows the removal to happen off the test thread.
		File photo = photo(new File(Environment.getExternalStorageDirectory(), "checheyituo/p.jpg"));
		screen.pause().stop().destroy();
		waitFor(() -> !photo.exists());
	}

	@Test
	public void tabsAndSearchFilterTheRows() {
		// Without a login the list request fails with a toast. Clicking the middle tab on that
		// empty list must not throw.
		OrderActivity unloaded = open(OrderActivity.class);
		waitFor(() -> "获取订单列表失败".equals(toast()));
		click(unloaded, R.id.button_middle);

		OrderActivity order = loggedInOrders();
		click(order, R.id.button_middle);
		// The right tab shows 07 and 08 although only 01 to 06 were loaded, so that tab is not
		// limited to the first page.
		assertEquals(List.of(SN + "04"), texts(order, R.id.order_listView, R.id.order_id));
		click(order, R.id.button_right);
		assertEquals(List.of(SN + "06", SN + "07", SN + "08"), texts(order, R.id.order_listView, R.id.order_id));

		EditText key = order.findViewById(R.id.searchKey);
		// A place keyword and the search button filter the list and show a toast. A full order
		// number works through the keyboard's search action too.
		key.setText("九龙坡");
		click(order, R.id.search);
		assertEquals(List.of(SN + "03"), texts(order, R.id.order_listView, R.id.order_id));
		assertEquals("搜索完成", toast());
		key.setText("成都");
		click(order, R.id.search);
		assertEquals(List.of(SN + "01"), texts(order, R.id.order_listView, R.id.order_id));
		key.setText(SN + "07");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(List.of(SN + "07"), texts(order, R.id.order_listView, R.id.order_id));

		// An empty keyword only shows a toast and leaves the current rows. The left tab brings
		// back all six.
		key.setText("");
		click(order, R.id.search);
		assertEquals("请输入搜索关键字", toast());
		assertEquals(List.of(SN + "07"), texts(order, R.id.order_listView, R.id.order_id));
		click(order, R.id.button_left);
		assertEquals(6, texts(order, R.id.order_listView, R.id.order_id).size());
	}

	@Test
	public void aFilteredRowOpensTheOrderTapped() throws Exception {
		OrderActivity order = loggedInOrders();
		click(order, R.id.button_right);
		row(order, "07").performClick();
		OrderDetailsActivity details = next(order, OrderDetailsActivity.class);
		// A row tapped under the right tab opens its own order, not the one at that position in
		// the full list.
		assertEquals(SN + "07", text(details, R.id.order_id));

		((EditText) order.findViewById(R.id.searchKey)).setText("武汉");
		click(order, R.id.search);
		tap(order, "03", R.id.imageButton_middle);
		IntentForResult info = forResult(order);
		// The "position" extra indexes the full OrderBaseACtivity.jsonArray, not the filtered
		// rows. Under the 武汉 filter it must still point at 03.
		int position = info.intent.getIntExtra("position", -1);
		assertEquals(SN + "03", OrderBaseACtivity.jsonArray.getJSONObject(position).getString("order_sn"));
		shadowOf(order).receiveResult(info.intent, Activity.RESULT_CANCELED, new Intent());
		// Lets any reaction to the cancelled result run before checking that the filter is still
		// applied.
		settle(500);
		assertEquals(List.of(SN + "03"), texts(order, R.id.order_listView, R.id.order_id));
	}

	@Test
	public void loadMoreShowsAllEightThenNoMore() {
		OrderActivity order = loggedInOrders();
		// The footer reads 加载更多 while more orders exist. After one load reaches eight rows it
		// reads 已加载全部.
		assertEquals("加载更多", footer(order).getText().toString());
		footer(order).performClick();
		waitFor(() -> texts(order, R.id.order_listView, R.id.order_id).size() == 8);
		assertEquals("获取更多成功", toast());
		assertEquals("已加载全部", footer(order).getText().toString());
	}

	@Test
	public void afterTheAbnormalTabAllRowsShowTheirOwnStatusAndCanLoadMore() throws Exception {
		OrderActivity order = loggedInOrders();
		// Switching to the right tab and back must not leave the right tab's row styling behind;
		// rows are checked before and after loading more.
		click(order, R.id.button_right);
		click(order, R.id.button_left);
		assertRowsMatchTheirStatus(order, 6);

		assertEquals("加载更多", footer(order).getText().toString());
		footer(order).performClick();
		waitFor(() -> texts(order, R.id.order_listView, R.id.order_id).size() == 8);
		assertRowsMatchTheirStatus(order, 8);
	}

	/**
	 * Each row is checked against the server. The middle button is visible only for status 1 or 2,
	 * and the state text is red from status 4 up, black otherwise. For example status 2 shows the
	 * middle button in black and status 5 hides it in red.
	 */
	private static void assertRowsMatchTheirStatus(OrderActivity order, int count) throws Exception {
		List<View> rows = rows(order, R.id.order_listView, R.id.order_id);
		assertEquals(count, rows.size());
		for (View row : rows) {
			String sn = ((TextView) row.findViewById(R.id.order_id)).getText().toString();
			int status = new JSONObject(StandInServer.order(sn)).getInt("status");
			boolean middle = row.findViewById(R.id.imageButton_middle).getVisibility() == View.VISIBLE;
			assertEquals(sn, status == 1 || status == 2, middle);
			int colour = ((TextView) row.findViewById(R.id.order_state)).getCurrentTextColor();
			assertEquals(sn, status >= 4 ? Color.RED : Color.BLACK, colour);
		}
	}

	/** Logs in and opens the order list once its first six rows are shown. */
	private static OrderActivity loggedInOrders() {
		login();
		OrderActivity order = open(OrderActivity.class);
		waitFor(() -> texts(order, R.id.order_listView, R.id.order_id).size() == 6);
		return order;
	}

	/**
	 * Matches the full order number. An AssertionError names the suffix when the row is not shown.
	 */
	private static View row(OrderActivity order, String last) {
		for (View row : rows(order, R.id.order_listView, R.id.order_id)) {
			if (((TextView) row.findViewById(R.id.order_id)).getText().toString().equals(SN + last)) {
				return row;
			}
		}
		throw new AssertionError("no row " + last);
	}

	private static String state(OrderActivity order, String last) {
		return ((TextView) row(order, last).findViewById(R.id.order_state)).getText().toString();
	}

	/**
	 * Asserts visibility first, because performClick on a hidden button would still fire.
	 */
	private static void tap(OrderActivity order, String last, int button) {
		View view = row(order, last).findViewById(button);
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
	}

	/**
	 * Takes the next started intent and requires it to be a phone call.
	 */
	private static String call(OrderActivity order) {
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Reads only the for-result queue; the plain started queue is left as it is.
	 */
	private static IntentForResult forResult(OrderActivity order) {
		return shadowOf(order).getNextStartedActivityForResult();
	}

	private static TextView footer(OrderActivity order) {
		ListView list = order.findViewById(R.id.order_listView);
		// The footer is the adapter's last view.
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}
}
