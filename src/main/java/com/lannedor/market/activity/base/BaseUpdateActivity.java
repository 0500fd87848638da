/*
 * Schedules a single check for a newer app version 30 seconds after the first activity of this
 * type is created in the process. The update dialog appears on whichever such activity is resumed
 * at that moment.
 */
package com.lannedor.market.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.lannedor.market.dialog.UpdateDialog;
import com.lannedor.market.download.update.UpdateManager;

public class BaseUpdateActivity extends BaseSlidingMenuActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The flag is static, so later activities never schedule the check again.
		if (updateNotified == false)
		{
			handler.postDelayed(checkCandoUpdateRunnable, 30*1000);
			updateNotified = true;
		}
	}
	
	static boolean updateNotified = false;
	Runnable checkCandoUpdateRunnable = new Runnable(){
		@Override
		public void run()
		{
			// If no activity is resumed at that moment, the check is skipped.
			if (topActivity != null)
				topActivity.showUpdateDialog();
		}
	};
	static BaseUpdateActivity topActivity;
	@Override
	protected void onResume()
	{
		super.onResume();		
		topActivity = BaseUpdateActivity.this;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the slot only if no newer activity has already claimed it.
		if (topActivity == BaseUpdateActivity.this)
			topActivity = null;
	}
	void showUpdateDialog()
	{
		try{
			if (UpdateManager.Instance.hasCandoNewVersion())
			{
				new UpdateDialog(BaseUpdateActivity.this).show();
			}
		}catch(Exception ex){ex.printStackTrace();}		
	}
	public static Activity getTopActivity(){return topActivity;}
}
