/*
 * Defines bit-valued codes for ad entry and exit transitions, with zero meaning none.
 */
package com.lannedor.admob;

public class AdTransition
{
	public static final int None = 0x00;
	public static final int FadeIn = 0x01;
	public static final int DownIn = 0x02;

	public static final int FadeOut = 0x04;
	public static final int DownOut = 0x08;
}
