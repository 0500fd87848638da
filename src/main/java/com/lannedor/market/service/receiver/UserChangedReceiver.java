/*
 * When the account sign-up broadcast arrives, records an analytics event with "goal", "signup" and
 * a null third value; any other action is ignored.
 */
package com.lannedor.market.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannedor.market.util.GoogleAnalyticsHelper;

public class UserChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.lannedor.account.USER_SIGNUP")) {
			GoogleAnalyticsHelper.Instance.addEvent("goal",
					"signup", null);
		}
	}
}
