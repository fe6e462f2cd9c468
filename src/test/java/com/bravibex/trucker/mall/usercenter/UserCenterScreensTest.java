/*
 * Exercises the screens reached from the user centre (company, identity, messages, password change
 * and truck) and checks both what they show and what ends up stored on StandInServer. Server state
 * is read through StandInServer's accessors as JSON text and plain Java types. The network is cut
 * with StandInServer.stop() and restored with start() in a finally block, so later tests still
 * have it. The helpers open a screen through its user-centre entry, type the password form, count
 * and read message rows net of list headers and footers, simulate a pull gesture and find views by
 * their visible text.
 */
package com.bravibex.trucker.mall.usercenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.ui.LoginActivity;
import com.bravibex.trucker.mall.ui.MainActivity;
import com.bravibex.trucker.mall.ui.UserCenterActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.StandInServer;

public class UserCenterScreensTest extends AppTest {

	@Test
	public void firmShowsTheCompanyCallsItsTelAndToastsWithoutNetwork() {
		login();
		FirmActivity firm = fromUserCenter(R.id.linearLayout_usercenter_firm, FirmActivity.class);
		// Company info arrives asynchronously, so the test waits until the member count is filled
		// before reading any field.
		waitFor(() -> text(firm, R.id.mumber).length() > 0);
		assertEquals("重庆示例物流有限公司", text(firm, R.id.firm));
		assertEquals("36名", text(firm, R.id.mumber));
		assertEquals("02361234567", text(firm, R.id.tel));
		assertEquals("02361234568", text(firm, R.id.fax));
		click(firm, R.id.tel_ib);
		Intent call = shadowOf(firm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02361234567", call.getDataString());

		// With both listeners stopped, the fetch must fail with a toast and leave the firm field
		// empty. The finally block restarts the server even if the wait times out.
		StandInServer.stop();
		try {
			FirmActivity offline = open(FirmActivity.class);
			waitFor(() -> "获取公司信息失败".equals(toast()));
			assertEquals("", text(offline, R.id.firm));
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void identityShowsTheDriverTakesANewAvatarAndLogsOut() throws Exception {
		login();
		// The cached avatar is cleared, so the later non-null check proves that the new photo was
		// loaded.
		MlwlTruckerApp.setIconBitmap(null);
		IdentificationActivity ident = fromUserCenter(R.id.linearLayout_usercenter_identification,
				IdentificationActivity.class);
		waitFor(() -> text(ident, R.id.id_conform).length() > 0);
		assertEquals("张师傅", text(ident, R.id.name));
		assertEquals("500101199001011234", text(ident, R.id.id));
		assertEquals("已认证", text(ident, R.id.id_conform));
		assertEquals(PHONE, text(ident, R.id.tel));
		assertEquals("zhang.driver@example.com", text(ident, R.id.email));
		assertEquals("重庆示例物流有限公司", text(ident, R.id.firm));

		// A separately built controller lets the screen be recreated between launching the camera
		// and receiving its result. The result therefore reaches a new instance, not the one that
		// sent the intent.
		ActivityController<IdentificationActivity> screen = Robolectric.buildActivity(IdentificationActivity.class).setup();
		click(screen.get(), R.id.icon);
		// Dialog item 1 is the choice that starts the camera, as the next assertion confirms.
		answer(1);
		ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The image is provided at the output URI the app put into the camera intent, because no
		// camera runs under Robolectric.
		photo(new File(output.getPath()));
		IdentificationActivity recreated = screen.recreate().get();
		shadowOf(recreated).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> "头像上传成功".equals(toast()));
		// On the server, savePortrait records the uploaded file's stored name as the driver's
		// avatar. The bytes under that name must therefore equal the compressed file the app
		// wrote.
		String avatar = new JSONObject(StandInServer.driver(PHONE)).getString("avatar");
		File compressed = new File(Environment.getExternalStorageDirectory(), "checheyituo/icon_c.jpg");
		assertArrayEquals(Files.readAllBytes(compressed.toPath()), StandInServer.upload(avatar));
		assertNotNull(MlwlTruckerApp.getIconBitmap());
		// tap() matches these controls by their visible text, not by id.
		tap(recreated, "返回");
		assertTrue(recreated.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recreated).getResultCode());

		IdentificationActivity again = open(IdentificationActivity.class);
		tap(again, "修改密码");
		next(again, ModifyPasswordActivity.class);

		// Saved credentials are put back, so logging out has a password and an auto-login flag to
		// clear.
		settings().edit().putString("password", PASSWORD).putBoolean("isAutoLogin", true).commit();
		IdentificationActivity last = open(IdentificationActivity.class);
		tap(last, "退出登录");
		confirm();
		assertEquals("", settings().getString("password", null));
		assertFalse(settings().getBoolean("isAutoLogin", true));
		next(last, LoginActivity.class);
	}

	@Test
	public void messagesPageRefreshDeleteOneAndCleanAll() {
		login();
		MessageActivity messages = fromUserCenter(R.id.linearLayout_usercenter_message, MessageActivity.class);
		ListView list = messages.findViewById(R.id.message_listView);
		// Six rows are expected first. Clicking the view at the adapter's last position must then
		// load more, raising the count from six to nine.
		waitFor(() -> rows(list) == 6);
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		waitFor(() -> rows(list) == 9);

		// Message 109 is deleted on the server behind the screen's back (type 1 with an id removes
		// one message). Only a refresh can then bring the list down to eight rows.
		HttpPostUtil.HttpPostResult("http://localhost/api/driver/messageDel",
				List.of(new BasicNameValuePair("type", "1"), new BasicNameValuePair("id", "109")), null);
		// A downward drag from near the top of the list is expected to trigger its refresh.
		pull(list);
		waitFor(() -> rows(list) == 8);

		assertEquals("新订单通知", title(list, 0));
		String second = title(list, 1);
		// The first child after the headers is the first message row. Its delete button must
		// remove it on the server, and the old second title must move up to row 0.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.msgDelete).performClick();
		waitFor(() -> StandInServer.messageCount(PHONE) == 7);
		assertEquals(7, rows(list));
		assertEquals(second, title(list, 0));

		// After confirmation, both the server's count and the list must reach zero.
		tap(messages, "清空");
		confirm();
		waitFor(() -> StandInServer.messageCount(PHONE) == 0);
		assertEquals(0, rows(list));
	}

	@Test
	public void passwordChangeSurvivesNoNetworkThenWorksAtLogin() throws Exception {
		login();
		// Preferences hold the current password and auto-login, so the test can see the change
		// overwrite the first and clear the second.
		settings().edit().putString("phone", PHONE).putString("password", PASSWORD).putBoolean("isAutoLogin", true)
				.commit();
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
		type(modify, PASSWORD, "654321", "654321");
		StandInServer.stop();
		try {
			// The first submit is confirmed while the server is down. Only one main-looper task
			// runs, so the form can be seen locked while the request is pending, before the
			// failure unlocks it.
			click(modify, R.id.submit_btn);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertFalse(modify.findViewById(R.id.newPassword).isEnabled());
			assertFalse(modify.findViewById(R.id.submit_btn).isEnabled());
			waitFor(() -> text(modify, R.id.state_text).equals("网络异常，请稍后重试"));
		} finally {
			StandInServer.start();
		}
		// After the network error every field and the button must be usable again, so the same
		// input can be submitted a second time.
		for (int id : new int[] { R.id.persentPassword, R.id.newPassword, R.id.newPassword2, R.id.submit_btn }) {
			assertTrue(modify.findViewById(id).isEnabled());
		}

		click(modify, R.id.submit_btn);
		confirm();
		waitFor(() -> "修改密码成功".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		// The new password must reach both the server and the preferences, and auto-login must be
		// off so that the next login is manual.
		assertEquals("654321", driverPassword());
		assertEquals("654321", settings().getString("password", null));
		assertFalse(settings().getBoolean("isAutoLogin", true));
		confirm();
		LoginActivity login = next(modify, LoginActivity.class);
		// Login is pressed without typing anything, so it depends on the form being prefilled.
		// Reaching MainActivity proves the new password works on the server.
		click(login, R.id.login_btn);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordFormRefusesEmptyMismatchedAndWrongCurrentWithoutAsking() throws Exception {
		// Each row holds the current, new and repeated password plus the expected message. Every
		// case must be refused with that message and no confirmation dialog, and the server
		// password must stay unchanged.
		settings().edit().putString("password", PASSWORD).commit();
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
		String[][] cases = { { "", "a1", "a1", "当前密码不可为空" }, { PASSWORD, "", "a1", "新密码不可为空" },
				{ PASSWORD, "a1", "", "新密码重复输入不可为空" }, { PASSWORD, "a1", "a2", "新密码不一致" },
				{ "654321", "a1", "a1", "当前密码错误" } };
		for (String[] c : cases) {
			type(modify, c[0], c[1], c[2]);
			click(modify, R.id.submit_btn);
			assertEquals(c[3], text(modify, R.id.state_text));
			assertNull(c[3], dialog());
		}
		assertEquals(PASSWORD, driverPassword());
	}

	@Test
	public void truckOpensWithItsLayoutAndGoesBack() {
		// No login is done here, and the screen is expected to show the text for having no truck.
		TruckActivity truck = fromUserCenter(R.id.linearLayout_usercenter_truck, TruckActivity.class);
		assertNotNull(find(truck.getWindow().getDecorView(), "暂无车辆信息"));
		tap(truck, "返回");
		assertTrue(truck.isFinishing());
	}


	/**
	 * Opens the user centre, clicks one of its entries and returns the screen that entry started,
	 * typed to the expected class.
	 */
	private static <T extends Activity> T fromUserCenter(int entry, Class<T> screen) {
		UserCenterActivity center = open(UserCenterActivity.class);
		click(center, entry);
		return next(center, screen);
	}

	/**
	 * Mode 0 is MODE_PRIVATE, and this is the same "setting" file the other tests in this package
	 * read.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
	}

	/**
	 * Returns the password stored on the server for PHONE; optString gives "" when the field is
	 * missing.
	 */
	private static String driverPassword() throws Exception {
		return new JSONObject(StandInServer.driver(PHONE)).optString("password");
	}

	private static void type(Activity a, String current, String fresh, String again) {
		((TextView) a.findViewById(R.id.persentPassword)).setText(current);
		((TextView) a.findViewById(R.id.newPassword)).setText(fresh);
		((TextView) a.findViewById(R.id.newPassword2)).setText(again);
	}

	/**
	 * Counts only message rows, because getCount also includes header and footer views.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Reads a row's title from the laid-out child views, so it works only for rows currently on
	 * screen. Row 0 is the first child after the headers.
	 */
	private static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row + list.getHeaderViewsCount()).findViewById(R.id.msgTitle)).getText()
				.toString();
	}

	/**
	 * A down at y=10, moves to 200 and 400, and an up at 400, all at x=50 and 50 ms apart, make a
	 * 390-pixel downward drag. Idling the looper then runs whatever the release posted.
	 */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 200, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity a, String label) {
		find(a.getWindow().getDecorView(), label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first TextView, Buttons included, whose text equals label
	 * exactly; returns null when none matches.
	 */
	private static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
