/*
 * Serializable record of a priced credit option with English and Persian names and a code.
 */
package com.lannedor.market.model;

public class CreditModel extends BaseModel
{
	private static final long	serialVersionUID	= -7454792412794342592L;
	public int					price;
	public String				name;
	public String               persianName;
	public String				code;
	
	public String				displayName;
}
