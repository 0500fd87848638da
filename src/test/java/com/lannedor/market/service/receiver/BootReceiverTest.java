package com.lannedor.market.service.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	MarketServer server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = new MarketServer().start();
		Host.pointAppAt(server.host());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void bootCompletedArmsTheUpdateAndRateAlarms() throws Exception {
		// a reboot drops the alarms the app's start armed; the rate prompt has never run
		Host.settle(100);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			am.cancel(alarm.operation);
		SystemPrefs.getInstance().setLastRateAppTriggerTime(-1);
		assertEquals(0, Host.alarms().size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Host.settleUntil(() -> Host.alarms().size() == 2, 20000));
		assertTrue(Host.alarms().toString(), Host.alarms().get(0).startsWith("com.lannedor.market.download.update.UpdateBroadcastReceiver every "));
		assertEquals("com.lannedor.market.service.RateInstalledApp every 168 h", Host.alarms().get(1));
		// the update check kept the device awake
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
	}
}
