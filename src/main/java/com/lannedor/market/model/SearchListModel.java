/*
 * Holds one list of search results together with an integer result code stored alongside them.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class SearchListModel extends BaseModel
{
	private static final long	serialVersionUID	= -297807916142713018L;
	
	public List					list				= new ArrayList();
	public int					resultCode;

}
