/*
 * Bridges device location to script in a WebView: page script calls registerListener,
 * unregisterListener and getLastLocation, and results return either as JSON strings or as calls to
 * the page function __geoloc_handleEvent. Each registered listener gets an id and a
 * TimeoutRunnable that reposts itself every rate milliseconds. Each tracker event cancels and
 * reposts every listener's timer, so a timeout fires only when no event arrived within that
 * listener's interval. The listeners list is shared by bridge threads, timer callbacks and tracker
 * callbacks, and every change to it happens under its lock. init must run before any other call.
 */
package com.lannedor.admob.webkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationController {
	Context context;
	WebView webview;
	/**
	 * timerHandler is bound to the looper of the thread that calls init; uiHandler always targets
	 * the main thread, where WebView calls are posted.
	 */
	Handler timerHandler, uiHandler;
	LocationTracker locationTracker;
	/**
	 * Next id to issue; it starts at 1 and is incremented only after a successful registration, so
	 * failed attempts use up no id.
	 */
	int availableId = 1;
	/**
	 * Holds ListenerInfo entries and also serves as the lock for all listener bookkeeping.
	 */
	List listeners = new ArrayList();

	final static String MESSAGE_PERMISSION_DENIED = "Missing Location Permission";
	final static String MESSAGE_POSITION_UNAVAILABLE = "Position is not available";
	final static String MESSAGE_TIMEOUT = "Location Finding Timeout";

	public void init(Context context, WebView webview) {
		this.context = context;
		this.webview = webview;
		uiHandler = new Handler(Looper.getMainLooper());
		timerHandler = new Handler();
		locationTracker = new LocationTracker();
		locationTracker.init(context);
	}

	/**
	 * Returns JSON such as {"result":0,"id":1} on success or a result code with a message when the
	 * tracker cannot start. Tracking is started on every registration, and each start rebinds the
	 * tracker to locationListener.
	 */
	@JavascriptInterface
	public String registerListener(int interval) {
		Log.i("AdCando", "Location Controller: Registering Listener...");

		JSONObject data = new JSONObject();
		try{
			final int id = availableId;

			// id is the not-yet-issued availableId, so this finds no match unless an entry with
			// that id already exists; in that case data stays empty and "{}" is returned.
			if (getListenerIndex(id) < 0){
				int res = locationTracker.startTracking(locationListener);
				// Any other code, in practice RESULT_OK, counts as success.
				if (res == LocationTracker.RESULT_PERMISSION_DENIED
						||
						res == LocationTracker.RESULT_POSITION_UNAVAILABLE
						||
						res == LocationTracker.RESULT_TIMEOUT)
				{
					Log.i("AdCando", "Location Controller: Listener Registeration Failed Res=" + res);
					data.put("result", res);
					if (res == LocationTracker.RESULT_PERMISSION_DENIED)
						data.put("message", MESSAGE_PERMISSION_DENIED);
					else if (res == LocationTracker.RESULT_POSITION_UNAVAILABLE)
						data.put("message", MESSAGE_POSITION_UNAVAILABLE);
					else
						data.put("message", MESSAGE_TIMEOUT);
				}
				else
				{
					ListenerInfo info = new ListenerInfo();
					info.id = id;
					info.rate = interval;
					info.timeoutRunnable = new TimeoutRunnable(id);

					synchronized (listeners) {
						listeners.add(info);
						Log.i("AdCando", "Location Controller: Listeners Count=" + listeners.size());
					}

					data.put("result", 0);
					data.put("id", id);

					availableId++;

					// First timeout check: with interval 5000 and no tracker event, a timeout
					// event fires after 5 s and then every 5 s.
					timerHandler.postDelayed(info.timeoutRunnable, interval);
					Log.i("AdCando", "Location Controller: Listener Registered WatchID=" + id);
				}
			}
		}catch (JSONException e) {
				e.printStackTrace();
		}


		return data.toString();

	}

	@JavascriptInterface
	public void unregisterListener(int id){
		Log.i("AdCando", "Location Controller: UnRegistering Listener...");
		synchronized (listeners){
			int listenerIndex = getListenerIndex(id);
			if (listenerIndex < 0)
				return;

			timerHandler.removeCallbacks(((ListenerInfo)listeners.get(listenerIndex)).timeoutRunnable);
			listeners.remove(listenerIndex);
			Log.i("AdCando", "Location Controller: Listeners Count=" + listeners.size());
			if (listeners.size() == 0)
				locationTracker.stopTracking();
		}
	}

	/**
	 * Stops tracking first, then cancels each pending timer and empties the list.
	 */
	public void clearListeners(){
		Log.i("AdCando", "Location Controller: Clearing Listeners...");

		locationTracker.stopTracking();

		synchronized (listeners){
			Iterator iterator = listeners.iterator();
			while(iterator.hasNext()){
				ListenerInfo info = (ListenerInfo)iterator.next();
				timerHandler.removeCallbacks(info.timeoutRunnable);
			}
			listeners.clear();
		}
	}

	@JavascriptInterface
	public String getLastLocation(){
		try {
			GeoLocation location = new GeoLocation();
			int res = locationTracker.getLastLocation(location);
			if (res == LocationTracker.RESULT_PERMISSION_DENIED
					||
					res == LocationTracker.RESULT_POSITION_UNAVAILABLE)
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("result", res);
				if (res == LocationTracker.RESULT_PERMISSION_DENIED)
					jsonObject.put("message", MESSAGE_PERMISSION_DENIED);
				else
					jsonObject.put("message", MESSAGE_POSITION_UNAVAILABLE);
				return jsonObject.toString();
			}else
				return location.toJsonString();
		}
		catch (JSONException e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds a javascript: URL that wraps the fix in a Position-like object (altitudeAccuracy
	 * fixed at 0) and passes it to __geoloc_handleEvent with flag 1. Locale.US keeps a dot as
	 * decimal separator: latitude 48.5 formats as 48.500000, not 48,500000, which would split the
	 * number in the script.
	 */
	void callSuccessEvent(final int id, GeoLocation location){
		if (webview != null) {
			String js =
					"javascript:(" +
					"function(){" +
					"var position = {coords : {" +
						String.format(Locale.US, "latitude: %f, longitude: %f, altitude: %f, accuracy: %f, altitudeAccuracy: 0, heading: %f, speed: %f",
								location.latitude, location.longitude, location.altitude, location.accuracy, location.heading, location.speed) + "}," +
						String.format(Locale.US, "timestamp : %d", location.timestamp) +
						"};" +
						String.format(Locale.US, "__geoloc_handleEvent(%d, 1, position);", id) +
					"})()" ;
			final String fjs = js;
			// WebView must be used from the main thread, and this method may run on tracker or
			// timer threads.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						webview.loadUrl(fjs);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Same route as callSuccessEvent with flag 0; the message is placed between single quotes
	 * unescaped, so it must contain no quote characters, which holds for the three constants
	 * passed here.
	 */
	void callErrorEvent(final int id, int resultCode, String errorMessage){
		if (webview != null) {
			String js =
					"javascript:(" +
					"function(){" +
					"var error = {"
					+ "code: " + resultCode + "," + "message: '" + errorMessage +"'"
					+ "};"
					+ String.format(Locale.US, "__geoloc_handleEvent(%d, 0, error);", id)
					+ "})()" ;

			final String fjs = js;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						webview.loadUrl(fjs);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Linear search returning the list position or -1; the lock is reentrant, so callers already
	 * holding it may call this.
	 */
	int getListenerIndex(int id) {
		synchronized(listeners){
			for (int i = 0; i < listeners.size(); i++) {
				if(((ListenerInfo) listeners.get(i)).id == id){
					return i;
				}
			}
			return -1;
		}
	}


	/**
	 * Fans each tracker event out to every listener and restarts each one's countdown from this
	 * event.
	 */
	LocationTracker.LocationTrackListener locationListener = new LocationTracker.LocationTrackListener() {
		@Override
		public void onProviderIsUnavailable() {
			synchronized (listeners) {
				Iterator iterator = listeners.iterator();
				while(iterator.hasNext()){
					ListenerInfo info = (ListenerInfo)iterator.next();
					timerHandler.removeCallbacks(info.timeoutRunnable);
					callErrorEvent(info.id, LocationTracker.RESULT_POSITION_UNAVAILABLE, MESSAGE_POSITION_UNAVAILABLE);
					timerHandler.postDelayed(info.timeoutRunnable, info.rate);
				}
			}
		}

		@Override
		public void onLocationChanged(GeoLocation location) {
			synchronized (listeners) {
				Iterator iterator = listeners.iterator();
				while(iterator.hasNext()){
					ListenerInfo info = (ListenerInfo)iterator.next();
					timerHandler.removeCallbacks(info.timeoutRunnable);
					callSuccessEvent(info.id, location);
					timerHandler.postDelayed(info.timeoutRunnable, info.rate);
				}
			}
		}

		@Override
		public void onPermissionError() {
			synchronized (listeners) {
				Iterator iterator = listeners.iterator();
				while(iterator.hasNext()){
					ListenerInfo info = (ListenerInfo)iterator.next();
					timerHandler.removeCallbacks(info.timeoutRunnable);
					callErrorEvent(info.id, LocationTracker.RESULT_PERMISSION_DENIED, MESSAGE_PERMISSION_DENIED);
					timerHandler.postDelayed(info.timeoutRunnable, info.rate);
				}
			}
		}
	};

	class ListenerInfo {
		public int id;
		/**
		 * Timeout period in milliseconds, taken from registerListener's interval.
		 */
		public int rate;
		public TimeoutRunnable timeoutRunnable;
	}

	/**
	 * Reports a timeout for its id and reschedules itself every rate ms until the listener is
	 * removed.
	 */
	class TimeoutRunnable implements Runnable {
		int id;

		public TimeoutRunnable(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			// A runnable already queued when its listener was removed stops here.
			int listenerIndex = getListenerIndex(id);
			if (listenerIndex < 0)
				return;

			Log.i("AdCando", "Location Controller: Timeout! id=" + id);
			callErrorEvent(id, LocationTracker.RESULT_TIMEOUT, MESSAGE_TIMEOUT);
			synchronized (listeners){
				// Looked up again under the lock because the listener may have been removed while
				// the error event was posted; the reposted runnable is this instance.
				listenerIndex = getListenerIndex(id);
				if (listenerIndex < 0)
					return;
				timerHandler.postDelayed(((ListenerInfo)listeners.get(listenerIndex)).timeoutRunnable, ((ListenerInfo)listeners.get(listenerIndex)).rate);
			}
		}
	}
}
