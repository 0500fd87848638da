/*
 * Holds three independent raw lists, banners, tiles and lists, each starting empty.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class HomePackModel extends BaseModel
{
	private static final long	serialVersionUID	= 6559250904980538758L;
	public List					banners				= new ArrayList();
	public List					tiles				= new ArrayList();
	public List					lists				= new ArrayList();
	
}
