package com.seldevik.util;

import com.lannedor.market.util.date.DateTimeUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the user reads them: the solar (Jalali) calendar in Persian, the Gregorian one in
 * English.
 */
public class CalendarConversion {

	/**
	 * @return the date as YYYY/MM/dd, or "" for no date.
	 */
	public static String formatDate(Calendar date, Locale locale) {
		if (date == null) {
			return "";
		}
		if (locale.getLanguage().equalsIgnoreCase("en")) {
			return String.format(Locale.US, "%04d/%02d/%02d", date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
		}
		return DateTimeUtil.georgianToSolar(date).toString("YYYY/MM/dd");
	}
}
