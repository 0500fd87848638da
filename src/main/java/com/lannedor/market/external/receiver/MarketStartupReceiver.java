/*
 * Starts MarketUpdaterService on any broadcast it receives; the log labels this boot completion,
 * but the intent's action is not checked.
 */
package com.lannedor.market.external.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannedor.market.external.service.MarketUpdaterService;

public class MarketStartupReceiver extends BroadcastReceiver {

	final String TAG = "MarketStartupReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "system boot complete");
	        // The intent carries no "just-start" extra, so the service runs an update check.
	        context.startService(new Intent(context, MarketUpdaterService.class));

	}
}
