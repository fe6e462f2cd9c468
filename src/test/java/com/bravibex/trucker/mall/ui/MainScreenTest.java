/*
 * Checks MainActivity on a 480x1600 dp screen after login. It shows today's date and weekday, the
 * order count, the new-order hint and badge, and the unread message titles. Its tiles and rows
 * start OrderActivity and MessageActivity. The second test deletes a message through its row and
 * checks both the screen and the server's list. It then restores the server and sends the
 * MESSAGE_UPDATE broadcast, which must reload all six titles with a toast.
 */
package com.bravibex.trucker.mall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.usercenter.MessageActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import stub.StandInServer;

@Config(qualifiers = "w480dp-h1600dp")
public class MainScreenTest extends AppTest {
	/**
	 * The six unread titles in the order the list shows them.
	 */
	private static final List<String> UNREAD = List.of("新订单通知", "装车提醒", "交车提醒", "运费结算通知", "路况提醒", "安全驾驶提醒");

	@Test
	public void mainScreenShowsTodayOrdersAndUnreadMessages() {
		login();
		MainActivity main = open(MainActivity.class);
		// The order count is shown as two digits. Both it and the message rows must be in before
		// the checks run.
		waitFor(() -> "08".equals(text(main, R.id.order_count)) && texts(main, R.id.message_listView, R.id.msgTitle).size() > 0);
		LocalDate today = LocalDate.now();
		assertEquals(today.toString(), text(main, R.id.date));
		// DayOfWeek runs from Monday = 1 to Sunday = 7. Taking it modulo 7 maps Sunday to 0, the
		// index of 日; Wednesday (3) gives 三.
		assertEquals("星期" + "日一二三四五六".charAt(today.getDayOfWeek().getValue() % 7), text(main, R.id.weekday));
		assertEquals("您有1笔新订单", text(main, R.id.newOrder_hint));
		assertEquals(View.VISIBLE, main.newOrder_badge.getVisibility());
		assertEquals("New", main.newOrder_badge.getText().toString());
		assertEquals(UNREAD, texts(main, R.id.message_listView, R.id.msgTitle));

		click(main, R.id.relativeLayout_myOrder);
		assertEquals(OrderActivity.class.getName(), started(main));

		ListView list = main.findViewById(R.id.message_listView);
		// The last message row starts MessageActivity asynchronously, hence the wait before taking
		// the intent.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(MessageActivity.class.getName(), started(main));
	}

	@Test
	public void deletingAMessageRemovesTheTappedOneAndTheBroadcastReloads() throws Exception {
		login();
		MainActivity main = open(MainActivity.class);
		waitFor(() -> texts(main, R.id.message_listView, R.id.msgTitle).size() == 6);
		// Row 1 is 装车提醒. The server count then falls to 8, and the stored ids skip 103, so the
		// tapped message is the one deleted.
		rows(main, R.id.message_listView, R.id.msgTitle).get(1).findViewById(R.id.msgDelete).performClick();
		waitFor(() -> StandInServer.messageCount(PHONE) == 8);
		List<String> left = new ArrayList<>(UNREAD);
		left.remove("装车提醒");
		assertEquals(left, texts(main, R.id.message_listView, R.id.msgTitle));
		// Reads the message list straight from the server, bypassing the screen.
		JSONArray stored = new JSONArray(HttpPostUtil.HttpPostResult(DateBaseActivity.URL + "api/driver/messageList",
				new ArrayList<>(), null));
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < stored.length(); i++) {
			ids.add(stored.getJSONObject(i).getInt("id"));
		}
		assertEquals(List.of(101, 102, 104, 105, 106, 107, 108, 109), ids);

		// After reset the deleted message is back. The broadcast must make the screen fetch again
		// and show the new-message toast.
		StandInServer.reset();
		main.sendBroadcast(new Intent("android.intent.action.MESSAGE_UPDATE"));
		waitFor(() -> texts(main, R.id.message_listView, R.id.msgTitle).size() == 6);
		assertEquals(UNREAD, texts(main, R.id.message_listView, R.id.msgTitle));
		assertEquals("您有新的消息", toast());
	}



	/**
	 * Takes the next started intent off the queue. A missing start fails with a null pointer.
	 */
	private static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}
}
