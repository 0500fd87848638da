/*
 * Process-wide singleton holding the app's context, application id, client key, version and device
 * UUID, which the push tasks read through its getters. initialize must run before any of them,
 * because the fields stay null or zero until then; it also schedules installation registration.
 */
package com.lannedor.push;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class Payamad {
	public final static String LOG_TAG = "Payamad2";
	public final static String USER_AGENT = "PayamAd";

	private static Payamad instance = new Payamad();

	public static Payamad getInstance() {
		return instance;
	}

	Context context;
	String applicationId;
	String clientKey;
	int appVersion;
	String uuid;

	/**
	 * Initialize the push notification service and register the current
	 * installation in the background.
	 */
	public void initialize(Context context, int appVersion,
			String applicationId, String clientKey) {
		// Keeping the application context means the singleton does not hold on to an Activity that
		// was passed in, since the singleton lives as long as the process.
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		uuid = PushUtil.getDeviceId(context);

		PayamadInstallation.getCurrentInstallation().registerInBackground();
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getClientKey() {
		return clientKey;
	}

	public Context getContext() {
		return context;
	}

	public String getDeviceUUID() {
		return uuid;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void log(String m) {
		Log.i(LOG_TAG, String.format(Locale.US, "(%s) %s", context.getPackageName(), m));
	}
}
