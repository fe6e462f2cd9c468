package com.bravibex.trucker.mall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartLoginTest extends AppTest {

	@Test
	public void splashOffersTheUpdateAndIgnoringItGoesOnToLogin() {
		LoadingActivity loading = open(LoadingActivity.class);
		waitFor(() -> LoadingActivity.updateAble);
		assertEquals("应用有可用更新", shadowOf(dialog()).getTitle().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue("the update dialog leads", shadowOf(loading).getNextStartedActivity() == null);

		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		next(loading, LoginActivity.class);
		assertTrue(loading.isFinishing());
	}
}
