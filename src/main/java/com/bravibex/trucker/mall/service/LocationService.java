/*
 * A background service that holds a partial wake lock while running and, on a timer, takes a
 * position fix through LocationInfo and queues each one as a "time|lat|lon" point. Once locaCount
 * points are queued, a worker thread fetches the driver's order list and joins the document_sn of
 * orders with status 1 or 2. It posts those with all queued points. When the reply's error code is
 * 0, it clears the queue and sends a follow-up request for the same orders. One shared Timer
 * drives both the periodic fixes and the 10 s retries, so cancelling it through the broadcast,
 * onStop or onDestroy ends all of them.
 */
package com.bravibex.trucker.mall.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.bravibex.trucker.mall.base.Constants;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements Constants {

	/**
	 * Null means the lock is not held; acquireWakeLock and releaseWakeLock rely on this to acquire
	 * at most once and release at most once.
	 */
	PowerManager.WakeLock wakeLock = null;
	Timer timer = new Timer();
	/**
	 * Appended to on the thread that receives LocationInfo callbacks, and read and then cleared by
	 * the upload thread.
	 */
	List<NameValuePair> cache = new ArrayList<>();

	LocationInfo locationInfo;

	int locaCount;
	int locaRate;

	@Override
	public IBinder onBind(Intent intent) {

		// Returning no binder means the service can only be started, not bound.
		return null;
	}

	/**
	 * 获取设备电源锁
	 */
	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so the timer keeps
			// firing.
			wakeLock = pm
					.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK
									| PowerManager.ON_AFTER_RELEASE,
							"PostLocationService");

			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * 释放设备电源锁
	 */
	private void releaseWakeLock() {
		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();

		registerReceiver();

		ToastUtil.makeText(getApplicationContext(), "定位已开启");
		getLocationRate();

		locationInfo = new LocationInfo(getApplicationContext(),
				new LocationInfo.OnOnbtainListener() {

					@Override
					public void OnOnbtainSuccessed(double lat, double lon) {

						long time = System.currentTimeMillis() / 1000;

						Log.d("mlwl.trucker", "latitude:" + lat + " longitude:"
								+ lon);

						// All points share the key point[], so they are sent as repeated form
						// fields in the order they were taken; the time is in whole seconds since
						// the epoch.
						cache.add(new BasicNameValuePair("point[]", time + "|"
								+ lat + "|" + lon));
						
						uploadLocation();

					}

					@Override
					public void OnOnbtainFail() {
						Log.d("mlwl.trucker", "获取失败，10s后再次获取上传");

						// Schedules one extra lookup on the same timer alongside the periodic
						// ones; if the timer is already cancelled, this does nothing.
						locationInfo.getLocationLater(timer, 10000);// 10s后重新定位

					}
				});

		// Starts at once and repeats every locaRate * 1000 / locaCount ms. With the defaults of
		// 600 and 10 that is 60000 ms, so about locaCount points gather in every locaRate seconds
		// before an upload.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				locationInfo.getLocation();
			}
		}, 0, locaRate * 1000 / locaCount);

	}

	private void getLocationRate() {

		SharedPreferences settings = getSharedPreferences("setting",
				MODE_PRIVATE);

		// Read once at creation, so later changes to the "setting" preferences take effect only
		// when the service is created again.
		locaRate = settings.getInt("locaRate", 600);
		locaCount = settings.getInt("locaCount", 10);

	}

	public void uploadLocation() {

		Log.d("mlwl.trucker", "定位坐标 cache.size():" + cache.size());

		// Below the threshold nothing is sent and points keep accumulating; with locaCount 10, the
		// tenth queued point triggers the first upload. If that upload fails, the cache is kept,
		// so each later fix tries again.
		if (cache.size() >= locaCount) {

			// The network calls run off the callback thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					obtainDocument();
				}
			}).start();
		}

	}

	private void obtainDocument() { // 获取对应订单 获取运单号

		String document_sn = "";

		// 同步服务器 获取所有document_sn

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result = null;
		try {
			result = HttpPostUtil.HttpPostResult(
					"http://www.cargo-app.example/api/driver/orderList", params,
					getApplicationContext());
			Log.i("mlwl.trucker", "==> Order result: " + result);
			if (result != null) {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					// Only orders with status 1 or 2 are included; for example, two such orders A
					// and B give "A|B".
					if (jsonObject.getInt("status") == 1
							|| jsonObject.getInt("status") == 2) {

						if (document_sn == "") {
							document_sn = jsonObject.getString("document_sn");
						} else {
							document_sn += "|"
									+ jsonObject.getString("document_sn");
						}
					}
				}

				// With no matching order, the queued points are kept and sent again on the next
				// trigger.
				if (!document_sn.trim().equals("")) {
					Log.d("mlwl.trucker", "==> document_sn: " + document_sn);

					uploadFirst(document_sn);
					

				} else {
					Log.i("mlwl.trucker", "==> document_sn为空");

				}
			}

		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: " + e);
			e.printStackTrace();
		}

	}

	private void uploadFirst(String document_sn) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("document_sn", document_sn));
		for (NameValuePair i : cache) {

			params.add(i);
		}

		Log.i("mlwl.trucker", "==>params：" + params);

		String result = HttpPostUtil.HttpPostResult(
				"http://www.cargo-app.example/api/driver/putGPS", params,
				getApplicationContext());

		if (result != null) {

			Log.i("mlwl.trucker", "Location result Post1" + result);
			try {
				JSONObject resultJsonObject = new JSONObject(result);
				int error = resultJsonObject.getInt("error");

				// Points are dropped only after the server reports error 0; any other outcome
				// leaves them for the next attempt.
				if (error == 0) {
					
					cache.clear();
					
										
					// Sent once for each successful point upload; its reply is only logged.
					uploadSecond(document_sn);
					
				} else {
					
					Log.e("mlwl.trucker", "Location Post1 失败 result:" + result);
					
				}

			} catch (JSONException e) {
				Log.e("mlwl.trucker", "==>JSONException" + e);
				e.printStackTrace();
			}

		} else {

			Log.e("mlwl.trucker", "Location result Post1:网络异常");

		}
	}
	
	/**
	 * A cancelled Timer cannot be reused, so fixes and retries stop for the rest of this service
	 * instance.
	 */
	public void onStop() {
		
		timer.cancel();
	}

	private void uploadSecond(String document_sn) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("document_sn", document_sn));

		String result = HttpPostUtil.HttpPostResult(
				"http://www.cargo-app.example/api/driver/setGPSAddr", params,
				getApplicationContext());

		Log.d("mlwl.trucker", "Location Post2：" + result);
		

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels the timer just as onStop does and also discards any points not yet uploaded;
			// the wake lock stays held until onDestroy.
			timer.cancel();
			cache.clear();
		}
	};

	private void registerReceiver() {
		IntentFilter interFilter = new IntentFilter();
		interFilter.addAction("ACTION_SERVICE_TIMER_CANCEL");
		registerReceiver(broadcastReceiver, interFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		timer.cancel();
		// Pairs with the registration made in onCreate.
		unregisterReceiver(broadcastReceiver);

		// Released last, after the timer work has been stopped.
		releaseWakeLock();
	}
}
