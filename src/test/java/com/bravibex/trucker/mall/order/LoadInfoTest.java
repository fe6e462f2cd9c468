/*
 * Tests OrderLoadInfoActivity, the load sheet of an order, and its photo viewer
 * LoadInfoPhotoEditActivity. The first test reads the sheet, opens a served photo in the viewer,
 * switches to editing, adds and removes photos and VINs, lets one upload fail, then saves and
 * checks the order StandInServer stored. The second test checks which orders refuse editing and
 * what a failed reload leaves on screen. Photos pass through the static
 * OrderBaseACtivity.infoPhotoUri array, and served images are told apart from placeholders by
 * their 2-pixel width.
 */
package com.bravibex.trucker.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.photo.LoadInfoPhotoEditActivity;
import com.bravibex.trucker.mall.ui.OrderActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stub.StandInServer;

public class LoadInfoTest extends OrderScreens {

	@Test
	public void aLoadedOrderShowsItsSheetAndSavesItEdited() throws Exception {
		OrderActivity orders = orders();
		row(orders, 1, R.id.imageButton_middle);
		OrderLoadInfoActivity info = next(orders, OrderLoadInfoActivity.class);
		assertEquals("8800000002", text(info, R.id.order_number_textView));
		// The expected upload time is formatted here from the same instant in the default time
		// zone, so the check does not depend on where the test runs.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1714611600000L)), text(info, R.id.upload_time));
		ListView vins = info.findViewById(R.id.vinListView);
		// Two VINs are listed; the second is checked by adapter position, not by laid-out row.
		assertEquals(2, vins.getAdapter().getCount());
		assertEquals("LS5A3DBE2JA000022", vins.getAdapter().getItem(1));
		// Slots 0 and 5 must both show a bitmap from the server before the viewer is opened.
		waitFor(() -> served(info.findViewById(R.id.camera_imageView0)) && served(info.findViewById(R.id.camera_imageView5)));

		click(info, R.id.camera_imageView0);
		// The tap starts the viewer for a result, and the viewer is built from that intent.
		IntentForResult browse = asked(info);
		LoadInfoPhotoEditActivity viewer = open(LoadInfoPhotoEditActivity.class, browse.intent);
		ViewGroup pager = viewer.findViewById(R.id.viewPager);
		waitFor(() -> served(pager.getChildAt(0)));
		// Outside edit mode the viewer refuses to delete and shows a toast.
		click(viewer, R.id.button_delete);
		assertEquals("非编辑状态，不可删除", toast());
		click(viewer, R.id.button_back);
		assertTrue(viewer.isFinishing());

		// The first tap switches the button to save mode; saving with no change is refused after
		// the confirmation.
		click(info, R.id.edit_save);
		assertEquals("保存", text(info, R.id.edit_save));
		click(info, R.id.edit_save);
		confirm();
		assertEquals("未做任何修改，不能保存", toast());
		// A camera shot and an album pick through button 1 fill slots 1 and 2. A shot through
		// button 2 lands in slot 6 and is then deleted in the viewer.
		camera(info, R.id.camera_imageButton1);
		album(info, R.id.camera_imageButton1);
		assertTrue(filled(info, R.id.camera_imageView1) && filled(info, R.id.camera_imageView2));
		camera(info, R.id.camera_imageButton2);
		deleteInViewer(info, R.id.camera_imageView6, LoadInfoPhotoEditActivity.class);
		assertFalse(filled(info, R.id.camera_imageView6));
		((EditText) info.findViewById(R.id.vinEditText)).setText("VINC");
		click(info, R.id.vin_add);
		scan(info, R.id.vin_scan, "VIND");
		// A cancelled shot comes first; then deleting the file behind infoPhotoUri[1] makes the
		// first save fail its upload.
		cancelCamera(info, R.id.camera_imageButton2);
		File shot = new File(OrderBaseACtivity.infoPhotoUri[1].getPath());
		assertTrue(shot.delete());
		click(info, R.id.edit_save);
		confirm();
		waitFor(() -> "拍照上传失败，请重新上传".equals(toast()));
		// Half a second lets the failed save finish before the file is rewritten and the save is
		// repeated.
		settle(500);
		photo(shot);
		click(info, R.id.edit_save);
		confirm();
		started(info);

		JSONObject order = order("2024050100002");
		// The existing upload image keeps its name first, and the new camera and album photos
		// follow as distinct stored uploads. The first attachment keeps its name and the second is
		// an empty string.
		assertEquals("LS5A3DBE2JA000021,LS5A3DBE2JA000022,VINC,VIND", order.getString("vin"));
		assertEquals("load_2_1.png", order.getJSONArray("upload_img").getString(0));
		byte[] camera = StandInServer.upload(order.getJSONArray("upload_img").getString(1));
		assertNotNull(camera);
		assertFalse(Arrays.equals(camera, StandInServer.upload(order.getJSONArray("upload_img").getString(2))));
		assertEquals("att_2_1.png", order.getJSONArray("attachment").getString(0));
		assertEquals("", order.getJSONArray("attachment").getString(1));
		assertEquals("8800000002", order.getString("document_sn"));
		Intent success = shadowOf(info).getNextStartedActivity();
		assertEquals(OrderEditSuccessActivity.class.getName(), success.getComponent().getClassName());
	}

	@Test
	public void completedAbnormalAndUnreloadedOrdersRefuseEditing() {
		orders();
		// Positions 3 and 5 both refuse editing with the same toast, keep the button label and
		// keep the add button hidden; position 4 switches to save mode.
		for (int p : new int[] { 3, 5 }) {
			OrderLoadInfoActivity info = open(OrderLoadInfoActivity.class, new Intent().putExtra("position", p));
			click(info, R.id.edit_save);
			assertEquals("订单已完成，无法编辑", toast());
			assertEquals("编辑", text(info, R.id.edit_save));
			assertEquals(View.GONE, info.findViewById(R.id.camera_imageButton1).getVisibility());
		}
		OrderLoadInfoActivity delivered = open(OrderLoadInfoActivity.class, new Intent().putExtra("position", 4));
		click(delivered, R.id.edit_save);
		assertEquals("保存", text(delivered, R.id.edit_save));

		// With sessions cleared, the reload that updateOrder requests fails; the screen must hide
		// its progress circle and disable the edit button.
		StandInServer.clearSessions();
		OrderLoadInfoActivity reload = open(OrderLoadInfoActivity.class,
				new Intent().putExtra("position", 1).putExtra("updateOrder", true));
		waitFor(() -> "获取订单信息失败".equals(toast()));
		assertEquals(View.GONE, reload.findViewById(R.id.progressCircle).getVisibility());
		assertFalse(reload.findViewById(R.id.edit_save).isEnabled());
	}

	/** Shows the 2x2 image the stand-in serves, not a placeholder. */
	private static boolean served(View view) {
		// A null view or a non-bitmap drawable counts as not served; only the served image is 2
		// pixels wide.
		Drawable image = view == null ? null : ((ImageView) view).getDrawable();
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 2;
	}
}
