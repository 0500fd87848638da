/*
 * Holds the app's current language code and right-to-left flag in static fields and pushes the
 * matching Locale into Android resources. init reads the stored code from SystemPrefs and applies
 * it at once. setLanguage only changes the in-memory code and flag, so updateLang must follow for
 * resources to switch. StringUtil's date and percent formatting read these fields, so init must
 * run before them.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.lannedor.market.util.pref.SystemPrefs;

import java.util.Locale;

public class LocaleUtil
{
	public static final String LANG_DEF="fa";
	public static final String LANG_FARSI="fa";
	public static final String LANG_ENGLISH="en";
	
	public static String  CurrentLanguage;
	public static boolean RightToLeft;
	
	/**
	 * Loads the stored language and applies it to the given context's resources.
	 * @param ctx
	 */
	public static void init(Context ctx)
	{
		//read language from preferences
		CurrentLanguage=SystemPrefs.getInstance().getLanguage();
		
		Locale locale = new Locale(CurrentLanguage);
		Locale.setDefault(locale);
	    Configuration configuration = new Configuration();
	    configuration.locale=locale;
	    ctx.getResources().updateConfiguration(configuration,ctx.getResources().getDisplayMetrics());
	    // The flag is true only for fa, compared without case, so any other code lays text out
	    // left to right.
	    RightToLeft = CurrentLanguage.equalsIgnoreCase(LANG_FARSI);
	}
	
	
	//reapplies the current language to the given context's resources
	public static void updateLang(Context ctx)
	{
		Locale locale = new Locale(CurrentLanguage);
		Locale.setDefault(locale);
	    Configuration configuration = new Configuration();
	    configuration.locale=locale;
	    ctx.getResources().updateConfiguration(configuration,ctx.getResources().getDisplayMetrics());
	}
	
	public static void setLanguage(String lang)
	{
		if(!TextUtils.isEmpty(lang))
		{
			// Any non-empty code becomes current, but only fa or en is stored, so a code such as
			// de lasts only until the next init.
			if( lang.equalsIgnoreCase(LANG_FARSI) || lang.equalsIgnoreCase(LANG_ENGLISH) )
			{
				SystemPrefs.getInstance().setLanguage(lang);
			}
			CurrentLanguage=lang;
			RightToLeft = CurrentLanguage.equalsIgnoreCase(LANG_FARSI);
		}
	}
	
	
	static public Locale getCurrentLocale()
	{
		return new Locale(CurrentLanguage);
	}
}
