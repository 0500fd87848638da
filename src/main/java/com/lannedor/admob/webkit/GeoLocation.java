/*
 * Holds one position fix, copied either from an Android Location or from another instance, and
 * turns it into the nested JSON the page's geolocation handler receives. The fields are public and
 * mutable, so set lets one object be reused for each new fix.
 */
package com.lannedor.admob.webkit;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix as the page's geolocation API sees it.
 */
public class GeoLocation
{
	public double latitude;
	public double longitude;
	public double altitude;
	public float accuracy;
	public float heading;
	public float speed;
	public long timestamp;

	public GeoLocation()
	{
	}

	/**
	 * Location's bearing becomes heading. Android reports it in degrees, speed in m/s, accuracy in
	 * metres and time as epoch milliseconds, and these units pass unchanged into the JSON.
	 */
	public GeoLocation(Location location)
	{
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		accuracy = location.getAccuracy();
		heading = location.getBearing();
		speed = location.getSpeed();
		timestamp = location.getTime();
	}

	/**
	 * Copies another fix into this object.
	 */
	public void set(GeoLocation location)
	{
		latitude = location.latitude;
		longitude = location.longitude;
		altitude = location.altitude;
		accuracy = location.accuracy;
		heading = location.heading;
		speed = location.speed;
		timestamp = location.timestamp;
	}

	/**
	 * result 0 and the position in the shape LocationController passes to __geoloc_handleEvent.
	 */
	public String toJsonString() throws JSONException
	{
		JSONObject coords = new JSONObject();
		coords.put("latitude", latitude);
		coords.put("longitude", longitude);
		coords.put("altitude", altitude);
		coords.put("accuracy", accuracy);
		// No altitude accuracy is tracked, so this field is always sent as 0.
		coords.put("altitudeAccuracy", 0);
		coords.put("heading", heading);
		coords.put("speed", speed);

		JSONObject position = new JSONObject();
		position.put("result", LocationTracker.RESULT_OK);
		position.put("coords", coords);
		position.put("timestamp", timestamp);
		return position.toString();
	}
}
