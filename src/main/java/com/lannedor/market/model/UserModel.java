package com.lannedor.market.model;

public class UserModel extends BaseModel
{
	private static final long	serialVersionUID	= 755838240408588435L;
	
	public String				id;
	public String				nickname;
	public String				username;
	public String				password;
	public boolean				isFriend;
	
	/**
	 * Users are equal by id alone; hashCode uses the same id, with 0 for a null id.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		UserModel that = (UserModel) o;
		if (!id.equals(that.id))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}
}
