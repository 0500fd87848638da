/*
 * A list of packages with its heading link and a flag for showing prices.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class DynamicListModel extends BaseModel
{
	private static final long	serialVersionUID	= 4579949157351960570L;
	
	public List					packages			= new ArrayList();
	public LinkModel			info;
	
	public boolean              showPrice;
}
