/*
 * Declares a single integer constant identifying a country by code.
 */
package com.lannedor.admob;

class Country
{
	public final static int IRAN = 33;
}
