/*
 * Checks OrderDetailsActivity for order 2024050100001, opened from list row 0. The first test
 * compares every field's text and the progress bar, and checks that each call button starts an
 * ACTION_CALL to its number. The second test opens the screen directly with "position" extras 1 to
 * 7 after orders() has loaded the list. It ties each position's state text, text colour and bar
 * drawable together. bar() compares drawables by the resource they were loaded from.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.ui.OrderActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class OrderDetailsTest extends OrderScreens {

	@Test
	public void aRowOpensEveryFieldOfItsOrderAndTheCallButtonsDial() {
		OrderActivity orders = orders();
		// Button 0 means clicking the row itself rather than one of its buttons.
		row(orders, 0, 0);
		OrderDetailsActivity details = next(orders, OrderDetailsActivity.class);

		// The two epoch times are formatted here in the default time zone, so the expected date
		// strings follow the zone the test runs in. The schedule joins them with 至.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String from = day.format(new Date(1714521600000L)), to = day.format(new Date(1714780800000L));
		int[] ids = { R.id.state, R.id.path, R.id.order_id, R.id.schedule, R.id.brand, R.id.type, R.id.worth,
				R.id.from_goods_yard, R.id.from_addr, R.id.from_address, R.id.to_goods_yard, R.id.to_addr,
				R.id.to_address, R.id.shipment_time, R.id.arrival_time, R.id.delivery, R.id.amount,
				R.id.transport_contact, R.id.transport_phone, R.id.pallet_delivery_name, R.id.pallet_delivery_phone,
				R.id.pallet_shipment_name, R.id.pallet_shipment_phone, R.id.trucker, R.id.trucker_phone,
				R.id.carrier_instructions, R.id.related_rule };
		String[] shown = { "待装车", "重庆市 渝北区-四川省 成都市", "2024050100001", from + " 至 " + to, "长安", "CS75 SUV",
				"11万元", "渝北区1号货场", "重庆市 渝北区 物流园1号", "重庆市 渝北区 发货路1号", "成都市1号货场",
				"四川省 成都市 汽车城1号", "四川省 成都市 收货路1号", from, to, "自提", "2辆", "赵调度1", "13500000001",
				"李收货1", "13700000001", "王发货1", "13900000001", "张师傅", PHONE,
				"第1单：轻装轻卸，到达前一小时电话联系收货人", "车辆外观有损伤须在交车单上注明；超时每天扣运费百分之五" };
		for (int i = 0; i < ids.length; i++) {
			// The resource entry name is the failure message, so a mismatch names the field.
			assertEquals(details.getResources().getResourceEntryName(ids[i]), shown[i], text(details, ids[i]));
		}
		assertEquals(R.drawable.order_details_progress4, bar(details));

		int[] calls = { R.id.transport_phone_call, R.id.pallet_delivery_phone_call, R.id.pallet_shipment_phone_call,
				R.id.trucker_phone_call };
		String[] numbers = { "13500000001", "13700000001", "13900000001", PHONE };
		for (int i = 0; i < calls.length; i++) {
			click(details, calls[i]);
			Intent call = shadowOf(details).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:" + numbers[i], call.getDataString());
		}
		// The customer-service control is found by its label and dials a fixed number.
		press(details, "客服");
		assertEquals("tel:02300000000", shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void theStateTextAndBarFollowTheStatus() {
		// Called only so the order list is loaded before details screens are opened by position.
		orders();
		String[] states = { "已装车", "在途中", "已完成", "已交车", "装车异常", "交车异常", "途中异常" };
		int p4 = R.drawable.order_details_progress4, p5 = R.drawable.order_details_progress5;
		int[] bars = { p5, p5, R.drawable.order_details_progress7, R.drawable.order_details_progress6, p4, p5, p5 };
		// Positions 1 to 7 pair with states[p-1] and bars[p-1]. Positions 5 and up must show the
		// state in red; for example position 3 shows 已完成 in the default colour with progress7.
		for (int p = 1; p <= 7; p++) {
			OrderDetailsActivity details = open(OrderDetailsActivity.class, new Intent().putExtra("position", p));
			TextView state = details.findViewById(R.id.state);
			assertEquals(states[p - 1], state.getText().toString());
			assertEquals(states[p - 1], p >= 5, state.getCurrentTextColor() == details.getColor(R.color.red));
			assertEquals(states[p - 1], bars[p - 1], bar(details));
		}
	}

	/**
	 * getCreatedFromResId gives the drawable resource the image came from, so the bar is compared
	 * by resource id, not by pixels.
	 */
	private static int bar(OrderDetailsActivity details) {
		return shadowOf(((ImageView) details.findViewById(R.id.stateBar)).getDrawable()).getCreatedFromResId();
	}
}
