/*
 * Drives the splash and login screens under Robolectric and checks three things: the splash shows
 * the update dialog before it moves on; a good login stores the credentials, starts
 * LocationService and leads to MainActivity; and bad input is refused. Each test opens activities
 * with the inherited AppTest helpers. It then reads the results from shadows of the activity, the
 * application and the main looper, and from the "setting" SharedPreferences file that prefs()
 * returns.
 */
package com.bravibex.trucker.mall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.service.LocationService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartLoginTest extends AppTest {

	@Test
	public void splashOffersTheUpdateAndIgnoringItGoesOnToLogin() {
		LoadingActivity loading = open(LoadingActivity.class);
		waitFor(() -> LoadingActivity.updateAble);
		assertEquals("应用有可用更新", shadowOf(dialog()).getTitle().toString());
		// Three seconds of looper time pass before the check, so any delayed start of the next
		// screen would already have happened. None is allowed while the update dialog is open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue("the update dialog leads", shadowOf(loading).getNextStartedActivity() == null);

		// The negative button declines the update. One more second of looper time then lets the
		// splash start LoginActivity and finish itself.
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		next(loading, LoginActivity.class);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void loginRemembersTheDriverStartsTrackingAndAutoLogsInNextTime() {
		// Both copies of the user name are cleared first, so the later assertions can pass only if
		// this login sets them.
		MlwlTruckerApp.setUser_name(null);
		DateBaseActivity.user_name = null;
		LoginActivity login = open(LoginActivity.class);
		type(login, PHONE, PASSWORD);
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(true);
		click(login, R.id.login_btn);
		waitFor(() -> login.isFinishing());

		SharedPreferences prefs = prefs();
		assertEquals(PHONE, prefs.getString("phone", null));
		assertEquals(PASSWORD, prefs.getString("password", null));
		assertTrue(prefs.getBoolean("isAutoLogin", false));
		assertEquals("张师傅", MlwlTruckerApp.getUser_name());
		// StandInServer's login reply carries user_id as the logged-in phone number parsed to a
		// long.
		assertEquals(13800000000L, MlwlTruckerApp.getUser_id());
		assertEquals("张师傅", DateBaseActivity.user_name);
		// The service start is read from the application's shadow, not from the activity's.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		next(login, MainActivity.class);

		// The name is cleared again, so the second LoginActivity has to fill it by logging in from
		// the saved preferences without any typing, because isAutoLogin was stored as true.
		MlwlTruckerApp.setUser_name(null);
		LoginActivity again = open(LoginActivity.class);
		assertEquals(PHONE, text(again, R.id.phone));
		waitFor(() -> again.isFinishing());
		assertEquals("张师傅", MlwlTruckerApp.getUser_name());
		next(again, MainActivity.class);
	}

	@Test
	public void loginRefusesEmptyFieldsWithoutAskingAndAWrongPassword() {
		LoginActivity login = open(LoginActivity.class);
		// Each empty field is checked by the toast shown within 300 ms. The count of exactly two
		// toasts then shows that no other toast, such as a server error, appeared for these cases.
		type(login, "", PASSWORD);
		click(login, R.id.login_btn);
		settle(300);
		assertEquals("手机号不能为空", toast());
		type(login, PHONE, "");
		click(login, R.id.login_btn);
		settle(300);
		assertEquals("密码不能为空", toast());
		assertEquals(2, ShadowToast.shownToastCount());

		// A wrong password gets its error toast. The enabled button, the unfinished screen, no
		// started activity and no stored password show that a failed login leaves the form usable
		// and the preferences unwritten.
		type(login, PHONE, "654321");
		click(login, R.id.login_btn);
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(prefs().getString("password", null));
	}

	/**
	 * Fills both fields of the login form; an empty string clears a field.
	 */
	private static void type(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.phone)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
	}

	/**
	 * This is the same "setting" file that UserCenterScreensTest opens with mode 0, which equals
	 * MODE_PRIVATE.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
}
