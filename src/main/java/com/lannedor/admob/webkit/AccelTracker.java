/*
 * Wraps the default accelerometer. init gets the sensor service and sensor, and startTrack
 * registers this object at UI delay and stores one callback. Each event becomes an Acceleration
 * holding a millisecond timestamp and the milliseconds since the previous event. That value is
 * cached for getLastAcceleration and passed to the callback. stopTrack unregisters and resets the
 * timing, so the first event after a restart reports zero elapsed time.
 */
package com.lannedor.admob.webkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class AccelTracker implements SensorEventListener 
{
	SensorManager sensorManager;
	Sensor sensor;
	Context context;
	AccelerometerListener listener;
	/**
	 * Holds the result of the registration call, so it stays false when the sensor manager refuses
	 * the listener.
	 */
	boolean isListening = false;
	long lastTimeStamp = -1;
	Acceleration lastAcceleration = new Acceleration();
	
	public void init(Context context)
	{
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	public boolean startTrack(AccelerometerListener listener)
	{
		Log.i("AdCando", "AccelTracker starting");
		
		boolean result = false;
		if(listener!=null && context!=null)
		{
			// Any earlier registration is removed and its timing reset before registering again.
			if(isListening)stopTrack();
			
			try
			{
				this.listener = listener;

				Log.i("AdCando", "Registering Accelerometer Listener...");
				isListening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				Log.i("AdCando", "Accelerometer Listener Registeration Result: " + isListening);
				
				
				result = isListening;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public void stopTrack()
	{
		Log.i("AdCando", "AccelTracker stopping");
		
		try
		{
			isListening = false;
			lastTimeStamp = -1;
			
			if(sensorManager!=null)
				sensorManager.unregisterListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isTracking()
	{
		return isListening;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if(event.sensor.getType()!=Sensor.TYPE_ACCELEROMETER)
			return;
	
		// elapsed time since the previous event in nanoseconds, 0 for the first event
		long elapsedTime = (lastTimeStamp <= 0) ? 0 : event.timestamp - lastTimeStamp;
		
		// Nanosecond values are divided by 1,000,000 to give milliseconds. For example, events
		// 20,000,000 ns apart give an elapsed time of 20.
		lastAcceleration = new Acceleration(
				event.values[0], 
				event.values[1], 
				event.values[2], 
				event.timestamp / 1000000,
				(int)(elapsedTime / 1000000));	
		
		if(listener!=null)
		{
			listener.OnSensorChanged(lastAcceleration);
		}
		
		// Stored after the callback, so the next event measures its elapsed time from this one.
		lastTimeStamp = event.timestamp;
	}

	public Acceleration getLastAcceleration()
	{
		return lastAcceleration;
	}
	
	
	public interface AccelerometerListener
	{
		public void OnSensorChanged(Acceleration acceleration);
	}
}
