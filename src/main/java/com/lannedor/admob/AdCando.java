package com.lannedor.admob;

/**
 * LOG_TAG is the log tag used by the ad classes, for example AdAction.
 */
public class AdCando {
	public static final String LOG_TAG = "AdCando";
	/**
	 * version of AdCando lib
	 */
	public static final String VERSION = "2";
}
