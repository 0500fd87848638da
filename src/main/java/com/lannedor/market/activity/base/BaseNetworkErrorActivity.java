/*
 * Lays full-screen network-error or server-error panels over the activity's layout and routes
 * their buttons. Each panel is inflated once and reused. Show adds it to the first child of the
 * content frame and hide removes it from there. The network panel offers mobile-data and Wi-Fi
 * settings shortcuts, each trying a settings action and then a fixed settings component. Showing
 * it also starts a background thread that passes the status code to
 * BaseProxy.reportNetworkNotAvailable. Retry buttons call overridable hooks that do nothing by
 * default.
 */
package com.lannedor.market.activity.base;

import android.content.ComponentName;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.BaseProxy;
import com.lannedor.market.util.AppUtil;

public class BaseNetworkErrorActivity extends BaseResultHandlerActivity {
	private View networkErrorView;
	private View serverErrorView;
	
	private View btnData;
	private View btnWifi;
	private View btnRetry;
    
	public void showNetworkError(int statusCode) {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// The panel goes into the layout set by setContentView, the first child of the content
		// frame, which must be a ViewGroup.
		content = (ViewGroup) content.getChildAt(0);
		if(networkErrorView == null) {
			networkErrorView = LayoutInflater.from(this).inflate(R.layout.view_network_error, null);

            networkErrorView.setOnClickListener(onBackgroundClicked);
            
			// MATCH_PARENT makes the panel cover the whole layout it is added to.
			networkErrorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			btnData = networkErrorView.findViewById(R.id.btnData);
			btnWifi = networkErrorView.findViewById(R.id.btnWifi);
			btnRetry = networkErrorView.findViewById(R.id.btnRetry);
			
			btnData.setOnClickListener(onDataClicked);
			btnWifi.setOnClickListener(onWifiClicked);
			btnRetry.setOnClickListener(onNetworkErrorRetryClicked);
		}
		
		// Calls must alternate with hideNetworkError; adding the already attached panel again
		// throws IllegalStateException.
		content.addView(networkErrorView);
		
	    try {
	    	// A new thread per call keeps the network report off the UI thread, and a failure to
	    	// start it is ignored.
	    	new ReportNetworkNotAvailableThread(statusCode).start();	
		} catch (Exception ex) {}
	}
	
	protected void hideNetworkError() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content = (ViewGroup) content.getChildAt(0);
		// The panel is removed from the same layout that showNetworkError added it to.
		content.removeView(networkErrorView);
	}
	
	// Swallows clicks so they do not reach the views behind the error overlay
    private OnClickListener onBackgroundClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	private OnClickListener onDataClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// The settings action is used first when it resolves; otherwise an explicit phone
				// settings component is started, but only if it can be resolved.
				if (AppUtil.isIntentActionValid("android.settings.DATA_ROAMING_SETTINGS")){
					Intent intent = new Intent(Intent.ACTION_MAIN , null);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.settings.DATA_ROAMING_SETTINGS");
					startActivity(intent);
				}
				else{
					Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
					if (AppUtil.isIntentValid(intent)){
						startActivity(intent);
					}
				}
			}
			catch(SecurityException ex){
				ex.printStackTrace();
			}
		}
	};
	
	private OnClickListener onWifiClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if (AppUtil.isIntentActionValid("android.settings.WIFI_SETTINGS")){
					Intent intent = new Intent(Intent.ACTION_MAIN , null);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.settings.WIFI_SETTINGS");
					startActivity(intent);							
				}
				else {
			        Intent intent = new Intent(Intent.ACTION_MAIN , null);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.addCategory(Intent.CATEGORY_LAUNCHER);
			        // Fallback when the Wi-Fi action does not resolve: an explicit settings
			        // component, started only if it can be resolved.
			        intent.setComponent(new ComponentName("com.android.settings",
			                "com.android.settings.wifi.WifiSettings"));
			        if (AppUtil.isIntentValid(intent)){
						startActivity(intent);
					}
				}
			}
			catch(SecurityException ex){
				ex.printStackTrace();
			}
		}
	};
	
	private OnClickListener onNetworkErrorRetryClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onNetworkErrorRetryClicked();
		}
	};
	
	/**
	 * Does nothing by default; subclasses override it to react to the network panel's retry
	 * button.
	 */
	protected void onNetworkErrorRetryClicked() {
	}
	

	public void showServerError() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content = (ViewGroup) content.getChildAt(0);
		if(serverErrorView == null) {
			serverErrorView = LayoutInflater.from(this).inflate(R.layout.view_server_error, null);

            serverErrorView.setOnClickListener(onBackgroundClicked);

			serverErrorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// btnRetry is shared by both panels and now points at the server panel's button; the
			// network panel's listener was already attached, so it is unaffected.
			btnRetry = serverErrorView.findViewById(R.id.btnRetry);
			btnRetry.setOnClickListener(onServerErrorRetryClicked);
		}
		
		// As with the network panel, showing it twice without hideServerError in between throws
		// IllegalStateException.
		content.addView(serverErrorView);
	}
	
	protected void hideServerError() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content = (ViewGroup) content.getChildAt(0);
		content.removeView(serverErrorView);
	}
	
	private OnClickListener onServerErrorRetryClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onServerErrorRetryClicked();
		}
	};
	
	protected void onServerErrorRetryClicked() {
	}
	
	/**
	 * Being a static nested class, the thread holds no reference to the activity; each instance
	 * creates its own proxy on first run.
	 */
	static class ReportNetworkNotAvailableThread extends Thread {
	    int statusCode;
	    BaseProxy proxy;

	    public ReportNetworkNotAvailableThread(int statusCode) {
	    	this.statusCode = statusCode;
	    }
	    
	    @Override
	    public void run() {
	        if(proxy == null) {
	            proxy = new BaseProxy();
	        }
	        
	        proxy.reportNetworkNotAvailable(statusCode);
	    }
	}
}
