/*
 * Exercises the app's push code under Robolectric in three tests. The first starts local market
 * and push servers and points the app at them. It then checks that the app registers its
 * installation and that a pushed View message becomes a notification whose tap opens
 * AppDetailsActivity. The second checks that a saved message is still found by new PushDataSource
 * instances, even after the cache is cleared. The third checks that PushUtil.getDeviceId falls
 * back to the Android id when phone-state permission is refused.
 */
package com.lannedor.push;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.push.data.PushDataSource;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayamadTest {

	@Test
	public void registersItsInstallationAndShowsAViewMessageOfItsServer() throws Exception {
		MarketServer market = new MarketServer().start();
		PushServer push = new PushServer().start();
		try {
			// Set before the app is pointed at the servers, so the market server already has the
			// push host when the app first calls it.
			market.notificationHost = push.host();
			Host.pointAppAt(market.host(), push.host());
			SharedPreferences installation = RuntimeEnvironment.getApplication().getSharedPreferences("installation", Context.MODE_PRIVATE);
			// Polls at most 100 times 50 ms, about five seconds, for a positive id; the default -1
			// stands for no id yet, and the assertion below reports the failure if none arrives.
			for (int i = 0; i < 100 && installation.getLong("id", -1) <= 0; i++)
				Thread.sleep(50);
			assertEquals(1, installation.getLong("id", -1));
			assertTrue(market.calls.contains("POST payamad/installation/register"));

			// Runs the main looper's queued work, then the services, then moves the clock 11
			// seconds on; notifUserId is read from the installation preferences only after these
			// steps.
			ShadowLooper.idleMainLooper();
			Host.runServices();
			Host.passTime(11000);
			String user = installation.getString("notifUserId", null);
			// Waits up to 10000 ms for a login under that user id before any message is sent.
			assertTrue(push.awaitLogin(user, 10000));
			push.send(user, "<push><id>42</id><command>View</command><target>cando://details?id=1001</target>"
					+ "<title>Half price</title><subtitle>Today only</subtitle></push>");
			// Same polling as above, about five seconds at most, until a notification is posted.
			for (int i = 0; i < 100 && Host.notifications().isEmpty(); i++)
				Thread.sleep(50);
			List<Notification> posted = Host.notifications();
			// The newest notification is the last in the list; its first text must be the title
			// from the pushed XML.
			assertEquals("Half price", Host.texts(posted.get(posted.size() - 1)).get(0));

			Activity target = Host.tap(posted.get(posted.size() - 1));
			assertTrue(target instanceof AppDetailsActivity);
		} finally {
			// In finally, so the servers stop even when an assertion fails; push was started last
			// and is stopped first.
			push.stop();
			market.stop();
		}
	}

	@Test
	public void aSavedMessageOutlivesItsProcessAndAClearedCache() {
		Context app = RuntimeEnvironment.getApplication();
		PushMessage message = new PushMessage();
		message.id = "7";
		message.command = "View";
		new PushDataSource(app).add(message);
		// the next process opens the database anew
		assertEquals("View", new PushDataSource(app).getMessageById("7").command);
		// the user clears the app's cache
		for (File file : app.getCacheDir().listFiles())
			file.delete();
		// Found again after the cache files are deleted, so the messages must be kept outside the
		// cache directory.
		assertEquals("View", new PushDataSource(app).getMessageById("7").command);
	}

	@Test
	public void theDeviceIdIsTheAndroidIdWhereTheTelephonyIdIsRefused() {
		Context app = RuntimeEnvironment.getApplication();
		// The Robolectric shadow refuses READ_PHONE_STATE, so the telephony id cannot be read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The expected id is exactly the value just written to Settings.Secure.
		assertEquals("0123456789abcdef", PushUtil.getDeviceId(app));
	}
}
