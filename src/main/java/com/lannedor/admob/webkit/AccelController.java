/*
 * Gives a web page access to accelerometer readings. The page registers numbered listeners, each
 * with a rate in milliseconds. One shared AccelTracker passes every sensor event to accelListener.
 * That listener counts each page listener down and, when the count runs out, pushes the reading
 * into the page as a script call. init must run before any other method, because it creates the
 * tracker and the main-thread handler. The page's calls and the sensor callback share the
 * listeners list, so they lock on it to change or walk it.
 */
package com.lannedor.admob.webkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccelController 
{
	Context context;
	WebView webview;
	AccelTracker accelTracker;
	Handler uiHandler;

	public void init(Context context, WebView webview)
	{
		this.context = context;
		this.webview = webview;
		this.uiHandler = new Handler(Looper.getMainLooper());
	
		
		accelTracker = new AccelTracker();
		accelTracker.init(context);
	}
	
	@JavascriptInterface
	public boolean registerListener(int id, int rate)
	{
		Log.i("AdCando", "Registering Accelerometer Listener...");
		
		// A duplicate id keeps its first entry and rate, but the call still makes sure tracking
		// runs.
		if(this.getListenerIndex(id)<0)
		{
			synchronized (listeners)
			{
				ListenerInfo info = new ListenerInfo(this);
				info.id = id;
				info.rate = rate;
				info.remainUpdateTime = rate;
				listeners.add(info);
				
				Log.i("AdCando", "Accelerometer Listeners Count=" + this.listeners.size());
				
			}
		}

		
		// One tracking session serves all listeners, so later registrations return true without
		// touching the sensor.
		if(!accelTracker.isTracking())
			return accelTracker.startTrack(this.accelListener);
		else
			return true;
	}
	
	@JavascriptInterface
	public void unregisterListener(int id)
	{
		Log.i("AdCando", "Unregistering Accelerometer Listener...");
		int index = getListenerIndex(id);
		
		if(index>=0)
		{
			synchronized (listeners)
			{
				// The index is looked up again under the lock, because the list may have changed
				// since the unlocked lookup.
				index = getListenerIndex(id);
				if(index>=0)
					listeners.remove(index);
				
				Log.i("AdCando", "Accelerometer Listeners Count=" + this.listeners.size());

				// Removing the last listener stops the sensor; it starts again on the next
				// registration.
				if(listeners.size()==0)
				{
					accelTracker.stopTrack();
				}
			}
		}
		
	}
	
	public void clearListeners()
	{
		Log.i("AdCando", "Clearing Accelerometer Listeners...");
		
		synchronized (listeners)
		{
			listeners.clear();
			
			Log.i("AdCando", "Stopping Accelerometer...");
			accelTracker.stopTrack();
		}
	}
	
	@JavascriptInterface
	public String getLastAcceleration()
	{
		Acceleration acc = accelTracker.getLastAcceleration();
		String s = acc.toJsonString();
		return s;
	}
	
	void callEvent(int id, float x, float y, float z, long timestamp)
	{
		if(webview!=null)
		{
			// Locale.US keeps the decimal separator a dot, so the generated script parses. For
			// example, id 3 with x 0.5 gives "x:0.500000" and then "__accel_handleEvent(3,
			// acceleration);".
			String statement = 
					String.format(Locale.US, "var acceleration = { x:%f , y:%f , z:%f , timestamp:%d };", x, y, z, timestamp)
					+ String.format(Locale.US, "__accel_handleEvent(%d, acceleration);", id);
			final String script = "javascript:(function(){" + statement + "})()";
			
			// WebView methods must run on the main thread, so the script is posted to the main
			// looper instead of being loaded directly.
			uiHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						webview.loadUrl(script);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	static class ListenerInfo
	{
		final AccelController owner;
		public int id;
		public int rate;
		public int remainUpdateTime;
		
		ListenerInfo(AccelController owner)
		{
			this.owner = owner;
		}
	}
	
	List listeners = new ArrayList();
	AccelTracker.AccelerometerListener accelListener = new AccelTracker.AccelerometerListener()
	{
		@Override
		public void OnSensorChanged(Acceleration acceleration) 
		{
			synchronized (listeners)
			{
				ListenerInfo listener;
				for (Object object : listeners) 
				{
					listener = (ListenerInfo)object;
					// Example: a rate of 100 with events 40 ms apart counts 100, 60, 20, -20. The
					// listener fires on the third event and resets to 100, so no remainder carries
					// over.
					listener.remainUpdateTime -= acceleration.elapsedTime;
					if(listener.remainUpdateTime<=0)
					{
						callEvent(listener.id, acceleration.x, acceleration.y, acceleration.z, acceleration.timestamp);
						listener.remainUpdateTime = listener.rate;
					}
				}
			}
		}
	};
	
	int getListenerIndex(int id)
	{
		ListenerInfo listener;
		for (int index = 0; index < this.listeners.size(); index++) 
		{
			listener = (ListenerInfo) listeners.get(index);
			if(listener.id==id)
			{
				return index;
			}
		}
		return -1;
	}
}
