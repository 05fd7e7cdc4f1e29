/*
 * Tests the location reporting service and its start after boot. Each test logs in the same user,
 * whose preferences hold the reporting time window and the flag for whether reporting is on. run
 * stores the window, creates the service and pauses so its work can run before the checks. A fix
 * inside the window must reach the server's report table with its street; a window set to start
 * after it ends, or having no provider enabled, must register no location listener.
 */
package com.valtetia.vpeizhen.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.valtetia.vpeizhen.StandIn;

public class LocationTest extends StandIn {
	static final String UID = "13800000001";
	Application app;
	SharedPreferences sp;
	ShadowLocationManager lm;

	@Before
	public void login() throws Exception {
		loggedIn(UID);
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Runs the service with the user's time window until it has had time for a few ticks. */
	ServiceController<LocationServer> run(String start, String end) throws Exception {
		// The keys carry the user id, so the window set here applies only to UID.
		sp.edit().putString("start_time_" + UID, start).putString("end_time_" + UID, end).commit();
		ServiceController<LocationServer> c = Robolectric.buildService(LocationServer.class).create();
		// The real sleep gives the service's background work time to run, and idling the main
		// looper then runs what that work posted.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void aFixInTheWindowIsReportedWithItsStreet() throws Exception {
		ServiceController<LocationServer> c = run("0:00", "23:59");
		try {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(23.137);
			fix.setLongitude(113.322);
			lm.simulateLocation(fix);
			waitFor(() -> server.find("report", "userid", UID) != null);
			JSONObject r = server.find("report", "userid", UID);
			assertEquals("23.137", r.getString("xpos"));
			assertEquals("113.322", r.getString("ypos"));
			assertEquals("广州市天河区天河路附近", r.getString("street"));
			assertEquals("地址：广州市天河区天河路附近", ShadowToast.getTextOfLatestToast());
		} finally {
			c.destroy();
		}
	}

	@Test
	public void noFixIsAskedOutsideTheWindowOrWithoutProviders() throws Exception {
		// This window starts after it ends, and with it the service asks for no fix.
		ServiceController<LocationServer> c = run("23:59", "0:00");
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		c.destroy();
		// With both providers off, the service shows a toast asking for GPS instead of listening.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		c = run("0:00", "23:59");
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		assertEquals("GPS定位和网络定位都不可用，请开启GPS或打开相应的权限！", ShadowToast.getTextOfLatestToast());
		c.destroy();
	}

	@Test
	public void bootStartsReportingWhenItIsOnForTheSavedUser() throws Exception {
		// is_run_ is keyed by the user: false must start nothing at boot, and true must start
		// LocationServer.
		sp.edit().putBoolean("is_run_" + UID, false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		sp.edit().putBoolean("is_run_" + UID, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
