package com.lannedor.market.util.shake;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.activity.base.BaseActionbarActivity;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.PackageModel;

import java.util.concurrent.Future;

/**
 * This class is a Singleton which is working on {@link AccelerometerListener}
 * and gives the responsibility of detecting Shake Action to it.
 * 
 * <p>If phone detects Shake it will load a newApp to show to user.
 */
public class ShakeDetectorSensor
{
	/**
	 * Shared single instance; mAccelerometer is static, so it belongs to the class rather than to
	 * this instance.
	 */
	public static ShakeDetectorSensor Instance = new ShakeDetectorSensor();
	static AccelerometerListener mAccelerometer;
	
	RealtimeTaskExecutor taskExecutor;
	Future future;
	AppServiceProxy proxy;
	
	Context mContext;
	
	/**
	 * Shake action listener; starts loading a recommended app unless one is already loading.
	 */
	ShakeDetectorListener listener = new ShakeDetectorListener() 
	{	
		@Override
		public void onShakeDetected()
		{
			// future stays non-null while a load is pending, so shakes during a load are dropped.
			if (future == null)
				future = taskExecutor.execute(new LoadRecommendedApp());
		}
	};
	
	/**
	 * Loading a recommended App and opening its details page.
	 */
	class LoadRecommendedApp extends Task
	{
		PackageModel recommendedApp;

		@Override
		public void onStart() 
		{
			// The toast is shown only when a top activity exists. Its text is read from mContext's
			// resources, so init must have run first.
			if (BaseActionbarActivity.getTopActivity() != null)
				Toast.makeText(BaseActionbarActivity.getTopActivity(), mContext.getResources().getString(R.string.shake_string), Toast
	                		.LENGTH_SHORT).show();
		}

		@Override
		public void onExecute() 
		{
			// The proxy is created on the first load and reused afterwards.
			if (proxy == null)
				proxy = AppServiceProxy.newInstance();
			recommendedApp = proxy.getRecommendedApp();
		}

		@Override
		public void onFinish() 
		{		
			// The top activity is read again here because it may have changed while the app was
			// loading.
			if (BaseActionbarActivity.getTopActivity() != null && recommendedApp != null && recommendedApp instanceof PackageModel)
			{      
				Intent intent = new Intent(BaseActionbarActivity.getTopActivity(), AppDetailsActivity.class);
				intent.putExtra("appid", recommendedApp.id);
				BaseActionbarActivity.getTopActivity().startActivity(intent);
				
				if (BaseActionbarActivity.getTopActivity() instanceof AppDetailsActivity)
				{
				}
			}
			
			// Cleared even when no app was found, so the next shake can start a new load.
			future = null;
		}
	}
	
	/**
	 * Sign that sensory is active 
	 */
	boolean isActive = false;
	
	/**
	 * Starting accelerometer listening and creating the task executor.
	 * 
	 * @param context  context used for the sensor and resources
	 */
	public void init(Context context) 
	{
		 isActive = true;
		 
		 mContext = context;
		 
		 mAccelerometer = new AccelerometerListener(mContext, listener);
		 mAccelerometer.startListenning();
		 taskExecutor = new RealtimeTaskExecutor("shakeDetector", 1, 4);
	}
	
	/**
	 * Shut Down Thread Pool and putting Sensory in sleep mode.
	 */
	public void deActive()
	{
		// isActive keeps a second call, or a call before init, from touching the executor and
		// sensor.
		if (isActive)
		{
			isActive = false;
			taskExecutor.forceShutdown();
			mAccelerometer.stopListenning();
		}
	}
	
	/**
	 * Shake action listener.
	 */
	public interface ShakeDetectorListener
	{
	    public abstract void onShakeDetected();
	}
}
