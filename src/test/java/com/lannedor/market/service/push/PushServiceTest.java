package com.lannedor.market.service.push;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lannedor.market.user.Device;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	/**
	 * A View message with target, title and subtitle; tests add exp-date or force tags by
	 * replacing the closing tag.
	 */
	static final String VIEW = "<push><command>View</command><target>cando://details?id=1001</target>"
			+ "<title>New game</title><subtitle>Play it</subtitle></push>";

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void pointApp() {
		Host.pointAppAt("127.0.0.1:9");
	}

	@Test
	public void logsInAsTheDeviceAndNotifiesAViewMessage() throws Exception {
		PushServer push = new PushServer().start();
		try {
			Host.pointAppAt("127.0.0.1:9", push.host());
			// Starts the services and moves the clock 11 s forward so the push client logs in,
			// then waits up to 10 s for a login under the device id.
			Host.runServices();
			Host.passTime(11000);
			assertTrue(push.awaitLogin(Device.DEVICE_ID, 10000));
			push.send(Device.DEVICE_ID, VIEW);
			// Delivery comes back on another thread, so this polls up to 100 × 50 ms = 5 s for the
			// notification.
			for (int i = 0; i < 100 && Host.notifications().isEmpty(); i++)
				Thread.sleep(50);
			assertEquals("New game", Host.texts(Host.notifications().get(0)).get(0));
			// Also requires a scheduled alarm whose PendingIntent targets
			// StartPushBroadcastReceiver.
			assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> StartPushBroadcastReceiver.class.getName()
					.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
		} finally {
			push.stop();
		}
	}

	@Test
	public void anExpiredMessagePostsNothing() {
		// An exp-date in 2000 has passed, so nothing is posted.
		handle(VIEW.replace("</push>", "<exp-date>2000-01-01 00:00</exp-date></push>"));
		assertTrue(Host.notifications().isEmpty());
	}

	@Test
	public void withOffersOffOnlyAForcedMessageIsPosted() {
		// With offer notifications off, the plain message is dropped but the same message with
		// force set to true is posted.
		SystemPrefs.getInstance().setShowOfferNotifications(false);
		handle(VIEW);
		assertTrue(Host.notifications().isEmpty());
		handle(VIEW.replace("</push>", "<force>true</force></push>"));
		assertEquals(1, Host.notifications().size());
	}

	@Test
	public void aFutureMessageIsStoredOutlivesARebootAndRunsAtItsTime() throws Exception {
		PushMessage message = new PushMessageHandler().parseMessage(VIEW);
		// Set 5 s ahead, so the handler stores the message instead of posting it.
		message.triggerDate = System.currentTimeMillis() + 5000;
		new PushMessageHandler().handleMessage(app, new Handler(Looper.getMainLooper()), message);
		assertEquals(1, PushDataSource.Instance.getAllMessages().size());

		Host.reboot();
		// Ten simulated seconds after the reboot nothing has been posted, yet an alarm for exactly
		// triggerDate is set again.
		Host.passTime(10000);
		assertTrue(Host.notifications().isEmpty());
		assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.getTriggerAtMs() == message.triggerDate));

		// triggerDate came from the wall clock, so this sleeps in real time until 10 ms past it
		// before firing due alarms, which posts the notification and empties the store.
		Thread.sleep(Math.max(0, message.triggerDate - System.currentTimeMillis() + 10));
		Host.fireDueAlarms();
		assertEquals("New game", Host.texts(Host.notifications().get(0)).get(0));
		assertTrue(PushDataSource.Instance.getAllMessages().isEmpty());
	}

	void handle(String xml) {
		new PushMessageHandler().handleMessage(app, new Handler(Looper.getMainLooper()), xml);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}
}
