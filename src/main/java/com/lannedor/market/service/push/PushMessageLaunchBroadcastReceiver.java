/*
 * Receives the alarm set for a deferred message. It unwraps the PushMessage from its Bundle and
 * starts PushService with COMMAND_LAUNCH_PUSH_MESSAGE, so the service runs it through
 * PushMessageHandler.
 */
package com.lannedor.market.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public class PushMessageLaunchBroadcastReceiver extends BroadcastReceiver {
	
	public static final String EXTRA_PUSH_MESSAGE = "PushMessage";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// The partial wake lock lapses on its own after 5000 ms and keeps the CPU awake while the
		// service start is handed off.
		wl.acquire(5000);

		// The extra is a Bundle rather than the message itself, matching how PushMessageHandler
		// packs it.
		Bundle extra = ((Bundle) intent.getParcelableExtra(EXTRA_PUSH_MESSAGE));
		PushMessage pushMessage = (PushMessage) extra.getSerializable("PushMessage");
		
		Intent service = new Intent(context, PushService.class);
		service.putExtra(PushService.EXTRA_IN_COMMAND, PushService.COMMAND_LAUNCH_PUSH_MESSAGE);
		service.putExtra(PushService.EXTRA_IN_PUSH_MESSAGE, pushMessage);
		context.startService(service);
	}

}
