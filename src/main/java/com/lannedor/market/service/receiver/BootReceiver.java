/*
 * On BOOT_COMPLETED, sends broadcasts to UpdateBroadcastReceiver and RateInstalledApp, then
 * reschedules postponed push messages; any other action is ignored.
 */
package com.lannedor.market.service.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannedor.market.download.update.UpdateBroadcastReceiver;
import com.lannedor.market.service.RateInstalledApp;
import com.lannedor.market.service.push.PushService;

// for update and rate installed app
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))) {
			try {
				Log.i("Cando2", "Boot Completed. Broadcasting Update...");
				// send delivers this explicit intent as a broadcast to the named receiver class.
				PendingIntent pintent = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateBroadcastReceiver.class), 0);
				pintent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}

			// Each broadcast has its own try block, so a canceled update PendingIntent still lets
			// the rate broadcast and the push rescheduling run.
			try {
				Log.i("Cando2", "Boot Completed. Broadcasting Rate Installed App...");
				PendingIntent pintent = PendingIntent.getBroadcast(context, 0, new Intent(context, RateInstalledApp.class), 0);
				pintent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}

			// the alarms of postponed push messages do not survive a reboot
			PushService.schedulePushMessagesOnBoot(context);
		}
	}
}
