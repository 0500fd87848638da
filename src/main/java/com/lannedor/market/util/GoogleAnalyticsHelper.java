/*
 * Sends analytics events, activity start and stop calls, timings and transactions through the
 * library types p and au. It also defines the category, action and label strings that callers pass
 * in. Each call gets an object from p.a for a Context and hands it the result of an au.a(...).a()
 * chain. Start times are kept in a static map between startTiming and stopTiming.
 */
package com.lannedor.market.util;

import android.app.Activity;
import android.content.Context;

import com.lannedor.market.CandoApplication;
import com.google.a.a.a.au;
import com.google.a.a.a.p;

import java.util.HashMap;

public class GoogleAnalyticsHelper
{
    public static GoogleAnalyticsHelper Instance = new GoogleAnalyticsHelper();

    //general action definitions
	public static final String CATEGORY_ACTIVITY		        = "activity";
	public static final String ACTION_ACTIVITY_HOME 			= "home";
	
	public static final String CATEGORY_GOAL               		= "goal";
	public static final String ACTION_GOAL_PURCHASE             = "purchase";
	public static final String ACTION_GOAL_SIGNUP           	= "signup";
	public static final String ACTION_GOAL_AD_CLICK         	= "ad_click";
	
	public static final String CATEGORY_UI                   	= "ui";
	public static final String ACTION_UI_BANNER_CLICK			= "banner_click";
	public static final String ACTION_UI_FEATURED_CLICK     	= "featured_click";
	public static final String ACTION_UI_MORE_CLICK				= "more_click";
	public static final String ACTION_UI_PAGE_CHANGE			= "page_change";
	public static final String ACTION_UI_BUTTON_CLICK			= "button_click";
	
	public static final String CATEGORY_PUSH					= "push";
	public static final String ACTION_PUSH_RECEIVE				= "push_receive";
	public static final String ACTION_PUSH_CLICK				= "push_click";
	
	public static final String CATEGORY_DATA					= "data";
	public static final String ACTION_DATA_SEARCH_NOT_FOUND 	= "search_not_found";
	
	public static final String CATEGORY_SETTINGS				= "settings";
	public static final String ACTION_SETTINGS_CHANGE			= "settings_change";
	
	public static final String CATEGORY_NETWORK                 = "network";
	public static final String ACTION_NETWORK_ERROR_IO          = "error_io";
	public static final String ACTION_NETWORK_ERROR_TIMEOUT     = "error_timeout";
	public static final String ACTION_NETWORK_ERROR_DOWNLOAD    = "error_download";
	
	// detailview - tab action definition
	public static final String LABEL_TAB_VIEW_MAININFO_CLICK    = "maininfo_click"; 
	public static final String LABEL_TAB_VIEW_COMMENT_CLICK    	= "comment_click";
	public static final String LABEL_TAB_VIEW_DESC_HEADER_CLICK	= "description_header_click";
	public static final String LABEL_TAB_VIEW_CHANGE_CLICK		= "changes_header_click";
	public static final String LABEL_TAB_VIEW_GALLERY_CLICK		= "gallery_click";
			
	
	/**
	 * Holds start times in milliseconds keyed by category concatenated with label, so pairs such
	 * as ("ab","c") and ("a","bc") share one key. A second startTiming for the same key overwrites
	 * the earlier time.
	 */
	private static HashMap mapStartTimes = new HashMap ();
	
	//
	// Add event to Analytics
	//	
	public void addEvent(String category, String action, String label)
	{
		try
		{
			p tracker = p.a(CandoApplication.Instance);
				
			tracker.a(
						au.a(category, action, label, null)
								.a());
		}
		catch (Exception ex)
		{
			//写入失败 抛出异常 不影响业务 忽略异常
		}
	}	
	
	//
	// Add event to Analytics
	//	
	public void addEvent(String category, String action, String label, long value)
	{
		// Same as the three-argument form, except it passes value where that one passes null.
		try
		{
			p tracker = p.a(CandoApplication.Instance);
				
			tracker.a(
						au.a(category, action, label, value)
								.a());		
		}
		catch (Exception ex)
		{
			//写入失败 抛出异常 不影响业务 忽略异常
		}
	}

	
	public void addOnStartActivityEvent(Activity activity)
	{
		try
		{
			// Here the Activity itself is passed as the Context, while the event methods use
			// CandoApplication.Instance.
			p tracker = p.a((Context) activity);
			tracker.a(activity);
		}
		catch (Exception ex)
		{
			//写入失败 抛出异常 不影响业务 忽略异常
		}
	}
	
	public void addOnStopActivityEvent(Activity activity)
	{
		try
		{
			p tracker = p.a((Context) activity);
			tracker.b(activity);
		}
		catch (Exception ex)
		{
			//写入失败 抛出异常 不影响业务 忽略异常
		}
	}
	
	
	//
	//  Time interval tracking for Google Analytics
	//	
	public void startTiming(String category, String label)
	{
		mapStartTimes.put(category+label, System.currentTimeMillis());
	}

	public void stopTiming(String category, String label)
	{
		// The entry is not removed, so a later stopTiming measures again from the same start; a
		// stop with no matching start does nothing.
		if (mapStartTimes.containsKey(category+label) == true)
		{
			long startTime = (Long) mapStartTimes.get(category+label);
			// For example, a start at 1000 ms and a stop at 3500 ms gives 2500, which is passed as
			// the second argument of au.a.
			long interval = System.currentTimeMillis() - startTime;
			
			p tracker = p.a(CandoApplication.Instance);
			// Unlike addEvent, this call and addTransaction are not wrapped in try/catch, so their
			// exceptions reach the caller.
			tracker.a(
					au.a(category, Long.valueOf(interval), label, null)
							.a());		
		}
	}
	
	
	//
	//  Transaction tracking for Google Analytics
	//
	public void addTransaction(String auid, String productName, String sku, String category, double price)
	{
		// Sends two records that share auid. The first carries productName and price plus two 0.0
		// values; the second carries sku, category, price and a Long 1. Both use the fixed
		// currency "USD".
		p tracker = p.a(CandoApplication.Instance);

		// 거래ID - 상품명 및 통화 구분
		tracker.a(
				au.a(auid, productName, Double.valueOf(price), Double.valueOf(0.0), Double.valueOf(0.0), "USD")
						.a());

		// 거래ID - 아이템ID 및 거래금액
		tracker.a(
				au.a(auid, sku, category, null, Double.valueOf(price), Long.valueOf(1L), "USD")
						.a());
	}	
}
