package com.lannedor.admob;

/**
 * this class contains command names for ad requests.
 *
 */
class AdCommand {
	/**
	 * impression command
	 */
	public static final String IMPRESSION = "imprEx";
	/**
	 * click command
	 */
	public static final String CLICK = "clckEx";
}
