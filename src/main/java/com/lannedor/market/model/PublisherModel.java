/*
 * Describes a publisher's profile and contact details as public fields, with getters for some of
 * them; username and publisherName have no getter.
 */
package com.lannedor.market.model;

public class PublisherModel extends BaseModel
{
	private static final long	serialVersionUID	= -6736651597680114589L;
	public String				id;
	public String				publisherName;
	public String				username;
	public String				nickname;
	public String				website;
	public String				phone;
	public String				email;
	public String				about;
	
	
	public String getId()
	{
		return id;
	}
	
	public String getNickname()
	{
		return nickname;
	}
	
	public String getWebsite()
	{
		return website;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getAbout()
	{
		return about;
	}
}
