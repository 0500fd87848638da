/*
 * Display helpers for text: Persian reshaping through PersianText, a Latin-letter check, email and
 * mobile-number pattern checks, and formatting of prices, credits, percents, speeds, dates, gender
 * and card numbers. Several formatters read app resources through CandoApplication.Instance and
 * the language state in LocaleUtil, so both must be set up first.
 */
package com.lannedor.market.util;

import android.text.TextUtils;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.util.date.DateTimeUtil;
import com.lannedor.persiantext.PersianText;

import java.util.Calendar;
import java.util.Locale;

public class StringUtil
{
	public static String reshape(String txt)
	{
		return PersianText.Instance.getText(txt);
	}

	public static boolean isLatin(String text)
	{
		// True as soon as one ASCII letter is found; digits and letters of other scripts do not
		// count.
		boolean latin=false;
		for(int i=0,cnt=text.length();i<cnt;i++)
		{
			char c = text.charAt(i);

			if( (c>='A' && c<='Z') || (c>='a' && c<='z') )
			{
				latin=true;
				break;
			}
		}
		return latin;
	}

	/**
	 * @param strEmail
	 */
	public static boolean isValidEmailFormat(String strEmail)
	{
		if(TextUtils.isEmpty(strEmail))
			return false;

		return strEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*\\.[a-zA-Z]+");
	}
	
	public static boolean isValidMobileNumberFormat(String strMobile)
	{
		if(TextUtils.isEmpty(strMobile))
			return false;
		
		// Any string of 09 followed by one or more digits passes, whatever its length.
		return strMobile.matches("09[0-9]+");
	}


	public static String formatPrice(int price,boolean short_unit)
	{
		String ret="";
		// A zero price shows the free string instead of a number.
		if(price==0)
			ret = CandoApplication.Instance.getResources().getString(R.string.free);
		else
		{
			String unit = CandoApplication.Instance.getResources().getString(short_unit?R.string.rial_short:R.string.rial);
			// Locale.US forces comma grouping and Latin digits: 1500000 becomes 1,500,000 followed
			// by a space and the unit.
			ret = String.format(Locale.US, "%,d", price)+" "+unit;
		}

		return ret;
	}

	public static String formatPrice(int price)
	{
		return StringUtil.formatPrice(price, false);
	}

	public static String formatCredit(int credit,boolean short_unit)
	{
		String ret="";

		String unit = CandoApplication.Instance.getResources().getString(short_unit?R.string.rial_short:R.string.rial);
		ret = String.format(Locale.US, "%,d", credit)+" "+unit;

		return ret;
	}

	public static String formatCredit(int credit)
	{
		return StringUtil.formatCredit(credit, false);
	}

	public static String formatPercent(int percent)
	{
		// In right-to-left mode the sign comes first, so 25 gives %25.
		if(LocaleUtil.RightToLeft)
			return "%"+percent;
		else
			return percent+"%";
	}

	public static String formatDate(Long milis)
	{
		if(milis!=null)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(milis);

			return StringUtil.formatDate(c);
		}

		return "";
	}

	/**
	 * @return like '100 KB/s'
	 */
	public static String formatSpeed(double bytePerSec)
	{
		// Thresholds are decimal: 999 gives 999 B/s and 1500000 gives 1 MB/s.
		if(bytePerSec<(double)1000) // 1 KB
		{
			return (int)bytePerSec+" B/s";
		}
		else if(bytePerSec<(double)(1000*1000)) // 1 MB
		{
			// The cast applies before the division, so 1500.7 becomes 1500 and 1500/1000 truncates
			// to 1 KB/s.
			return (int)bytePerSec/1000+" KB/s";
		}
		else
		{
			return (int)bytePerSec/(1000*1000)+" MB/s";
		}
	}

	/**
	 * Convert Calendar to YYYY/MM/DD
	 * @param g
	 */
	public static String formatDate(Calendar g)
	{
		if(g == null)
            return "";
    	
    	String result;
        // Farsi converts to the solar calendar; otherwise the Gregorian date is used with MONTH+1,
        // because Calendar months start at 0.
        if(LocaleUtil.CurrentLanguage.equalsIgnoreCase(LocaleUtil.LANG_FARSI))
			result = DateTimeUtil.georgianToSolar(g).toString("YYYY/MM/dd");
		else
			result = String.format(Locale.US, "%04d/%02d/%02d",g.get(Calendar.YEAR),(g.get(Calendar.MONTH)+1),g.get(Calendar.DAY_OF_MONTH) );

        return result;
	}
	
	/*
	 * YYYY/MM/DD HH:MM
	 */
	public static String formatDateAndTime(Calendar g)
	{
		if(g == null)
            return "";
    	
    	String result;
        if(LocaleUtil.CurrentLanguage.equalsIgnoreCase(LocaleUtil.LANG_FARSI))
			result = DateTimeUtil.georgianToSolar(g).toString("YYYY/MM/dd HH:mm");
		else
			result = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d",g.get(Calendar.YEAR),(g.get(Calendar.MONTH)+1),g.get(Calendar.DAY_OF_MONTH),g.get(Calendar.HOUR_OF_DAY),g.get(Calendar.MINUTE) );

        return result;
	}
	
	public static String formatGender(Integer gender)
    {
		//gender==null unkown
		
		if(gender!=null)
		{
	     	// Codes other than 0 and 1, and null, give an empty string.
	     	if(gender==0) //mard
	     	{ return CandoApplication.Instance.getString(R.string.man);}
	     	else if(gender==1) //zan
	     	{ return CandoApplication.Instance.getString(R.string.woman);}
		}
		return "";
    }

	public static String formatCardNo(String cardno)
	{
		String result="";

		try
		{
			// Dashes and spaces are stripped and the digits are capped at 20. Separators are
			// inserted at the highest position first so earlier indices stay valid:
			// 1234567812345678 becomes 1234 - 5678 - 1234 - 5678.
			StringBuilder sb = new StringBuilder(cardno.replace("-","").replace(" ", "") );

			if(sb.length()>20)
				sb.delete(20, sb.length());

			if(sb.length()>=17)
				sb.insert(16, " - ");
			if(sb.length()>=13)
				sb.insert(12, " - ");
			if(sb.length()>=9)
				sb.insert(8, " - ");
			if(sb.length()>=5)
				sb.insert(4, " - ");

			// A null cardno throws before this line and the method returns an empty string.
			result = sb.toString();
		}catch(Exception e){e.printStackTrace();}

		return result;
	}
}
