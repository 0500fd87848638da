/*
 * Robolectric tests of the RateInstalledApp broadcast receiver, which offers installed apps for
 * rating and re-arms its alarm. Before each test, start routes myReview so that notes has a
 * review, flashlight has none (204) and any other app is unknown (404). It also installs notes and
 * an unknown package and moves the last trigger time back 8 days. The tests then send the
 * broadcast and check the notification, the alarm period and the calls made to the server.
 */
package com.lannedor.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateInstalledAppTest extends ServerTestBase {

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// the user rated the notes, not the flashlight; the server knows no other app
		server.route("CanDo/service/info/myReview", r -> "org.rivertools.notes".equals(r.param("namespace"))
				? Reply.xml("<review><id>5</id><text>fine</text><rate>4</rate></review>")
				: Reply.status("org.rivertools.flashlight".equals(r.param("namespace")) ? 204 : 404));
		// The second argument is the installed version.
		Host.install("org.rivertools.notes", 12);
		Host.install("org.example.unknown", 1);
		// the app's start armed the weekly alarm; a week has gone by since
		Host.settle(100);
		// 8 * 24 * 3600 * 1000 is 691,200,000 ms, or 8 days, more than the week after which the
		// receiver asks again.
		SystemPrefs.getInstance().setLastRateAppTriggerTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
	}

	@Test
	public void aWeekOnAnInstalledAppTheUserHasNotRatedIsOfferedForRating() throws Exception {
		// Only flashlight gets a 204 from myReview, so it is the one installed app without a
		// rating.
		Host.install("org.rivertools.flashlight", 5);
		app.sendBroadcast(new Intent(app, RateInstalledApp.class));
		assertTrue(Host.settleUntil(() -> Host.notificationTexts().toString().contains("Rate org.rivertools.flashlight | Rate org.rivertools.flashlight | Tell others"), 20000));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		Intent details = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("org.rivertools.flashlight", details.getStringExtra("namespace"));
		// A successful offer keeps the weekly alarm, which is 168 hours (7 × 24).
		assertTrue(Host.alarms().contains("com.lannedor.market.service.RateInstalledApp every 168 h"));
	}

	/**
	 * The timeout is in milliseconds and stops the test if the receiver never settles.
	 */
	@Test(timeout = 30000)
	public void withEveryAppRatedOrUnknownItAsksAgainInAnHour() throws Exception {
		app.sendBroadcast(new Intent(app, RateInstalledApp.class));
		// Notes is rated and the other package is unknown, so there is nothing to offer, and the
		// alarm is shortened to retry hourly.
		assertTrue(Host.settleUntil(() -> Host.alarms().contains("com.lannedor.market.service.RateInstalledApp every 1 h"), 20000));
		assertFalse(Host.notificationTexts().toString().contains("Rate"));
	}

	@Test(timeout = 60000)
	public void anHourAfterAFailedAskTheAlarmAsksAgain() throws Exception {
		app.sendBroadcast(new Intent(app, RateInstalledApp.class));
		assertTrue(Host.settleUntil(() -> Host.alarms().contains("com.lannedor.market.service.RateInstalledApp every 1 h"), 20000));
		// an hour goes by, and the alarm goes off
		SystemPrefs.getInstance().setLastRateAppTriggerTime(SystemPrefs.getInstance().getLastRateAppTriggerTime() - 3600 * 1000L);
		// Clearing the recorded calls means the check below can only match a request from the
		// second broadcast.
		server.calls.clear();
		app.sendBroadcast(new Intent(app, RateInstalledApp.class));
		assertTrue(Host.settleUntil(() -> server.calls.contains("GET CanDo/service/info/myReview"), 20000));
	}
}
