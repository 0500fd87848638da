/*
 * Shows a network error dialog with retry, Wi-Fi and mobile data buttons, and reports the failure
 * code in the background each time show opens it. Retry closes the dialog and calls the listener;
 * each settings button tries a settings action first and falls back to an explicit settings
 * component. Each report runs on a new ReportNetworkNotAvailableThread that passes the status code
 * to BaseProxy.reportNetworkNotAvailable.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.lannedor.market.R;
import com.lannedor.market.communication.BaseProxy;
import com.lannedor.market.util.AppUtil;

public class NetworkErrorDialog {

	Dialog dlg;
	Context mContext;
	ActionListener actionListener;
	BaseProxy proxy;
	
	public NetworkErrorDialog(Context context, ActionListener l) {
		mContext = context;
		actionListener = l;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.network_error_dialog);
		// the older screens' buttons in the shared layout are not this dialog's
		for (int id : new int[] { R.id.retry_btn, R.id.wifi_btn, R.id.data_btn })
			dlg.findViewById(id).setVisibility(View.GONE);
		
		dlg.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closed before onRetryClicked, because show does nothing while the dialog is
				// open, so a retry that fails again can show it anew.
				dlg.dismiss();
				if (actionListener != null)
					actionListener.onRetryClicked();
			}
		});
		
		dlg.findViewById(R.id.btnWifi).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Prefers the general Wi-Fi settings action when AppUtil reports it valid;
					// otherwise it targets the settings app's WifiSettings class directly.
					if(AppUtil.isIntentActionValid("android.settings.WIFI_SETTINGS"))
					{
						Intent intent = 
								new Intent(Intent.ACTION_MAIN, null);
						// NEW_TASK lets startActivity work when mContext is not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Settings.ACTION_WIFI_SETTINGS);
					
						mContext.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_MAIN, null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						ComponentName cn = new ComponentName("com.android.settings", 
								"com.android.settings.wifi.WifiSettings");
						intent.setComponent(cn);
						
						// The explicit component is started only if AppUtil finds the intent
						// valid; otherwise the click does nothing.
						if(AppUtil.isIntentValid(intent))
							mContext.startActivity(intent);
					}
				}catch (SecurityException ex) {
					// A SecurityException from starting settings is printed and the click is
					// otherwise ignored.
					ex.printStackTrace();
				}
			}
		});
		
		dlg.findViewById(R.id.btnData).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Same fallback pattern for the data roaming screen, with the phone app's
					// Settings class as the explicit target.
					if(AppUtil.isIntentActionValid("android.settings.DATA_ROAMING_SETTINGS"))
					{
						Intent intent = 
								new Intent(Intent.ACTION_MAIN, null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("android.settings.DATA_ROAMING_SETTINGS");
					
						mContext.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(
								"android.settings.DATA_ROAMING_SETTINGS");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ComponentName cn = new ComponentName(
								"com.android.phone", "com.android.phone.Settings");
						intent.setComponent(cn);
						
						if(AppUtil.isIntentValid(intent))
							mContext.startActivity(intent);
					}
				}catch (SecurityException ex) {
					ex.printStackTrace();
				}
			}
		});
		
	}
	
	public void show(final int statusCode) {
		// Only a closed dialog is shown and reported; while it is open, further calls send
		// nothing.
		if (!dlg.isShowing()) {
			dlg.show();
			
			try {
				// A new thread per show keeps the report off the calling thread; any exception
				// from creating or starting it is swallowed.
				ReportNetworkNotAvailableThread t = 
						new ReportNetworkNotAvailableThread(statusCode);
				t.start();
			}
			catch (Exception ex) {
				
			}
		}
	}
	
	public void dismiss() {
		if (dlg.isShowing()) {
			dlg.dismiss();
		}
	}
	
	public void setOnActionListener(ActionListener l) {
		actionListener = l;
	}

	public interface ActionListener {

		public void onRetryClicked();
	}

	/**
	 * Holds the status code and builds its own BaseProxy when it runs, since its proxy field
	 * starts null and nothing sets it first.
	 */
	static class ReportNetworkNotAvailableThread extends Thread {
		
		BaseProxy proxy;
		int statusCode;
		
		public ReportNetworkNotAvailableThread(int code) {
			statusCode = code;
		}
		
		@Override
		public void run() {
			if (proxy == null) {
				proxy = new BaseProxy();
			}
			proxy.reportNetworkNotAvailable(statusCode);
		}
	}
}
