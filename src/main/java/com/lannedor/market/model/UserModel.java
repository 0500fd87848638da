/*
 * A user account with an identity and a friendship flag; equality and hashing use only the id.
 */
package com.lannedor.market.model;

public class UserModel extends BaseModel
{
	private static final long	serialVersionUID	= 755838240408588435L;
	
	public String				id;
	public String				nickname;
	public String				username;
	public String				password;
	public boolean				isFriend;
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		UserModel that = (UserModel) o;
		// Two users with null ids count as equal, as do users with the same id, whatever their
		// names or friend flags.
		if (id != null ? !id.equals(that.id) : that.id != null)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Matches equals: a null id hashes to 0, so all such users share one bucket.
		return id != null ? id.hashCode() : 0;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getNickname()
	{
		return nickname;
	}
	
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public boolean isFriend()
	{
		return isFriend;
	}
	
	public void setFriend(boolean isFriend)
	{
		this.isFriend = isFriend;
	}
}
