/*
 * Static helpers for views, notifications and an app-wide theme. initTheme reads a saved theme
 * number from SystemPrefs, maps it to a style, applies it to the application and caches the
 * number, style id and Theme in static fields. getThemeResourceId, getThemeColor and
 * getThemeDrawable read those fields, so initTheme or setTheme must run before them. setTheme
 * saves a new number and then re-runs initTheme. Other helpers pick newer or older Android calls
 * by SDK level.
 */
package com.lannedor.market.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.util.pref.SystemPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ViewUtil {
	/**
	 * Set by initTheme; CURRENT_THEME is null until it runs, so theme lookups need initTheme
	 * first.
	 */
	public static int CURRENT_THEME_ID;
	public static int CURRENT_THEME_RES_ID;
	public static Resources.Theme CURRENT_THEME;
	
	// Inflates the layout and moves its children and background into the given root.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void inflate(Context context, int rId, ViewGroup root){
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// A null parent returns the layout's own root, detached, so its children can be moved out
		// of it.
		ViewGroup viewTree = (ViewGroup) inflater.inflate(rId, null);
		if (null == viewTree)
			return;
		
		int childCount = viewTree.getChildCount();
		View child;
		// Children are copied to a list before removeAllViews, because a view that still has a
		// parent cannot be added to root.
		List children = new ArrayList();
		for (int i = 0; i < childCount; i++) {
			children.add(viewTree.getChildAt(i));
		}

		viewTree.removeAllViews();
		childCount = children.size();
		for (int i = 0; i < childCount; i++) {
			child = (View) children.get(i);
			if (null != child)
				root.addView(child);
		}

		children.clear();

		// The background moves too: setBackground on API 16 and up, the older
		// setBackgroundDrawable below that.
		if (Build.VERSION.SDK_INT >= 16)
			root.setBackground(viewTree.getBackground());
		else
			root.setBackgroundDrawable(viewTree.getBackground());

	}
	
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= 16)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
	}

	public static int[] getIntTypedArray(int resId){
		TypedArray ta = CandoApplication.Instance.getResources().obtainTypedArray(resId);
		int[] intArray = new int[ta.length()];
	    for (int i = 0; i < intArray.length; i++)
	    	intArray[i] = ta.getResourceId(i, -1);
	    
	    // The TypedArray must be recycled once read.
	    ta.recycle();
	    return intArray;
	}
	
	@SuppressWarnings("deprecation")
	static public void setLayerType(View view, int layerType){
		// The call is made from API 12 up; on older versions nothing happens.
		if (Build.VERSION.SDK_INT > 11)
			view.setLayerType(layerType, null);
	}
	
	@SuppressWarnings("deprecation")
	static public boolean isTabletLayout(){
		boolean result = false;
		try{
			final int SCREENLAYOUT_SIZE_MASK = 0xf;
			// The low four bits of screenLayout hold the size class; 3 and above (large, xlarge)
			// count as tablet. Any exception leaves the result false.
			result = (CandoApplication.Instance.getResources().getConfiguration().screenLayout & SCREENLAYOUT_SIZE_MASK) >= 3;
		} catch (Exception e) {
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	public static Notification createNotification(String title, String text, PendingIntent pendingIntent){
		Calendar calendar = Calendar.getInstance();
		// Stamps the notification with the current time, then delegates.
		calendar.setTimeInMillis(System.currentTimeMillis());
		return createNotification(title, text, calendar, pendingIntent);
	}
	
	@SuppressLint("NewApi")
	public static Notification createNotification(String title, String text, Calendar createCalendar, PendingIntent pendingIntent){
		Notification notification = null;
			// From API 16 a custom RemoteViews layout shows title, text and time as both normal
			// and expanded content; older versions use the standard title and text with strings
			// passed through StringUtil.reshape.
			if (Build.VERSION.SDK_INT >= 16) {
				RemoteViews notificationView = new RemoteViews(CandoApplication.Instance.getPackageName(), R.layout.notification_layout);
				notificationView.setTextViewText(R.id.notification_title, title);
				notificationView.setTextViewText(R.id.notification_text, text);
	    		Calendar calendar = createCalendar;
				// 12-hour clock: noon and midnight are shown as 12
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// For example HOUR_OF_DAY 15 gives HOUR 3 and "3:05 PM", 0 gives "12:05 AM", and
				// 12 gives "12:05 PM".
				hour = hour > 12 ? calendar.get(Calendar.HOUR) : (hour == 12 || hour == 0 ? 12 : calendar.get(Calendar.HOUR));
		    		notificationView.setTextViewText(R.id.notification_time,
					String.format(Locale.US, "%d:%02d %s",
							hour , calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM"));
				notification = new NotificationCompat.Builder(CandoApplication.Instance)
					.setSmallIcon(R.drawable.icon_floyd)
					.setTicker(title)
					.setAutoCancel(true)
					.setContent(notificationView)
					.setContentIntent(pendingIntent).getNotification();
					// Setting bigContentView makes the expanded notification show the same layout.
					notification.bigContentView = notificationView;
			}
			else {
				notification = new NotificationCompat.Builder(CandoApplication.Instance)
					.setSmallIcon(R.drawable.icon_floyd)
					.setTicker(StringUtil.reshape(title))
					.setAutoCancel(true)
					.setContentTitle(StringUtil.reshape(title))
					.setContentText(StringUtil.reshape(text))
					.setContentIntent(pendingIntent).getNotification();
			}
		
		return notification;
	}
	
	public static int getThemeResourceId(int nameRID)
	{
		
		int[] attrs = new int[] { nameRID };

		// Resolves the one attribute against the cached style; getResourceId gives 0 when the
		// attribute holds no resource.
		TypedArray ta = CURRENT_THEME.obtainStyledAttributes(CURRENT_THEME_RES_ID, attrs);

		int resourceId = ta.getResourceId(0,0);

		ta.recycle();

		return resourceId;
	}

	@SuppressWarnings("static-access")
	public static void initTheme()
	{
		CURRENT_THEME_ID = SystemPrefs.getInstance().getTheme();
		// Numbers 0 to 3 select a style; any other number leaves CURRENT_THEME_RES_ID at its
		// previous value, 0 on the first run.
		switch (CURRENT_THEME_ID) {
		
		case 0:
			CURRENT_THEME_RES_ID = R.style.CandoDefaultTheme ;
			break;
		case 1:
			CURRENT_THEME_RES_ID = R.style.CandoDarkCyanTheme;
			break;
		case 2:
			CURRENT_THEME_RES_ID = R.style.CandoDarkPinkTheme ;
			break;
		case 3:
			CURRENT_THEME_RES_ID = R.style.CandoDarkBlueTheme ;
			break;
		}
		
		CandoApplication.Instance.setTheme(CURRENT_THEME_RES_ID);
		// Read after setTheme so the cached Theme matches the chosen style.
		CURRENT_THEME = CandoApplication.Instance.getTheme();
	}
	
	public static void setTheme(int themeId){
		SystemPrefs.getInstance().setTheme(themeId);
		initTheme();
	}
	
	public static int getThemeColor(Context context,int attr_id){
		int res = 0;
		try {
			res = context.getResources().getColor(getThemeResourceId(attr_id));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static Drawable getThemeDrawable(Context context,int attr_id){
		Drawable res = null;
		try {
			res = context.getResources().getDrawable(getThemeResourceId(attr_id));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	
}
