/*
 * Obtains a single last-known position, preferring GPS when that provider is enabled and otherwise
 * the network provider, and reports it to an OnOnbtainListener. Lookups run on throw-away threads
 * that store the coordinates in fields and then post message 1 for success or 0 for failure to a
 * Handler. The listener is therefore called back on the thread whose Looper that handler was built
 * on. A GPS lookup that finds nothing falls through to the network lookup, so failure is reported
 * only when neither source has a fix. getLocationLater lets a caller retry on its own Timer.
 */
package com.bravibex.trucker.mall.service;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravibex.trucker.mall.base.Constants;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LocationInfo implements Constants {

	private LocationManager locationManager;

	private Location location;
	private double latitude;
	private double longitude;

	private OnOnbtainListener onOnbtainListener;

	public interface OnOnbtainListener {
		public void OnOnbtainSuccessed(double latitude, double longitude);

		public void OnOnbtainFail();
	}

	public LocationInfo(Context context, OnOnbtainListener onOnbtainListener) {
		this.onOnbtainListener = onOnbtainListener;
		// 获取Location manager
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getLocation() {

		// Only checks whether GPS is switched on; the provider actually queried is whatever
		// getBestProvider picks under getCriteria().
		if (locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			Log.d("mlwl.trucker", "GPS定位");
			loadGPS();
		} else {
			Log.d("mlwl.trucker", "Net定位");
			loadNet();
		}
	}

	/**
	 * Runs getLocation again after delay ms on the caller's timer; once that timer is cancelled,
	 * nothing more is scheduled.
	 */
	public void getLocationLater(Timer timer, long delay) {
		try {
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					getLocation();
				}
			}, delay);
		} catch (IllegalStateException e) {
			// 定时器已取消，不再重新定位
		}
	}

	public void clear() {
		locationManager.removeUpdates(locationListener);
	}

	// 用于获取基站或wifi信息：
	public void loadNet() {

		new Thread() {
			@Override
			public void run() {

				// Returns the last cached network fix rather than a fresh one; it may be old, and
				// it is null when the provider has none.
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					// latitude and longitude are written before the message is sent, so the
					// handler reads this fix.
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	public void loadGPS() {

		new Thread() {
			@Override
			public void run() {
				// Passing true restricts the choice to providers that are currently enabled.
				String provider = locationManager.getBestProvider(getCriteria(),
						true);
				location = locationManager.getLastKnownLocation(provider);

				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					handler.sendEmptyMessage(1);
				} else {
					// Starts a second thread for the network lookup, so this thread ends without
					// posting anything itself.
					loadNet();
				}
			}
		}.start();
	}

	/**
	 * Asks for fine accuracy at low power, with no cost, speed, bearing or altitude required.
	 */
	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false);
		criteria.setBearingRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs LocationInfo. That thread must have a Looper, and both listener methods run on
	 * it.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 1 means the latitude and longitude fields hold a fix; any other value, which in
			// practice is 0 from loadNet, means failure.
			if (msg.what == 1) {

				onOnbtainListener.OnOnbtainSuccessed(latitude, longitude);

			} else {

				onOnbtainListener.OnOnbtainFail();

			}

		}
	};

	// 实现状态改变监听
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public
		void onGpsStatusChanged(int event) {
			switch (event) {
			// 第一次定位
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.i("mlwl.trucker", "第一次定位");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // 卫星状态改变
				Log.i("mlwl.trucker", "卫星状态改变");
				// 获取当前状态
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				// 获取卫星颗数的默认最大值
				int maxSatellites = gpsStatus.getMaxSatellites();
				// 创建一个迭代器保存所有卫星
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
						.iterator();
				int count = 0;
				// The count <= maxSatellites condition ends the loop early, so the logged count is
				// at most maxSatellites + 1.
				while (iters.hasNext() && count <= maxSatellites) {
					iters.next();
					count++;
				}
				System.out.println("搜索到：" + count + "颗卫星");
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i("mlwl.trucker", "定位启动");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i("mlwl.trucker", "定位结束");
				break;
			}
		};
	};

	// 位置监听
	LocationListener locationListener = new LocationListener() {
		/**
		 * 位置信息变化时触发 :
		 */
		public void onLocationChanged(android.location.Location location) {
			// Only logs the new fix; it neither updates the fields nor notifies onOnbtainListener.
			Log.i("mlwl.trucker", "时间：" + location.getTime());
			Log.i("mlwl.trucker", "经度：" + location.getLongitude());
			Log.i("mlwl.trucker", "纬度：" + location.getLatitude());
			Log.i("mlwl.trucker", "海拔：" + location.getAltitude());
		};

		/**
		 * GPS状态变化时触发
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			// GPS状态为可见时
			case LocationProvider.AVAILABLE:
				Log.i("mlwl.trucker", "当前GPS状态为可见状态");
				break;
			// GPS状态为服务区外时
			case LocationProvider.OUT_OF_SERVICE:
				Log.i("mlwl.trucker", "当前GPS状态为服务区外状态");
				break;
			// GPS状态为暂停服务时
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i("mlwl.trucker", "当前GPS状态为暂停服务状态");
				break;
			}
		};

		/**
		 * GPS开启时触发
		 */
		public void onProviderEnabled(String provider) {
		};

		/**
		 * GPS禁用时触发
		 */
		public void onProviderDisabled(String provider) {
		};
	};
}
