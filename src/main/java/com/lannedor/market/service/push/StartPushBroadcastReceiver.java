/*
 * Handles a broadcast by logging whether MainActivity4 reports itself running, then starting
 * PushService and calling its scheduleNext, all while a partial wake lock keeps the CPU awake.
 */
package com.lannedor.market.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.lannedor.market.MainActivity4;

public class StartPushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CandoPush", "Starting push receiver triggered.");
		Log.i("CandoPush","Cando is "+ (MainActivity4.isRunning ? "Running" : "Closed"));
		//Acquire the lock
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is released as soon as both calls return, so it covers only their synchronous
		// part.
		PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartPushWakeLock");
		wl.acquire();
		
		context.startService(new Intent(context, PushService.class));
		PushService.scheduleNext(context);
		//Release the lock
		wl.release();
	}

	
}
