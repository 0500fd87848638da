/*
 * A service that, on each start, reschedules itself 24 hours ahead and may request a sync. The
 * sync covers every account of the app's account type that has automatic sync enabled for
 * PackageModelProvider. It runs only once more than three days have passed since User.lastSync().
 * Because the alarm is set on every start, the check runs daily. The sync therefore starts on the
 * first daily run after the three-day mark. START_NOT_STICKY leaves repetition to the alarm alone.
 */
package com.lannedor.market.external.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.lannedor.account.sync.PackageModelProvider;
import com.lannedor.util.User;

import java.util.Calendar;

public class SyncServiceCaller extends Service {

	
	/**
	 * Three days: 3 × 86,400,000 = 259,200,000 ms.
	 */
	final long PERIOD = 3 * DateUtils.DAY_IN_MILLIS;
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	SyncServiceCaller getService() {
            return SyncServiceCaller.this;
        }
    }
    
	@Override
	public void onCreate() {
		Log.i("SyncServiceCaller", "onCreate");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SyncServiceCaller", "Received start id " + startId + ": " + intent);
		setAlarm();
		performSync();
		return START_NOT_STICKY;
	}
	private void performSync() {
		long lastSync = User.lastSync();
		long now = System.currentTimeMillis();
		// Strictly greater: 80 hours since the last sync exceeds 72 and syncs, but exactly 72
		// hours does not. With daily checks, the gap between syncs can reach about four days.
		if(now-lastSync>PERIOD)
			doSync();
	}
	private void doSync() {
		Log.i("SyncServiceCaller", "doSync");

		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.lannedor.account.authentication");
		if(accounts!=null){
			for ( Account account : accounts ) {
				boolean syncAutomatically = ContentResolver.getSyncAutomatically(account, PackageModelProvider.PROVIDER_NAME);
				// Accounts with automatic sync turned off for this provider are skipped.
				if(syncAutomatically)
					ContentResolver.requestSync(account, PackageModelProvider.PROVIDER_NAME, new Bundle());
			}
		}
		
	}
	private void setAlarm() {
		Log.i("SyncServiceCaller", "setAlarm");
		Intent myIntent = new Intent(this, SyncServiceCaller.class);
		// The same request code and intent each time mean set() replaces the pending alarm rather
		// than stacking alarms.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.HOUR, 24);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

}
