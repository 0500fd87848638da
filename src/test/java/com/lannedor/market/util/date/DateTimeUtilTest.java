/*
 * Checks Gregorian-to-solar conversion around the solar new year: 19 March 2024 is 1402/12/29, the
 * last day of the year, and 20 March 2024 at 09:05 is 1403/01/01 09:05. GregorianCalendar counts
 * months from 0, so 2 there means March, while the int overload takes 3 for March.
 */
package com.lannedor.market.util.date;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeUtilTest {

	@Test
	public void solarNewYearAndTime() {
		assertEquals("1402/12/29", DateTimeUtil.georgianToSolar(2024, 3, 19).toString());
		assertEquals("1403/01/01 09:05", DateTimeUtil.georgianToSolar(new GregorianCalendar(2024, 2, 20, 9, 5)).toString("YYYY/MM/dd HH:mm"));
		// 1 January 2014 converts to 1392/10/11.
		assertEquals("1392/10/11", DateTimeUtil.georgianToSolar(2014, 1, 1).toString());
	}
}
