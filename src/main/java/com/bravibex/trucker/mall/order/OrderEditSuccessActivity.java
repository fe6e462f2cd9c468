/*
 * Confirms an order edit and, when infoType is 0, uploads the device location for document_sn
 * while a progress dialog is shown. A location success starts uploadLocation on a background
 * thread, which posts "time|latitude|longitude" and, on error 0, posts a second request for the
 * same document. Each outcome sends a message to handler, which closes the dialog on the UI
 * thread. Failed location reads retry on timer until onDestroy cancels it, and leaving through
 * back ends the screen with RESULT_CANCELED.
 */
package com.bravibex.trucker.mall.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.service.LocationInfo;
import com.bravibex.trucker.mall.ui.OrderActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEditSuccessActivity extends OrderBaseACtivity {

	int position = 0;
	ProgressDialog progressDialog;
	LocationInfo locationInfo;
	String document_sn;
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_edit_success);
		init();
	}

	private void init() {
		position = getIntent().getIntExtra("position", 0);
		// Any value other than 0 skips the upload entirely, so progressDialog stays null and the
		// location flow never starts.
		int infoType = getIntent().getIntExtra("infoType", 0);
		if(infoType == 0){
			document_sn = getIntent().getStringExtra("document_sn");
			
			progressDialog = ProgressDialog.show(this, "请稍候", "正在上传位置信息");
			locationInfo = new LocationInfo(getApplicationContext(),
					new LocationInfo.OnOnbtainListener() {

						@Override
						public void OnOnbtainSuccessed(double Latitude,
								double Longitude) {
							// Seconds since the epoch, matching the first part of the point string
							// built in uploadLocation.
							long time = System.currentTimeMillis() / 1000;
							Log.d("mlwl.trucker", "latitude:" + Latitude
									+ " longitude:" + Longitude);
							uploadLocation(time, Latitude, Longitude);
						}

						@Override
						public void OnOnbtainFail() {
							Log.d("mlwl.trucker", "获取失败，1s后再次获取上传");
							// Retries after 10000 ms. Each failure schedules another attempt, with
							// no limit on the count, until the screen is destroyed.
							locationInfo.getLocationLater(timer, 10 * 1000);
						}
					});
			locationInfo.getLocation();
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there. It
	 * ignores msg.what: success (0) and failure (1) both only dismiss the dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	public void uploadLocation(final long time, final double Latitude,
			final double Longitude) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "1"));
				// 文档编号
				params.add(new BasicNameValuePair("document_sn", document_sn));

				// Builds the point value, e.g. time 1000, latitude 29.5 and longitude 106.5 give
				// "1000|29.5|106.5".
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(time);
				stringBuffer.append('|');
				stringBuffer.append(Latitude);
				stringBuffer.append('|');
				stringBuffer.append(Longitude);

				params.add(new BasicNameValuePair("point[]", stringBuffer
						+ ""));
				Log.i("mlwl.trucker", "==>params：" + params);
				String result = HttpPostUtil.HttpPostResult(
						"https://www.truckmall.example/api/driver/putGPS", params, context);

				if (result != null) {
					Log.i("mlwl.trucker", "Location result Post1" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int error = jsonObject.getInt("error");

						if (error == 0) {
							// The dialog is dismissed before the second request; the result of
							// that request is only logged and does not change what the user sees.
							handler.sendEmptyMessage(0);
							List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("document_sn",
									document_sn));

							String result2 = HttpPostUtil.HttpPostResult(
									"https://www.truckmall.example/api/driver/setGPSAddr", params2, context);
							Log.d("mlwl.trucker", "Location Post2：" + result2);
						} else {
							Log.e("mlwl.trucker", "Location Post1 失败 result:" + result);
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "==>JSONException" + e);
						handler.sendEmptyMessage(1);
						e.printStackTrace();
					}
				} else {
					// A null result from HttpPostUtil is handled as a network failure and closes
					// the dialog the same way as an error reply.
					Log.e("mlwl.trucker", "Location result Post1:网络异常" );
					handler.sendEmptyMessage(1);
				}
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops any retry still waiting from OnOnbtainFail.
		timer.cancel();
	}

	public void loadInfo(View view) {
		Intent intent = new Intent(OrderEditSuccessActivity.this,
				OrderLoadInfoActivity.class);
		intent.putExtra("position", position);
		// Opens the load info screen for the same order index, then finishes this screen so back
		// does not return here.
		intent.putExtra("updateOrder", true);
		startActivity(intent);
		finish();
	}

	public void back(View view) {
		updateOrder();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理物理返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			updateOrder();

		}
		// The back key still reaches the superclass after updateOrder has already called finish.
		return super.onKeyDown(keyCode, event);
	}

	private void updateOrder() {
		Intent intent = new Intent();
		intent.setClass(OrderEditSuccessActivity.this, OrderActivity.class);
		// The intent is delivered to the caller's onActivityResult.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

}
