package com.lannedor.market.model;

/**
 * The account's purchase of one item, as the older account service answers has-purchased.
 */
public class PurchasedItemModel extends BaseModel
{
	private static final long	serialVersionUID	= 1L;
	
	public long					itemId;
}
