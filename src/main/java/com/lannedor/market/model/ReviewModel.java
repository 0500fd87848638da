/*
 * One review of an item: its rating, text, vote counts, author, device details and an optional
 * child review. The vote is stored as two flags, like and dislike, which getLike and setLike
 * translate to and from a single three-way value.
 */
package com.lannedor.market.model;

import java.util.Calendar;

public class ReviewModel extends BaseModel
{
	private static final long	serialVersionUID	= -6059253518762029341L;
	
	public long					id;
	public int					rate;
	public int					like;
	public int					dislike;
	public int					useful;
	public String				text;
	public UserModel			user;
	public long					targetItem;
	public Calendar				sendDate;
	public String				deviceId;
	public String				deviceName;
	public String				deviceOS;
	public int					appVersionCode;
	public ReviewModel			child;
	
	public boolean				FLAG_APP_NOT_FOUND	= false;
	public boolean				FLAG_APP_RATED		= false;
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public void setTargetItem(long targetItem)
	{
		this.targetItem = targetItem;
	}
	
	public int getRate()
	{
		return rate;
	}
	
	public void setRate(int rate)
	{
		this.rate = rate;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public int getUseful()
	{
		return useful;
	}
	
	public void setUseful(int useful)
	{
		this.useful = useful;
	}
	
	/**
	 * The older screens' vote: 1 liked, 0 disliked, -1 neither; kept as the like and dislike flags.
	 */
	public int getLike()
	{
		// like is checked first, so if both flags are set to 1 through the public fields, the
		// result is 1.
		return like == 1 ? 1 : dislike == 1 ? 0 : -1;
	}
	
	public void setLike(int like)
	{
		// Any value other than 1 or 0 clears both flags: setLike(-1) leaves like 0 and dislike 0,
		// so getLike then returns -1.
		this.like = like == 1 ? 1 : 0;
		this.dislike = like == 0 ? 1 : 0;
	}
	
	public Calendar getSendDate()
	{
		return sendDate;
	}
	
	public void setSendDate(Calendar sendDate)
	{
		this.sendDate = sendDate;
	}
	
	public UserModel getOwner()
	{
		return user;
	}
	
	public void setOwner(UserModel user)
	{
		this.user = user;
	}
	
	public String getDeviceName()
	{
		return deviceName;
	}
	
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public void setDeviceOS(String deviceOS)
	{
		this.deviceOS = deviceOS;
	}
}
