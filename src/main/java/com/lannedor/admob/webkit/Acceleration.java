package com.lannedor.admob.webkit;

import java.util.Locale;

/**
 * One accelerometer reading: x, y, z in m/s^2, the event time in ms and the ms since the previous
 * reading (0 for the first).
 */
public class Acceleration
{
	public float x;
	public float y;
	public float z;
	public long timestamp;
	public int elapsedTime;

	public Acceleration()
	{
	}

	public Acceleration(float x, float y, float z, long timestamp, int elapsedTime)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.timestamp = timestamp;
		this.elapsedTime = elapsedTime;
	}

	/**
	 * The same fields as the acceleration object AccelController hands to the page.
	 */
	public String toJsonString()
	{
		return String.format(Locale.US, "{\"x\":%f,\"y\":%f,\"z\":%f,\"timestamp\":%d}", x, y, z, timestamp);
	}
}
