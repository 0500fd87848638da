/*
 * Integer codes identifying mobile network operators, numbered from one.
 */
package com.lannedor.admob;

class Operator
{
	public final static int MCI = 1;
	public final static int IRANCELL = 2;
	public final static int TALIA = 3;
	public final static int RIGHTEL = 4;
}
