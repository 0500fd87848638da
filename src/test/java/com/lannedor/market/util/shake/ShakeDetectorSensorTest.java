/*
 * Checks that a shake on MainActivity4 starts AppDetailsActivity for an app that the stub server's
 * catalogue holds. Host.shake drives the shake, and waitFor polls until the home screen has
 * started an activity.
 */
package com.lannedor.market.util.shake;

import android.content.Intent;

import com.lannedor.market.MainActivity4;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.activity.StoreTestBase;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorSensorTest extends StoreTestBase {

	/** A shake while the home is open fetches a random app and opens its details. */
	@Test
	public void shakeOpensARandomAppsDetails() throws Exception {
		Host.equip();
		MainActivity4 home = Robolectric.buildActivity(MainActivity4.class, new Intent()).setup().get();
		Host.shake();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The appid extra is looked up as an app id in the catalogue; the default of 0 would match
		// no app and fail.
		assertNotNull(server.catalogue.find("app", "id", Long.toString(details.getLongExtra("appid", 0))));
	}
}
