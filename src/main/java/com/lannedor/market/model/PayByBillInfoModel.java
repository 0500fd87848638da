/*
 * Serializable holder for a username, password and telephone number.
 */
package com.lannedor.market.model;

public class PayByBillInfoModel extends BaseModel
{
	private static final long	serialVersionUID	= 6206449630855365818L;
	public String				username;
	public String				password;
	public String				tel;
}
