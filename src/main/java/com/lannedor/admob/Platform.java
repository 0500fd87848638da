/*
 * Integer codes identifying client operating system platforms, numbered from one.
 */
package com.lannedor.admob;

class Platform
{
	public final static int ANDROID = 1;
	public final static int IOS = 2;
	public final static int WINDOWS = 3;
}
