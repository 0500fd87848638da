/*
 * A WebView set up for ad pages. init turns on JavaScript and software layer rendering, turns off
 * form saving, password saving and new windows, and chooses cache use from enableCache. It then
 * binds a Logger as "Log". When sensors are on, it also binds an AccelController as
 * "accelerometer" and a LocationController as "geolocation", each given this view so they can
 * write results back into the page. Detaching from the window and turning sensors off both clear
 * the controllers' listeners, which stops accelerometer tracking.
 */
package com.lannedor.admob.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebView extends WebView 
{
	Context context;
	AccelController accelController;
	LocationController locationController;
	Logger logger;
	/**
	 * These must be set before init reads them. Only the four-argument constructor does so; the
	 * other constructors keep these defaults.
	 */
	boolean enableSensors = true;
	boolean enableCache = false;
	
	public AdWebView(Context context)
	{
		super(context);
		this.context = context;
		init();
	}
	
	public AdWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public AdWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	public AdWebView(Context context, boolean enableSensors, boolean enableCache)
	{
		super(context);
		this.context = context;
		this.enableSensors = enableSensors;
		this.enableCache = enableCache;
		init();
	}

	@SuppressLint("SetJavaScriptEnabled") 
	void init()
	{
		Log.i("AdCando", "Initializing AdWebView");
		
		if (Build.VERSION.SDK_INT >= 11) 
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        WebSettings settings = this.getSettings();
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= 8) 
        {
        	settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);        
        settings.setAppCacheEnabled(enableCache);
        // With caching off, LOAD_NO_CACHE makes loads skip the cache and go to the network.
        settings.setCacheMode(enableCache ? WebSettings.LOAD_NORMAL : WebSettings.LOAD_NO_CACHE);
        
        this.setWebViewClient(new MyWebViewClient(AdWebView.this));
        
        Log.i("AdCando", "Attaching Logger...");
        logger = new Logger();
        // Below API 17 a page's script reaches every public method of these objects, so they are added from 17 on.
        if (Build.VERSION.SDK_INT >= 17)
        	this.addJavascriptInterface(logger, "Log");
        
        Log.i("AdCando", "Sensors is "+ (enableSensors?"Enabled":"Disabled"));
        if(enableSensors)
        	attachSensors();
	
	}

	/**
	 * Called from init and from setEnableSensors. Each call creates fresh controllers bound to
	 * this view.
	 */
	private void attachSensors()
	{
		accelController = new AccelController();
		accelController.init(context, this);
		if (Build.VERSION.SDK_INT >= 17)
			this.addJavascriptInterface(accelController, "accelerometer");
		
		locationController = new LocationController();
		locationController.init(context, this);
		if (Build.VERSION.SDK_INT >= 17)
			this.addJavascriptInterface(locationController, "geolocation");
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		Log.i("AdCando", "Detaching AdWebView");
		super.onDetachedFromWindow();
		
		// Clearing the accelerometer listeners unregisters the sensor, so it does not keep running
		// after the view leaves the window.
		if(accelController!=null)
			accelController.clearListeners();
		if(locationController!=null)
			locationController.clearListeners();
	}

	/**
	 * Only logs page start, page finish and each loaded resource; it does not change how pages
	 * load.
	 */
	class MyWebViewClient extends WebViewClient 
	{
		final AdWebView owner;
		MyWebViewClient(AdWebView owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			Log.i("AdCando", "Page Start " + url);
		}
		
        @Override
		public void onPageFinished(WebView view, String url) 
        {
			super.onPageFinished(view, url);
			Log.i("AdCando", "Page Finish " + url);
		}
        
        @Override
        public void onLoadResource(WebView view, String url) 
        {
        	super.onLoadResource(view, url);
			Log.i("AdCando", "Load Resource " + url);
        }
    }

	public boolean isEnableSensors() 
	{
		return enableSensors;
	}

	/**
	 * Turning sensors on creates controllers only when none exist. Turning them off clears the
	 * listeners, unbinds both JavaScript names where removeJavascriptInterface is available (API
	 * 11 and up), and drops both controllers. accelController alone decides the branch, since both
	 * controllers are created and dropped together.
	 */
	public void setEnableSensors(boolean enableSensors) 
	{
		this.enableSensors = enableSensors;
		if(enableSensors && accelController==null)
			attachSensors();
		else if(!enableSensors && accelController!=null)
		{
			accelController.clearListeners();
			locationController.clearListeners();
			if (Build.VERSION.SDK_INT >= 11)
			{
				this.removeJavascriptInterface("accelerometer");
				this.removeJavascriptInterface("geolocation");
			}
			accelController = null;
			locationController = null;
		}
	}


}
