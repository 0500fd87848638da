package com.lannedor.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PushUtil {

	public static int parseInt(String data, int defaultValue) {
		int i = defaultValue;
		// Null or empty input, or text that fails to parse, returns defaultValue.
		if (!TextUtils.isEmpty(data)) {
			try {
				i = Integer.parseInt(data);
			} catch (Exception e) {
			}
		}
		return i;
	}

	public static long parseLong(String data, long defaultValue) {
		long i = defaultValue;
		if (!TextUtils.isEmpty(data)) {
			try {
				i = Long.parseLong(data);
			} catch (Exception ex) {
			}
		}
		return i;
	}

	public static boolean parseBoolean(String data, boolean defaultValue) {
		boolean i = defaultValue;
		if (!TextUtils.isEmpty(data)) {
			try {
				// Boolean.parseBoolean does not throw; any text other than "true" in any case
				// gives false rather than the default.
				i = Boolean.parseBoolean(data);
			} catch (Exception ex) {
			}
		}
		return i;
	}

	public static float parseFloat(String data, float defaultValue) {
		float i = defaultValue;
		if (!TextUtils.isEmpty(data)) {
			try {
				i = Float.parseFloat(data);
			} catch (Exception ex) {
			}
		}
		return i;
	}

	public static double parseDouble(String data, double defaultValue) {
		double i = defaultValue;
		if (!TextUtils.isEmpty(data)) {
			try {
				i = Double.parseDouble(data);
			} catch (Exception ex) {
			}
		}
		return i;
	}

	public static long[] toPrimaryLongArray(List<Long> data) {
		// Null or empty input returns null, not an empty array. A null element throws when
		// unboxed.
		if (data == null || data.size() == 0)
			return null;

		long[] array = new long[data.size()];
		for (int i = 0; i < data.size(); i++) {
			array[i] = data.get(i);
		}
		return array;
	}

	public static Calendar parseCalendar(String timeString, String format, Calendar defaultDate) {

		// On any failure, including a null argument, the given defaultDate object itself is
		// returned.
		Calendar calendar = defaultDate;		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			Date date = formatter.parse(timeString);
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
		} catch (Exception ex) {
		} 
		
		return calendar;
	}

	public static List<Long> parseLongArray(String data, String delimiter) {
		List<Long> array = new ArrayList<Long>();
		if (!TextUtils.isEmpty(data)) {
			// The delimiter is a regular expression, so "." or "|" need escaping.
			String elements[] = data.split(delimiter);
			if (elements != null) {
				for (String el : elements) {
					// Long.MIN_VALUE marks an unparsable element, so that literal value is dropped
					// too. For example, "1, x,3" split on "," gives [1, 3].
					long l = parseLong(el.trim(), Long.MIN_VALUE);
					
					if (l != Long.MIN_VALUE) {
						array.add(l);
					}
				}
			}
		}
		return array;
	}

	public static void putArraySerializable(Bundle extras, String name, List<? extends Serializable> obj) {
		if (obj != null) 
			for (int i=0; i < obj.size(); i++) {
				Serializable val = obj.get(i);
				// Keys have the form "name[0]", "name[1]", and so on.
				extras.putSerializable(name + "[" + i + "]", val);
			}
	}
	
	public static List<Serializable> getArraySerializable(Bundle extras, String name) {
		List<Serializable> res = new ArrayList<Serializable>();
		if (extras != null) {
			int i = 0;
			while (true) {
				String key = name + "[" + i + "]";
				// Reading stops at the first missing index, so a gap drops every later element.
				if (extras.containsKey(key)) 
					res.add(extras.getSerializable(key));
				else
					break;
				i++;
			}
		}
		return res;
	}
	
	public static ArrayList<Object> toArrayList(Object[] data) {
		ArrayList<Object> list = null;
		if (data == null || data.length == 0) {
			list = new ArrayList<Object>();
		}
		else {
			list = new ArrayList<Object>();
			for (Object object : data) {
				list.add(object);
			}
		}
		return list;
	}
	
	public static ArrayList<Object> toArrayList(Object[] data, int size) {
		ArrayList<Object> list = null;
		if (data == null || data.length == 0) {
			list = new ArrayList<Object>();
		}
		else {
			list = new ArrayList<Object>();
			// Copies min(size, data.length) elements.
			for (int i=0; i < size; i++) {
				if (i < data.length)
					list.add(data[i]);
				else
					break;
			}
		}
		return list;
	}
	
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = null;
		try {
			result = tm.getDeviceId();
		} catch (SecurityException e) {
			// refused from API 29 on: the Android ID below stands in
		}
		// Falls back to ANDROID_ID when the telephony id is null or empty.
		if (TextUtils.isEmpty(result)) {
			result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		return result;
	}

	/**
	 * Returns the version of push notification service is running. This
	 * version number is obtained from running service meta data.
	 */
	static int getRunningServiceVersion(final Context context) {
		int version = -1;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(10000);
		for (ActivityManager.RunningServiceInfo runningService : services) {
			if (runningService.service.getClassName().equalsIgnoreCase(PushService.class.getCanonicalName())) {
				if (context.getPackageName().equalsIgnoreCase(runningService.service.getPackageName())) {
					// We found our service but it is running from same package - not useful from calling package perspective
					continue;
				}
				Intent serviceIntent = new Intent(PushService.class.getCanonicalName()).setPackage(runningService.service
						.getPackageName());
				if (!checkServiceIntentFilters(context, runningService.service, new Intent[] { serviceIntent })) {
					// Service does not resolve through our intent filter - skip it
					continue;
				}
				version = 1; // By default we suppose it is version 1
				try {
					ServiceInfo si = context.getPackageManager().getServiceInfo(runningService.service,
							PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
					Bundle metaData = si.metaData;
					if (metaData.containsKey("Version")) {
						version = metaData.getInt("Version");
					}
				}
				catch (Exception e) {
				}
				break;
			}
		}
		return version;
	}

	/**
	 * Returns the package name where service comes from.
	 */
	static String getRunningServicePackageName(final Context context) {
		String packageName = "";
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(10000);
		for (ActivityManager.RunningServiceInfo runningService : services) {
			if (runningService.service.getClassName().equalsIgnoreCase(PushService.class.getCanonicalName())) {
				if (context.getPackageName().equalsIgnoreCase(runningService.service.getPackageName())) {
					// We found our service but it is running from same package - not useful from calling package perspective
					continue;
				}
				Intent serviceIntent = new Intent(PushService.class.getCanonicalName()).setPackage(runningService.service
						.getPackageName());
				if (!checkServiceIntentFilters(context, runningService.service, new Intent[] { serviceIntent })) {
					// Service does not resolve through our intent filter - skip it
					continue;
				}
				packageName = runningService.service.getPackageName();
				break; // Finish so we remember first program package
			}
		}
		return packageName;
	}

	/**
	 * Every intent must resolve and contain the class; one failure returns false. An empty array
	 * returns true.
	 */
	static boolean checkServiceIntentFilters(final Context context, final ComponentName serviceName, final Intent[] serviceIntents) {
		for (Intent serviceIntent : serviceIntents) {
			// Check if this intent filter contains our service
			List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);
			if (!list.isEmpty()) {
				if (!checkResolveInfo(serviceName, list)) {
					return false;
				}
			}
			else {
				return false; // Our service not available with given Intent
			}
		}
		return true;
	}

	/**
	 * Checks if list of given ResolveInfo contains a service with the class name of the given component.
	 * 
	 * @param serviceName
	 *            Service class we are looking for (component with package name)
	 * @param info
	 *            List of resolve information
	 * @return true if a service with the same class name is found
	 */
	static boolean checkResolveInfo(final ComponentName serviceName, final List<ResolveInfo> info) {
		// Compares class names only; the package is already fixed by the intent.
		for (ResolveInfo resolveInfo : info) {
			if (resolveInfo.serviceInfo != null) {
				if (serviceName.getClassName().equals(resolveInfo.serviceInfo.name)) {
					return true;
				}
			}
		}
		return false;
	}
}
