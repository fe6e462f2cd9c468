/*
 * Tests the self-update path. Confirming the splash's update dialog starts ApkDownloadService,
 * which must save the APK under external storage, leave a finished progress notification and then
 * start the package installer. installAfter runs the service and polls, advancing the main looper
 * 60 ms per try, until an activity start appears on the application. A second test serves a body
 * with no length from its own local HttpServer, to cover a download of unknown size.
 */
package com.bravibex.trucker.mall.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.DateBaseActivity;
import com.bravibex.trucker.mall.ui.LoadingActivity;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelfUpdateTest extends AppTest {

	@Test
	public void updateNowDownloadsTheApkWithProgressAndStartsItsInstall() throws Exception {
		LoadingActivity loading = open(LoadingActivity.class);
		waitFor(() -> LoadingActivity.updateAble);
		confirm();
		assertEquals("请稍候", shadowOf(dialog()).getTitle().toString());
		Intent start = shadowOf(loading).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), start.getComponent().getClassName());

		Intent install = installAfter(start);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer must be pointed at the saved file itself, so its path is compared with
		// this one.
		File apk = new File(Environment.getExternalStorageDirectory(), "mlwl.trucker/trucker-2.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		byte[] served;
		// The expected bytes are fetched fresh from the server's apk/ path, so the comparison does
		// not depend on the size or content of the served file.
		try (InputStream in = new URL(DateBaseActivity.URL + "apk/trucker-2.apk").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		// The notification's RemoteViews are inflated into a throwaway FrameLayout, so their texts
		// and progress can be read as real views.
		View progress = shown.contentView.apply(app, new FrameLayout(app));
		assertEquals("下载完成", ((TextView) progress.findViewById(R.id.nd_filename)).getText().toString());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.nd_rate)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.nd_progress)).getProgress());
		// FLAG_AUTO_CANCEL makes a tap dismiss the finished notification.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void anApkServedWithoutALengthStillDownloadsAndInstalls() throws Exception {
		byte[] served = {'P', 'K', 3, 4, 9, 8, 7};
		HttpServer chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		chunked.createContext("/", ex -> {
			// A length of 0 in sendResponseHeaders makes HttpServer use chunked transfer encoding,
			// so the client receives no Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(served);
			ex.close();
		});
		chunked.start();
		try {
			// The service is started directly with the file name and URL extras, bypassing the
			// splash. The port is the one the system picked for the bind to port 0.
			Intent start = new Intent(RuntimeEnvironment.getApplication(), ApkDownloadService.class)
					.putExtra(ApkDownloadService.EXTRA_FILE_NAME, "trucker-3.apk")
					.putExtra(ApkDownloadService.EXTRA_FILE_URL,
							"http://localhost:" + chunked.getAddress().getPort() + "/trucker-3.apk");
			File apk = new File(installAfter(start).getData().getPath());
			assertEquals("trucker-3.apk", apk.getName());
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		} finally {
			// stop(0) closes the server at once without waiting for open exchanges, and the
			// finally block runs it even when an assertion fails.
			chunked.stop(0);
		}
	}

	private static Intent installAfter(Intent start) {
		// create() and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
		// start id 1.
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> {
			// Each poll lets 60 ms of posted progress and completion work run. peek leaves the
			// intent queued so that the get below can return it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		return shadowOf(app).getNextStartedActivity();
	}
}
