/*
 * Wraps the LocationManager network provider and turns its callbacks into LocationTrackListener
 * events, caching the latest fix for getLastLocation. init must run first to obtain the
 * LocationManager. startTracking checks coarse location permission and provider availability
 * before subscribing and returns one of the RESULT_ codes; stopTracking unsubscribes and drops the
 * listener. Provider callbacks are forwarded only while a listener is set.
 */
package com.lannedor.admob.webkit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationTracker implements LocationListener {
	/**
	 * Result codes shared with LocationController, which sends them to page script as the result
	 * or code field.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_PERMISSION_DENIED = 1;
	public final static int RESULT_POSITION_UNAVAILABLE = 2;
	public final static int RESULT_TIMEOUT = 3;

	Context context;
	LocationManager locationManager = null;
	LocationTrackListener listener = null;
	/**
	 * Latest fix seen while a listener was set; null until the first update and not cleared by
	 * stopTracking.
	 */
	GeoLocation lastLocation;

	public void init(Context context){
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public int startTracking(LocationTrackListener listener){
		Log.i("AdCando", "Location Tracker Starting...");

		if (!hasPermission()) {
			Log.i("AdCando", "Location Tracker Error Permission!");
			return RESULT_PERMISSION_DENIED;
		}
			// A missing provider and a disabled one both count as unavailable.
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null
					|| !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Log.i("AdCando", "Location Tracker Error Unavailable Position!");
			return RESULT_POSITION_UNAVAILABLE;
		}

		this.listener = listener;

		try {
			// Zero minimum time and distance request every update the provider produces; updates
			// arrive on the calling thread's looper.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}catch (Exception e){
			e.printStackTrace();
			// Any failure here, including a SecurityException, is reported as unavailable rather
			// than as a permission error.
			return RESULT_POSITION_UNAVAILABLE;
		}

		return RESULT_OK;
	}

	public void stopTracking(){
		Log.i("AdCando", "Location Tracker Stopping...");

		if (locationManager != null) {
			locationManager.removeUpdates(this);
			listener = null;
		}
	}

	/**
	 * Copies the cached fix into the caller's object; the permission and provider checks run
	 * first, so the cache is withheld once either fails.
	 */
	public int getLastLocation(GeoLocation location){
		if (!hasPermission()) {
			Log.i("AdCando", "Location Tracker Error Permission!");
			return RESULT_PERMISSION_DENIED;
		}

			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null
					|| !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			Log.i("AdCando", "Location Tracker Error Unavailable Position!");
			return RESULT_POSITION_UNAVAILABLE;
		}

		if (lastLocation == null){
			Log.i("AdCando", "Location Tracker Error Unavailable Position!");
			return RESULT_POSITION_UNAVAILABLE;
		}

		location.set(lastLocation);

		return RESULT_OK;
	}

	boolean hasPermission(){
		return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("AdCando", "OnLocationChanged Lat=" + location.getLatitude() + " Lon=" + location.getLongitude()
				+ " Timestamp=" + System.currentTimeMillis());

		if (listener != null) {
			GeoLocation geoLocation = new GeoLocation(location);

			// Timestamp is the device clock at delivery, not the provider's fix time.
			geoLocation.timestamp = System.currentTimeMillis();

			lastLocation = geoLocation;
			listener.onLocationChanged(geoLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (listener != null)
			listener.onProviderIsUnavailable();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only loss-of-service statuses are forwarded; AVAILABLE is ignored.
		if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			if (listener != null)
				listener.onProviderIsUnavailable();
	}

	public interface LocationTrackListener {
		void onProviderIsUnavailable();
		void onPermissionError();
		void onLocationChanged(GeoLocation location);
	}
}
