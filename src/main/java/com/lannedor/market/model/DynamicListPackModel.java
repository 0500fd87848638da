/*
 * Groups several package lists under one heading link, with a flag set through isUserList.
 */
package com.lannedor.market.model;

import java.util.ArrayList;
import java.util.List;

public class DynamicListPackModel extends BaseModel
{
	private static final long	serialVersionUID	= 8129355119854765509L;
	
	public boolean				isUserList;
	public List					packLists			= new ArrayList();
	public LinkModel			info;
	
}
