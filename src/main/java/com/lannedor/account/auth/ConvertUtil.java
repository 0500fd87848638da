/*
 * Static helpers that turn strings into numbers, booleans and Calendars with a caller-supplied
 * fallback, convert a Long list to a long array, and store a Serializable list in a Bundle. The
 * parse methods overwrite their default parameter only when parsing succeeds and log the failing
 * input otherwise. parseLongArray relies on parseLong. putArraySerializable and
 * getArraySerializable share the key scheme key + "[" + i + "]" and work as a pair.
 */
package com.lannedor.account.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConvertUtil {

	static final String LOG_TAG = "NordwindAccount";

	/******************************************** String to basic types ***************************************************/

	public static int parseInt(String str, int defValue) {
		try {
			// Any failure, including null or "12a", returns defValue unchanged; for example,
			// parseInt("42", 0) gives 42 and parseInt("x", 0) gives 0.
			defValue = Integer.parseInt(str);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defValue;
	}

	public static long parseLong(String str, long defValue) {
		try {
			defValue = Long.parseLong(str);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defValue;
	}

	public static boolean parseBoolean(String str, boolean defValue) {
		try {
			// Boolean.parseBoolean never throws, so defValue is never used: "true" in any case
			// gives true, and anything else, including null, gives false.
			defValue = Boolean.parseBoolean(str);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defValue;
	}

	public static float parseFloat(String str, float defValue) {
		try {
			// A null str makes Float.parseFloat throw NullPointerException, which this catch also
			// handles.
			defValue = Float.parseFloat(str);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defValue;
	}

	public static double parseDouble(String str, double defValue) {
		try {
			defValue = Double.parseDouble(str);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defValue;
	}

	/************************************************ List to basic array types **************************************************/

	public static long[] toPrimaryLongArray(List<Long> lst) {
		long[] arr = null;
		// A null or empty list gives null rather than a zero-length array.
		if ((lst != null) && (lst.size() != 0)) {
			arr = new long[lst.size()];
			for (int i = 0; i < lst.size(); i++) {
				arr[i] = lst.get(i);
			}
		}
		return arr;
	}

	/****************************************** Function helper *****************************************************/

	public static Calendar parseCalendar(String str, String format, Calendar defaultValue) {
		try {
			// Uses the default locale and time zone. A pattern that is invalid, or input that does
			// not match it, returns defaultValue.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date d = sdf.parse(str);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(d.getTime());
			defaultValue = cal;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing \"" + str + "\"");
		}
		return defaultValue;
	}

	public static List<Long> parseLongArray(String str, String delimiter) {
		List<Long> list = new ArrayList<Long>();
		if (!TextUtils.isEmpty(str)) {
			// The delimiter is a regular expression, so characters such as "." or "|" must be
			// escaped.
			String[] s = str.split(delimiter);
			if (s != null) {
				for (int i = 0; i < s.length; i++) {
					// Long.MIN_VALUE marks a failed parse, so bad pieces are skipped: "1, x,3"
					// with "," gives [1, 3]. A literal Long.MIN_VALUE entry is dropped too.
					long d = ConvertUtil.parseLong(s[i].trim(), Long.MIN_VALUE);
					if (d != Long.MIN_VALUE) {
						list.add(d);
					}
				}
			}
		}
		return list;
	}

	public static void putArraySerializable(Bundle bundle, String key, List<Serializable> array) {
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				// A list stored under "ids" is written as "ids[0]", "ids[1]" and so on. Keys with
				// higher indexes already in the bundle are left in place.
				bundle.putSerializable(key + "[" + i + "]", array.get(i));
			}
		}
	}

	public static List<Serializable> getArraySerializable(Bundle bundle, String key) {
		List<Serializable> list = new ArrayList<Serializable>();
		if (bundle != null) {
			int i = 0;
			String k = key + "[" + i + "]";
			// Reading stops at the first missing index, so a gap in the sequence ends the list.
			while (bundle.containsKey(k)) {
				list.add(bundle.getSerializable(k));
				i++;
				k = key + "[" + i + "]";
			}
		}
		return list;
	}

}
