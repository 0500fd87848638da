/*
 * A service that, on each start, may schedule its own next start 12 hours later and then may ask
 * UpdateManager to check for updates. The alarm is set only while User.isActiveUpdateService() is
 * true. Each alarm-triggered start sets the next alarm, which makes the checks repeat. An intent
 * with "just-start" skips the check. START_NOT_STICKY keeps the system from restarting the service
 * after it is killed, so repetition relies only on the alarm.
 */
package com.lannedor.market.external.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lannedor.download.UpdateManager;
import com.lannedor.market.external.widget.MarketUpdateWidget;
import com.lannedor.util.User;

import java.util.Calendar;

public class MarketUpdaterService extends Service {

	final Handler handler = new Handler();
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Gives bound clients this service instance directly; that only works for clients in the
    	 * same process.
    	 */
    	MarketUpdaterService getService() {
            return MarketUpdaterService.this;
        }
    }
    
	@Override
	public void onCreate() {
		Log.i("MarketUpdaterService", "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MarketUpdaterService", "Received start id " + startId + ": " + intent);
		if(User.isActiveUpdateService())//setAlarm: for each 12 hours check
			setAlarm();
		// Alarm intents carry no extras, so they reach update(false).
		if(!intent.getBooleanExtra("just-start", false))
			update(intent.getBooleanExtra("start-from-CanDo", false));
		else
			Log.i("MarketUpdaterService", "just-start");
		return START_NOT_STICKY;
	}
	private void update(boolean afterCanDo) {
		Log.i("MarketUpdaterService", "service call update");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getPackageName(), MarketUpdateWidget.class.getName()));
		// Uses one flag set when any update widget is placed. Without widgets it checks only after
		// a "start-from-CanDo" start, and otherwise does nothing.
		if(appWidgetIds.length>0)
			UpdateManager.checkForUpdates(this,true,true,true,false);
		
		else if(afterCanDo)
			UpdateManager.checkForUpdates(this,true,false,true,false);
	}
	private void setAlarm() {
		Log.i("MarketUpdaterService", "setAlarm");
		Intent myIntent = new Intent(this, MarketUpdaterService.class);
		// Request code 0 and an equal intent yield the same PendingIntent each time, so set()
		// replaces any pending alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Fires 12 hours from now on the wall clock; RTC_WAKEUP wakes the device if it is asleep.
		calendar.add(Calendar.HOUR, 12);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

}
