/*
 * Runs the app from LoadingActivity for five seconds of wall time and prints the screen left in
 * front. Every 100 ms it drains the main looper. When the current activity is finishing and has
 * started another, it builds that activity from its intent and follows it. At the end it walks the
 * front window's view tree, printing the visible non-empty texts. If the latest alert dialog is
 * still showing, it also prints that dialog's title, message and visible negative and positive
 * buttons.
 */
package com.bravibex.trucker.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravibex.trucker.mall.ui.LoadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): launches the launcher activity under Robolectric against the stand-in, lets
 * it run a few seconds, following the screens it opens, and prints what is in front. Not a test:
 * surefire runs it only when named with -Dtest=StartApp.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		Activity front = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			settle(100);
			Intent next = shadowOf(front).peekNextStartedActivity();
			// A screen is followed only when it is finishing. A screen that starts another but
			// stays open, or starts one by an intent with no component, remains in front.
			if (front.isFinishing() && next != null && next.getComponent() != null) {
				// peek above leaves the intent queued; this call removes it so the same intent is
				// not followed twice.
				shadowOf(front).getNextStartedActivity();
				try {
					// The class is loaded by the name in the intent's component and must be an
					// Activity, or asSubclass throws ClassCastException.
					front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		System.out.println("== In front: " + front.getClass().getName());
		System.out.println("   shows: " + texts(front.getWindow().getDecorView(), new StringBuilder()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog over it: " + shadowOf(dialog).getTitle());
			System.out.println("   says: " + shadowOf(dialog).getMessage());
			// Only these two buttons are printed; the neutral button is not.
			for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("   button: " + button.getText());
				}
			}
		} else {
			System.out.println("== No dialog over it");
		}
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Each text is appended as "[text] " in depth-first order, giving output such as "[A] [B]
		// ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
