/*
 * Runs the periodic background update check. An RTC_WAKEUP alarm delivers a broadcast here, which
 * takes a partial wake lock and asks the update manager for a fetch with notifications enabled.
 * Each fetch reschedules this alarm through scheduleNext, using the short period after a failed
 * run. keepAlive fires the broadcast once when no matching pending intent exists, which starts
 * this chain.
 */
package com.lannedor.market.download.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    static final long TRIGGER_PERIOD = 86400000l; // 24h
    static final long TRIGGER_PERIOD_FAIL = 3600000l; // 1h

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // keep the device awake until the update starts
            // it is also important to call this for wakeup alarms
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            // The timed acquire lets the lock lapse by itself after 60000 ms, since nothing here
            // releases it.
            wl.acquire(60 * 1000);

            // just start update
            // it schedules the next one itself...
            UpdateManager.Instance.forceUpdate(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void scheduleNext(Context context) {
        scheduleNext(context, false);
    }

    public static void scheduleNext(Context context, boolean failed) {
        Log.i("Cando2", "Scheduling Update Next Run...");
        try {
            // create a pending intent for this receiver
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateBroadcastReceiver.class),
                    0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // remove the existing alarm...
            am.cancel(pi);
            // reschedule a new alarm
            pi = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateBroadcastReceiver.class), 0);
            long triggerPeriod = (failed ? TRIGGER_PERIOD_FAIL : TRIGGER_PERIOD);
            // The first run comes one period from now and then repeats at that period. For
            // example, a failed run fires after 3600000 ms and then hourly, until a later call
            // cancels and replaces the alarm.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerPeriod, triggerPeriod, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void keepAlive(Context context) {
        try {
            Intent intent = new Intent(context, UpdateBroadcastReceiver.class);
            // FLAG_NO_CREATE returns null when no matching broadcast pending intent exists. Only
            // then is one created and sent at once, which runs onReceive and so schedules the
            // alarm again.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (sender == null)
                PendingIntent.getBroadcast(context, 0, intent, 0).send();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
