/*
 * Integer category ids with a lookup of each id's localized label from the app's string resources;
 * ROOT, INVALID and any unknown id give an empty string.
 */
package com.lannedor.market.model;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;

public class Category
{
	public static final int	ROOT	= -1;
	public static final int	INVALID	= -2;
	public static final int APP = 1;
	public static final int GAME = 2;
	
	public static String getDisplayName(int catId)
	{
		switch (catId)
		{
			case ROOT: return "";
			case APP: return CandoApplication.Instance.getString(R.string.application);
			case GAME: return CandoApplication.Instance.getString(R.string.game);
		}
		return "";
	}
}
