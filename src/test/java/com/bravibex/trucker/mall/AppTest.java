/*
 * Base class for screen tests. resetApp runs before each test and resets shared state: the
 * server's data and sessions, the app's base URL, the static order array and a registered media
 * provider. The helpers then drive screens. open builds an activity from an intent, next follows
 * the intent an activity started, and click and answer perform input and then drain the main
 * looper. waitFor and settle alternate looper runs with real sleeps so the app's background
 * threads can finish. photo writes real JPEG files for the camera and album flows.
 */
package com.bravibex.trucker.mall;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

/**
 * Drives the app as a user does: screens are built from the intents the app starts, background
 * threads and the main looper run until what is awaited shows.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {
	protected static final String PHONE = "13800000000", PASSWORD = "123456";

	@Before
	public void resetApp() {
		StandInServer.start();
		// The server is started before it is reset. Sessions opened by an earlier test's login are
		// cleared, so a test that needs a session calls login.
		StandInServer.reset();
		StandInServer.clearSessions();
		// The app's base URL and its shared order array are static, so each test sets them afresh.
		DateBaseActivity.URL = "http://localhost/";
		OrderBaseACtivity.jsonArray = new JSONArray();
		// Registers MediaScanner under the authority "media" for the camera flow.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	/**
	 * The device's media provider, as far as taking a photo needs it: for an app targeting SDK 22,
	 * starting the camera scans the EXTRA_OUTPUT file; the scan hands the file back, so the camera
	 * writes where the app asked.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The other provider methods return null or 0, and nothing is stored.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Opens a session at the stand-in as LoginActivity does. */
	protected static void login() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", PHONE));
		params.add(new BasicNameValuePair("password", PASSWORD));
		// A null result, from a non-200 status or a network error, throws NullPointerException
		// here instead of failing the assertion.
		assertTrue(HttpPostUtil.HttpPostResult(DateBaseActivity.URL + "api/driver/login", params, null)
				.contains("\"error\":0"));
		MlwlTruckerApp.setUser_name("张师傅");
		// The user id is the phone number parsed as a long.
		MlwlTruckerApp.setUser_id(Long.parseLong(PHONE));
	}

	/** Runs the main looper, letting background threads work, until cond holds (15 s at most). */
	protected static void waitFor(BooleanSupplier cond) {
		// The condition is checked after each looper drain, so work posted to the main thread by
		// background threads is seen. For example, a toast shown from a callback 300 ms in is
		// found on roughly the 15th pass of 20 ms sleeps.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop and the test.
				fail("timed out");
			}
			sleep(20);
		}
	}

	/** Runs the main looper for some real time, for work whose end shows nothing. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		// One last drain after the deadline runs messages posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible, so the
		// returned screen is laid out and resumed.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	/** The screen that from started last, built from its intent as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the queue, so a second call sees the one
		// after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", intent != null);
		// The class name is the assertion message, so a mismatch shows which screen actually
		// started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
		return open(screen, intent);
	}

	/** The laid-out rows of a list, those holding the view marker. */
	protected static List<View> rows(Activity activity, int list, int marker) {
		// Drains the looper first so the adapter's rows are laid out. Only rows attached to the
		// ListView are seen, not every adapter item, and children without the marker view are left
		// out.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = activity.findViewById(list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (listView.getChildAt(i).findViewById(marker) != null) {
				rows.add(listView.getChildAt(i));
			}
		}
		return rows;
	}

	/** The text of the view id in each laid-out row of a list. */
	protected static List<String> texts(Activity activity, int list, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(activity, list, id)) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the latest dialog with one of its buttons, or an item of its list. */
	protected static void answer(int which) {
		AlertDialog dialog = dialog();
		// Non-negative values are list positions. The DialogInterface.BUTTON_* constants are
		// negative (POSITIVE is -1), so those go to getButton.
		if (which >= 0) {
			shadowOf(dialog).clickOnItem(which);
		} else {
			dialog.getButton(which).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void confirm() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the photos written in this JVM, giving each one a different blue channel.
	 */
	private static int shots;

	/** A JPEG photo at path, as the camera or the album would leave it; each one another picture. */
	protected static File photo(File file) {
		try {
			// Parent directories are created first because ImageIO.write cannot open a file in a
			// missing directory.
			file.getParentFile().mkdirs();
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			// Blue is 37 times the count, kept to 8 bits: the 1st photo gets 37, and the 7th gets
			// 259 & 0xff = 3.
			int blue = ++shots * 37 & 0xff;
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 48; y++) {
					// Red grows with x (up to 252) and green with y (up to 235), so every photo
					// has a gradient and photos with different counts differ in content.
					image.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | blue);
				}
			}
			ImageIO.write(image, "jpg", file);
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
