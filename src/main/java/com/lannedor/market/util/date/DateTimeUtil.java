package com.lannedor.market.util.date;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dates of the solar (Jalali) calendar, converted from the Gregorian calendar.
 */
public class DateTimeUtil
{
	private static final int[]	GREGORIAN_DAYS_BEFORE_MONTH	= { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
	
	/**
	 * A date of the solar calendar with the time of day of the Gregorian date it came from.
	 * Months count from 1 (Farvardin).
	 */
	public static class SolarDate
	{
		public int	year;
		public int	month;
		public int	day;
		public int	hour;
		public int	minute;
		public int	second;
		
		/**
		 * Formats by a pattern in which a run of Y or y is the year, M the month, d the day, H the
		 * hour, m the minute and s the second, each zero-padded to the run's length; any other
		 * character is copied as it is. E.g. "YYYY/MM/dd HH:mm".
		 */
		public String toString(String pattern)
		{
			StringBuilder sb = new StringBuilder();
			int i = 0;
			while (i < pattern.length())
			{
				char c = pattern.charAt(i);
				int j = i;
				while (j < pattern.length() && pattern.charAt(j) == c)
					j++;
				int value;
				switch (c)
				{
					case 'Y':
					case 'y':
						value = year;
						break;
					case 'M':
						value = month;
						break;
					case 'd':
						value = day;
						break;
					case 'H':
						value = hour;
						break;
					case 'm':
						value = minute;
						break;
					case 's':
						value = second;
						break;
					default:
						sb.append(pattern, i, j);
						i = j;
						continue;
				}
				sb.append(String.format(Locale.US, "%0" + (j - i) + "d", value));
				i = j;
			}
			return sb.toString();
		}
		
		@Override
		public String toString()
		{
			return toString("YYYY/MM/dd");
		}
	}
	
	/**
	 * The solar date of the calendar's day (read in the calendar's own time zone).
	 */
	public static SolarDate georgianToSolar(Calendar g)
	{
		SolarDate result = georgianToSolar(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH));
		result.hour = g.get(Calendar.HOUR_OF_DAY);
		result.minute = g.get(Calendar.MINUTE);
		result.second = g.get(Calendar.SECOND);
		return result;
	}
	
	/**
	 * The solar date of a Gregorian year, month (1-12) and day.
	 */
	public static SolarDate georgianToSolar(int gy, int gm, int gd)
	{
		// Days since a fixed epoch, then counted off in 33-year cycles (12053 days), 4-year
		// groups (1461 days, the first year of each being the leap one) and years.
		int gy2 = (gm > 2) ? (gy + 1) : gy;
		long days = 355666L + (365L * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
		long jy = -1595 + (33 * (days / 12053));
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365)
		{
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		SolarDate result = new SolarDate();
		result.year = (int) jy;
		if (days < 186)
		{
			result.month = 1 + (int) (days / 31);
			result.day = 1 + (int) (days % 31);
		}
		else
		{
			result.month = 7 + (int) ((days - 186) / 30);
			result.day = 1 + (int) ((days - 186) % 30);
		}
		return result;
	}
}
