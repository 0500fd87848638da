/*
 * Integer codes for fling gesture directions, with zero meaning no fling.
 */
package com.lannedor.admob;

class FlingType
{
	public final static int None = 0;
	public final static int Up = 1;
	public final static int Down = 2;
	public final static int Left = 3;
	public final static int Right = 4;
}
