/*
 * Feeds a network fix through the shadow location manager to a LocationController and reads the
 * JSON strings it returns for a web page. Coarse location permission and an enabled network
 * provider are set up first, because registerListener(60000) must answer with result 0 before any
 * fix is sent.
 */
package com.lannedor.admob.webkit;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {

	@Test
	public void pageGetsTheLastFixWhileTracking() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocationController controller = new LocationController();
		controller.init(app, null);
		assertEquals(0, new JSONObject(controller.registerListener(60000)).getInt("result"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.7);
		fix.setLongitude(51.4);
		shadowOf(lm).simulateLocation(fix);
		// The simulated fix is delivered on the main looper, so the looper must be idled before
		// the last location is read.
		ShadowLooper.idleMainLooper();

		JSONObject position = new JSONObject(controller.getLastLocation());
		// The answer nests latitude and longitude under coords, compared within 1e-9.
		assertEquals(0, position.getInt("result"));
		assertEquals(35.7, position.getJSONObject("coords").getDouble("latitude"), 1e-9);
		assertEquals(51.4, position.getJSONObject("coords").getDouble("longitude"), 1e-9);
	}
}
