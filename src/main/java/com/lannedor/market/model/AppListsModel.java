/*
 * Serializable holder pairing one category with a raw list of entries for that category.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class AppListsModel extends BaseModel
{
	private static final long	serialVersionUID	= 3968915515903770842L;
	public CategoryModel		category;
	public List					lists	= new ArrayList();
}
