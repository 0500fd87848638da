/*
 * Static helpers that parse strings into numbers, booleans, dates and lists of longs, and return a
 * caller-given default instead of throwing. The rest convert between lists and arrays.
 * putArraySerializable and getArraySerializable form a round trip through a Bundle using the keys
 * key[0], key[1] and so on.
 */
package com.lannedor.market.util;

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
	static final String LOG_TAG = "Cando2";
	
	/**
	 * Null, empty or unparsable input returns default_value; for example parseInt("12x", 0) gives
	 * 0.
	 */
	public static int parseInt(String s, int default_value)
	{
		int value = default_value;
		try
		{
			if (!TextUtils.isEmpty(s)) value = Integer.parseInt(s);
		}
		catch(Exception e) { }
		
		return value;
	}

	public static long parseLong(String s, long default_value)
	{
		long value = default_value;
		try
		{
			if (!TextUtils.isEmpty(s)) value = Long.parseLong(s);
		}
		catch(Exception e) { }
		
		return value;
	}

	/**
	 * Boolean.parseBoolean never throws, so any non-empty text other than "true" (in any case)
	 * gives false.
	 */
	public static boolean parseBoolean(String s, boolean default_value)
	{
		boolean value = default_value;
		try
		{
			if (!TextUtils.isEmpty(s)) value = Boolean.parseBoolean(s);
		}
		catch(Exception e) { }
		
		return value;
	}
	
	public static float parseFloat(String s, float default_value)
	{
		float value = default_value;
		try
		{
			if (!TextUtils.isEmpty(s)) value = Float.parseFloat(s);
		}
		catch(Exception e) { }
		
		return value;
	}

	public static double parseDouble(String s, double default_value)
	{
		double value = default_value;
		try
		{
			if (!TextUtils.isEmpty(s)) value = Double.parseDouble(s);
		}
		catch(Exception e) { }
		
		return value;
	}
	
    /**
     * Returns null, not an empty array, for a null or empty list; every element must be a Long.
     */
    public static long[] toPrimaryLongArray(List ids) 
    {   
		long[] longids = null;
		if (ids != null && ids.size() != 0) {
			longids = new long[ids.size()];
	    	for (int i=0;i<ids.size();i++) longids[i] = (Long)ids.get(i); 
		} 
		
    	return longids;
    }
	
	/**
	 * A null or unparsable s is logged and yields default_value.
	 */
	public static Calendar parseCalendar(String s, String format, Calendar default_value)
	{
		Calendar value = default_value;
		try
		{
			Date date = (new SimpleDateFormat(format)).parse(s);
			value = Calendar.getInstance();
			value.setTimeInMillis(date.getTime());
		}
		catch(Exception e) { 
			Log.e(LOG_TAG, "Error parsing \""+s+"\"");
		}
		
		return value;
	}
	
	public static List parseLongArray(String s, String delimiter)
	{
		List list = new ArrayList();
		
		if (!TextUtils.isEmpty(s)) {
			// delimiter is a regular expression, and trimmed pieces that fail to parse are
			// dropped, so "1, x,3" split on "," gives [1, 3].
			String[] stringarray = s.split(delimiter);
			if (stringarray != null) {
				for (String item : stringarray) {
					// Long.MIN_VALUE marks a failed parse, so an item equal to that exact number
					// is dropped too.
					long v = parseLong(item.trim(), Long.MIN_VALUE);
					if (v != Long.MIN_VALUE) {
						list.add(v);
					}
				}
			}
		}
		
		return list;
	}

	public static void putArraySerializable(Bundle bundle, String key, List list) 
	{
		if (list != null) {
			for (int i=0;i<list.size();i++) {
				bundle.putSerializable(key+"["+i+"]", (Serializable)list.get(i));
			}
		}
	}
	
	public static List getArraySerializable(Bundle bundle, String key) 
	{
		List list = new ArrayList();
		if (bundle != null) {
			// Reading stops at the first missing index, so an empty or absent list reads back as
			// an empty list.
			for (int i=0;;i++) {
				String key1 = key+"["+i+"]";
				if (bundle.containsKey(key1)) {
					list.add(bundle.getSerializable(key1));								
				} else {
					break;
				}
			}
		}
		return list;
	}
	
    static public ArrayList toArrayList(Object[] array)
    {
		ArrayList arrayList = null;
		if (array != null && array.length != 0) {
			arrayList = new ArrayList();
		    for (Object elem : array) {
		    	arrayList.add(elem);
		    }
		} else arrayList = new ArrayList();

		return arrayList;
    }

    /**
     * Both overloads return an empty list, never null, for a null or empty array; this one copies
     * at most limit elements.
     */
    static public ArrayList toArrayList(Object[] array, int limit)
    {
		ArrayList arrayList = null;
		if (array != null && array.length != 0) {
			arrayList = new ArrayList();
		    for (int i=0;i<limit && i<array.length;i++) {
		    	arrayList.add(array[i]);
		    }
		} else arrayList = new ArrayList();

		return arrayList;
    }
}
