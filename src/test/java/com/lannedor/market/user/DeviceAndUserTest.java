/*
 * Two checks on the user package: Device.init without the phone-state permission falls back to
 * ANDROID_ID and still measures the screen width, and User.addAccount leaves out user_tel when no
 * GPRS number is stored.
 */
package com.lannedor.market.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lannedor.market.util.pref.SystemPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndUserTest {

	@Test
	public void deviceFactsSurviveARefusedDeviceId() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Reset first so the asserts can only pass on values that init sets itself.
		Device.DEVICE_ID = "";
		Device.WIDTH_PIXELS = 0;
		Device.init();
		assertEquals("a1b2c3", Device.DEVICE_ID);
		assertTrue(Device.WIDTH_PIXELS > 0);
	}

	@Test
	public void addAccountSendsNoTelWhenNoneIsKnown() {
		// An empty stored number counts as none known, so the started intent must have no user_tel
		// extra.
		SystemPrefs.getInstance().setLastGPRSTelNumber("");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		User.addAccount(activity, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertFalse(started.hasExtra("user_tel"));
	}
}
