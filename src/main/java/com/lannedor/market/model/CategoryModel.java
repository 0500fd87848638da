/*
 * A category with English and Persian titles and a display title chosen when it is built.
 */
package com.lannedor.market.model;

import android.text.TextUtils;

import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

public class CategoryModel extends BaseModel
{
	private static final long	serialVersionUID	= 551211677258250524L;
	
	public int					id;
	
	public String				titleEn;
	public String				titleFa;
	public String				displayTitle;
	
	public boolean				selected;
	
	public CategoryModel()
	{}
	
	/**
	 * displayTitle is fixed from the locale flag at construction: under right-to-left with a
	 * non-empty Persian title it is the reshaped Persian text, otherwise the English one.
	 */
	public CategoryModel(int id, String titleEn, String titleFa)
	{
		this.id = id;
		this.titleEn = titleEn;
		this.titleFa = titleFa;
		if (LocaleUtil.RightToLeft && (TextUtils.isEmpty(titleFa) == false))
		{
			this.displayTitle = StringUtil.reshape(titleFa);
		}
		else
		{
			this.displayTitle = titleEn;
		}
	}
	
	public String getDisplayName()
	{
		// Reads the flag on each call and returns the raw Persian title, even when that title is
		// empty.
		return LocaleUtil.RightToLeft ? titleFa : titleEn;
	}
}
