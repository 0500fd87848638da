/*
 * Checks that a BOOT_COMPLETED broadcast arms the rate-app and update alarms, and that the update
 * check holds a wake lock. The test first lets the app's start-up settle, cancels each alarm it
 * armed, and resets the rate trigger time. It then sends the broadcast and waits up to 20 s for
 * both alarms to show in Host.alarms.
 */
package com.lannedor.market.service.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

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
public class BootReceiverTest extends ServerTestBase {

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void bootCompletedArmsTheUpdateAndRateAlarms() throws Exception {
		// a reboot drops the alarms the app's start armed; the rate prompt has never run
		Host.settle(100);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each alarm is cancelled through its own PendingIntent, so the list is empty before the
		// broadcast.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			am.cancel(alarm.operation);
		SystemPrefs.getInstance().setLastRateAppTriggerTime(-1);
		assertEquals(0, Host.alarms().size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// (the push client's keep-alive alarm comes back too)
		assertTrue(Host.settleUntil(() -> Host.alarms().contains("com.lannedor.market.service.RateInstalledApp every 168 h")
				&& Host.alarms().toString().contains("com.lannedor.market.download.update.UpdateBroadcastReceiver every "), 20000));
		// the update check kept the device awake
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
	}
}
