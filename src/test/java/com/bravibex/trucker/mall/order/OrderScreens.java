/*
 * Helpers shared by the order-screen tests. Each device step (camera, album, scanner) follows the
 * same path: click the control, take the intent the screen started for a result off Robolectric's
 * queues with asked(), supply what the other app would produce, then deliver it with
 * receiveResult. orders() and row() reach order screens from the list. press() finds a control by
 * its label. frame() renders a QR code into a camera preview frame, and location() sets the
 * device's only location fix.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.AppTest;
import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.ui.OrderActivity;
import com.bravibex.trucker.mall.ui.ScanCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import stub.StandInServer;

/** What the order screens' tests share: the order list, a camera, an album, a scanner, a location. */
abstract class OrderScreens extends AppTest {

	/** OrderActivity once it shows the driver's orders from the stand-in. */
	static OrderActivity orders() {
		// Logs in before opening so the list request has a driver. The wait ends once the first
		// response has set the list's adapter.
		login();
		OrderActivity orders = open(OrderActivity.class);
		waitFor(() -> ((ListView) orders.findViewById(R.id.order_listView)).getAdapter() != null);
		return orders;
	}

	/** Clicks a row of the order list (button 0: the row itself). */
	static void row(OrderActivity orders, int position, int button) {
		ListView list = orders.findViewById(R.id.order_listView);
		// The adapter position is offset by the header count because the adapter of a list with
		// headers counts them too; with one header, order 0 is adapter item 1.
		View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
		(button == 0 ? row : row.findViewById(button)).performClick();
	}

	static JSONObject order(String sn) throws Exception {
		return new JSONObject(StandInServer.order(sn));
	}

	static boolean filled(Activity screen, int imageView) {
		return ((ImageView) screen.findViewById(imageView)).getDrawable() != null;
	}

	/** Presses the button that shows label. */
	static void press(Activity screen, String label) {
		// Searches the screen's whole window. Idling the main looper afterwards runs any work the
		// click posted.
		View view = find(screen.getWindow().getDecorView(), label);
		assertNotNull(label, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		// Depth-first in child order. The first clickable TextView (Buttons included) whose text
		// equals label exactly wins; null if there is none.
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void started(Activity screen) {
		// Only peeks, so the started intent stays queued for the caller to take.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
	}

	/** The screen a click started for a result (taken off both queues). */
	static IntentForResult asked(Activity screen) {
		// Robolectric records a start-for-result in both the started queue and the for-result
		// queue. Dropping the plain entry stops later getNextStartedActivity checks from seeing
		// it.
		shadowOf(screen).getNextStartedActivity();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Opens the photo at imageView in the viewer, deletes it there, goes back, and hands the result over. */
	static <T extends Activity> T deleteInViewer(Activity screen, int imageView, Class<T> viewerScreen) {
		click(screen, imageView);
		IntentForResult browse = asked(screen);
		// The viewer gets the very intent the screen sent, so it sees the same extras. Its result
		// code and intent then reach the screen as that request's result.
		T viewer = open(viewerScreen, browse.intent);
		click(viewer, R.id.button_delete);
		confirm();
		click(viewer, R.id.button_back);
		shadowOf(screen).receiveResult(browse.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		return viewer;
	}

	/** Picks "相机" under button and takes a photo into the file the app names. */
	static void camera(Activity screen, int button) {
		sleep(3);
		click(screen, button);
		// answer(1) picks the dialog's camera entry; album() picks entry 0.
		answer(1);
		IntentForResult asked = asked(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The screen chooses the output file through EXTRA_OUTPUT. A photo is written there before
		// RESULT_OK arrives with an empty intent, just as a camera app leaves it.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(out.getPath()));
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
	}

	/** Picks "相机" under button and comes back without a photo. */
	static void cancelCamera(Activity screen, int button) {
		click(screen, button);
		answer(1);
		// A cancelled capture returns no data intent.
		shadowOf(screen).receiveResult(asked(screen).intent, Activity.RESULT_CANCELED, null);
	}

	/** Picks "相册" under button and chooses a photo there. */
	static void album(Activity screen, int button) {
		sleep(3);
		click(screen, button);
		answer(0);
		IntentForResult asked = asked(screen);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
		// The nanoTime name keeps repeated picks from overwriting each other. The file is returned
		// as the result's data Uri.
		File picked = photo(new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".jpg"));
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** Clicks a scan button and shows the scanner a QR code of text. */
	static void scan(Activity screen, int button, String text) {
		click(screen, button);
		IntentForResult asked = asked(screen);
		assertEquals(ScanCaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The real scanner activity runs with the screen's intent. Its private camera field is
		// read by reflection, fed one frame containing the code, and must finish. Its result is
		// then forwarded to the screen.
		ScanCaptureActivity scanner = open(ScanCaptureActivity.class, asked.intent);
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame(camera, text));
		assertTrue(scanner.isFinishing());
		shadowOf(screen).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** An NV21 preview frame showing a QR code of text, or nothing for null. */
	static byte[] frame(Camera camera, String text) {
		// NV21 is a full luma plane of w*h bytes followed by interleaved chroma at quarter
		// resolution, hence w*h*3/2. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
		// Chroma 128 keeps the image grey.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		try {
			// A null text gives an all-clear matrix, so the frame is plain white with no code.
			// Otherwise QRCodeWriter scales the code to fill w by h.
			BitMatrix code = text == null ? new BitMatrix(w, h) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Set modules become luma 0 (black) and the rest 255 (white); only the luma
					// plane is written.
					frame[y * w + x] = code.get(x, y) ? 0 : (byte) 255;
				}
			}
		} catch (Exception e) {
			// Wraps the checked encoder exception so callers need not declare it.
			throw new RuntimeException(e);
		}
		return frame;
	}

	/** The device's last known network location; GPS off. */
	static void location(double lat, double lon) {
		// The fix is stamped with the current time. GPS is disabled and the network provider
		// enabled, so the network provider is the only source of a last known location.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}
}
