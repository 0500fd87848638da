/*
 * Turns accelerometer readings into shake callbacks for a
 * ShakeDetectorSensor.ShakeDetectorListener. The constructor looks up the default accelerometer,
 * and startListenning and stopListenning register and unregister this object for it.
 * onSensorChanged samples at most every 200 ms and fires at most once per 5000 ms, keeping the
 * previous reading and both timestamps in fields between events.
 */
package com.lannedor.market.util.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listening Accelerometer service for shaking event.
 */
public class AccelerometerListener implements SensorEventListener
{
    /** Threshold to consider a shaking. */
    private static final float SHAKE_THRESHOLD = 1200;

    private SensorManager mSensorManager;  
    private Sensor mAccelerometer;  
    private ShakeDetectorSensor.ShakeDetectorListener listener;
    
    private float last_x;
	private float last_y;
	private float last_z;
    
    private long lastUpdate;
    private long lastTrigger;
    
    /**
     * Creates instance of {@link AccelerometerListener}
     */
    public AccelerometerListener(Context context, ShakeDetectorSensor.ShakeDetectorListener listener)
    {
        this.listener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    
    /**
     * Starting Sensor's Listener.
     */
    public void startListenning()
    {
    	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }
    
    /**
     * Stopping Sensor's Listener.
     */
    public void stopListenning()
    {
    	mSensorManager.unregisterListener(this, mAccelerometer);
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Events from any sensor other than the one looked up in the constructor are ignored.
		if (event.sensor.equals(mAccelerometer))
		{
			long curTime = System.currentTimeMillis();
			// only allow one update every 200 ms.
			if ((curTime - lastUpdate) > 200)
			{
			    long diffTime = (curTime - lastUpdate);
			    lastUpdate = curTime;

			    float x = event.values[0];
			    float y = event.values[1];
			    float z = event.values[2];

			    // Compares the sum of the three axes with the previous sum per elapsed
			    // millisecond, scaled by 10000. A change of 40 over 250 ms gives 1600 and can
			    // fire; a change of 4 over 250 ms gives 160 and does not. On the first sample
			    // lastUpdate is 0, so diffTime is the whole clock value and speed is near zero.
			    float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

			    // at most one shake every 5 seconds
			    if (speed > SHAKE_THRESHOLD && (curTime - lastTrigger) > 5000)
			    {
			    	lastTrigger = curTime;
			    	listener.onShakeDetected();
			    }
			    
			    // Stored whether or not a shake fired, so the next sample is compared with this
			    // one.
			    last_x = x;
			    last_y = y;
			    last_z = z;
			}
		}
		
	}
}
