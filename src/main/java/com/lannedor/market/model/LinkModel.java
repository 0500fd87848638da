/*
 * A link target with bilingual titles, an image reference and a display name.
 */
package com.lannedor.market.model;

public class LinkModel extends BaseModel
{
	private static final long	serialVersionUID	= -1027433322011741641L;
	
	public String				titleFa;
	public String				titleEn;
	public String				image;
	public String				href;
	public String				displayName;
}
