/*
 * Declares one string constant naming the banner ad size.
 */
package com.lannedor.admob;

public class AdSize
{
	public static final String BANNER = "BANNER";
}
