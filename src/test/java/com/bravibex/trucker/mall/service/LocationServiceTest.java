/*
 * Starts LocationService after setting the "setting" preferences and a network fix. It waits until
 * StandInServer has received points for documents 8800000002 and 8800000003, and checks that the
 * other documents received none. After the ACTION_SERVICE_TIMER_CANCEL broadcast, the point count
 * for 8800000002 must stop growing.
 */
package com.bravibex.trucker.mall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.bravibex.trucker.mall.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StandInServer;

public class LocationServiceTest extends AppTest {

	@Test
	public void fixesGoToTheDocumentsOfLoadedOrdersUntilTheTimerIsCancelled() {
		login();
		Application app = RuntimeEnvironment.getApplication();
		// locaRate and locaCount are both 1. commit writes synchronously, so the values are in
		// place before the service is created.
		app.getSharedPreferences("setting", 0).edit().putInt("locaRate", 1).putInt("locaCount", 1).commit();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(29.56);
		fix.setLongitude(106.55);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Only the network provider gets a last known fix, and GPS is off.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		waitFor(() -> !StandInServer.gps("8800000002").isEmpty() && !StandInServer.gps("8800000003").isEmpty());
		// Only the end of a point record is checked: the latitude and longitude after bars.
		assertTrue(StandInServer.gps("8800000002").get(0).endsWith("|29.56|106.55"));
		for (String other : List.of("8800000004", "8800000005", "8800000006", "8800000007", "8800000008")) {
			assertTrue(other, StandInServer.gps(other).isEmpty());
		}

		app.sendBroadcast(new Intent("ACTION_SERVICE_TIMER_CANCEL"));
		// The first 1500 ms let points already in flight arrive before the baseline is taken. The
		// next 3000 ms must add none.
		settle(1500);
		int points = StandInServer.gps("8800000002").size();
		settle(3000);
		assertEquals(points, StandInServer.gps("8800000002").size());
		service.destroy();
	}
}
