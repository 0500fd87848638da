/*
 * Handles package added and removed broadcasts. It updates MarketUtil's package record, then
 * republishes the same intent through NotificationCenter under a market-specific action. Any other
 * action is only logged.
 */
package com.lannedor.market.external.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lannedor.download.NotificationCenter;
import com.lannedor.util.MarketUtil;

public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Uri data = intent.getData();
		Log.d(TAG, "Action: "+intent.getAction());
		Log.d(TAG, "The DATA: "+data);
		// The replacing flag is only logged and does not change which branch runs.
		boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		Log.d(TAG, "Replacing is :"+isReplacing);
		// For a package URI, the scheme-specific part is the package name; for example,
		// "package:com.example.app" yields "com.example.app". A broadcast without data would throw
		// NullPointerException here.
		String namespace = data.getSchemeSpecificPart();
		// The original intent is reused, so listeners receive its extras plus "namespace".
		intent.putExtra("namespace", namespace);
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			MarketUtil.removePackage(namespace);
			intent.setAction("market.intent.action.REMOVE_ITEM");
			NotificationCenter.notify("market.intent.action.REMOVE_ITEM", intent);
		}else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			MarketUtil.insertPackage(namespace, context);
			intent.setAction("market.intent.action.ADD_ITEM");
			NotificationCenter.notify("market.intent.action.ADD_ITEM", intent);
		}
	}
	private static final String TAG = "PackageChangeReceiver";
}
