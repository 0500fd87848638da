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
	/**
	 * A single nested ReviewModel, so reviews can form a chain; null when absent.
	 */
	public ReviewModel			child;
	
	/**
	 * Both flags start false and are only changed by callers.
	 */
	public boolean				FLAG_APP_NOT_FOUND	= false;
	public boolean				FLAG_APP_RATED		= false;
}
