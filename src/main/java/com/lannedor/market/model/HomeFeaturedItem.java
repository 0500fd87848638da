package com.lannedor.market.model;

/**
 * One featured item of the older home screen: an application or game (type 1 or 2), or a link
 * (type 7) that opens its url.
 */
public class HomeFeaturedItem extends BaseModel
{
	private static final long	serialVersionUID	= 1L;
	
	public String				name;
	public float				rate;
	public int					type;
	public long					itemId;
	public long					image;
	public String				url;
	
	public String getName()
	{
		return name;
	}
	
	public float getRate()
	{
		return rate;
	}
	
	public int getType()
	{
		return type;
	}
	
	public long getItemId()
	{
		return itemId;
	}
	
	public long getImage()
	{
		return image;
	}
	
	public String getUrl()
	{
		return url;
	}
}
