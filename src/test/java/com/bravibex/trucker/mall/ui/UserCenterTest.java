/*
 * Checks that each entry of UserCenterActivity starts the expected screen or intent. It also
 * checks that the exit entry, after a confirmed dialog, clears the saved password and auto-login
 * flag and returns to LoginActivity with only the phone filled in. Preferences and
 * DateBaseActivity.user_name are seeded directly, so the screen opens without a network login.
 */
package com.bravibex.trucker.mall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.photo.PhotoBrowseActivity;
import com.bravibex.trucker.mall.usercenter.FirmActivity;
import com.bravibex.trucker.mall.usercenter.IdentificationActivity;
import com.bravibex.trucker.mall.usercenter.MessageActivity;
import com.bravibex.trucker.mall.usercenter.TruckActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserCenterTest extends AppTest {

	@Test
	public void userCentreOpensItsEntriesAndExitForgetsThePassword() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		prefs.edit().putString("phone", PHONE).putString("password", PASSWORD).putBoolean("isAutoLogin", true).commit();
		DateBaseActivity.user_name = "张师傅";
		UserCenterActivity centre = open(UserCenterActivity.class);
		assertEquals("张师傅", text(centre, R.id.user_name_textView));

		// Each click is followed at once by reading the next started activity. That consumes every
		// entry's intent before the next click, so no intent can be mistaken for a later one.
		click(centre, R.id.icon);
		assertEquals(PhotoBrowseActivity.class.getName(), started(centre));
		click(centre, R.id.linearLayout_usercenter_order);
		assertEquals(OrderActivity.class.getName(), started(centre));
		click(centre, R.id.linearLayout_usercenter_message);
		assertEquals(MessageActivity.class.getName(), started(centre));
		click(centre, R.id.linearLayout_usercenter_firm);
		assertEquals(FirmActivity.class.getName(), started(centre));
		click(centre, R.id.linearLayout_usercenter_identification);
		// The identification entry is started for a result, so it is read from the for-result
		// queue rather than through started().
		assertEquals(IdentificationActivity.class.getName(),
				shadowOf(centre).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(centre, R.id.linearLayout_usercenter_truck);
		assertEquals(TruckActivity.class.getName(), started(centre));
		click(centre, R.id.linearLayout_usercenter_help);
		Intent call = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01000000000", call.getDataString());

		click(centre, R.id.linearLayout_usercenter_exit);
		assertEquals("是否退出账号", shadowOf(dialog()).getTitle().toString());
		confirm();
		// Exit stores an empty password rather than removing it, which is why "" comes back here
		// instead of the null default.
		assertEquals("", prefs.getString("password", null));
		assertFalse(prefs.getBoolean("isAutoLogin", true));
		assertTrue(centre.isFinishing());
		LoginActivity login = next(centre, LoginActivity.class);
		assertEquals(PHONE, text(login, R.id.phone));
		assertEquals("", text(login, R.id.password));
		assertFalse(login.isFinishing());
	}

	/**
	 * Returns the class name of the next activity the centre started and consumes that entry. It
	 * throws NullPointerException when nothing was started.
	 */
	private static String started(UserCenterActivity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}
}
