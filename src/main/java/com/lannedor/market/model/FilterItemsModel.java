/*
 * A titled group of packages with a link and a display name, with titles in English and Persian.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class FilterItemsModel extends BaseModel
{
	private static final long	serialVersionUID	= 2686088840612503577L;
	
	public String				titleEn;
	public String				titleFa;
	public List					packages			= new ArrayList();
	public String				href;
	public String				displayName;
}
