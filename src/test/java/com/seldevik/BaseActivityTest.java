/*
 * Checks the action bar's home button on SettingActivity under Robolectric, once without and once
 * with a CALLER extra, by inspecting the intent the screen starts and whether it finishes.
 */
package com.seldevik;

import android.app.Application;
import android.content.Intent;

import com.lannedor.market.MarketHomeActivity;
import com.lannedor.market.setting.SettingActivity;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/** The home button opens the application's home, or goes back when a CALLER opened the screen. */
	@Test
	public void homeButtonOpensHomeOrGoesBackToTheCaller() {
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs the activity through create, start and resume, so its action bar exists
		// before the click.
		BaseActivity screen = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
		screen.getActionBar_2().getHomeButton().performClick();
		// Host.nextStarted gives the next intent the screen started, or null when it started none,
		// as the second case expects.
		Intent home = Host.nextStarted(screen);
		assertEquals(MarketHomeActivity.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes Android bring an existing home instance forward and close
		// the screens above it, instead of stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(screen.isFinishing());

		Intent called = new Intent(app, SettingActivity.class).putExtra("CALLER", MarketHomeActivity.class.getName());
		// A new activity is built, because the first one has already handled its click.
		screen = Robolectric.buildActivity(SettingActivity.class, called).setup().get();
		screen.getActionBar_2().getHomeButton().performClick();
		assertNull(Host.nextStarted(screen));
		assertTrue(screen.isFinishing());
	}
}
