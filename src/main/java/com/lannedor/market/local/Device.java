/*
 * Static holder of device, build and screen details, plus a helper that picks the id used to
 * identify the device.
 */
package com.lannedor.market.local;

public class Device {

	public static String DEVICE_ID;
	public static String ANDROID_ID;
	public static int SDK;
	public static String RELEASE;
	public static String CODENAME;
	public static String INCREMENTAL;
	public static float DENSITY;
	public static int DENSITY_DPI;
	public static String MANUFACTURER;
	public static String PRODUCT;
	public static String MODEL;
	public static String DEVICE_NAME;
	public static int PHONE_TYPE;
	public static String OPERATOR;

	public static int WIDTH_PIXELS;
	public static int HEIGHT_PIXELS;

	/**
	 * Returns DEVICE_ID unless it is null or only whitespace; in that case it returns ANDROID_ID,
	 * which may itself be null.
	 */
	public static String uniqueId() {
		return (DEVICE_ID == null || DEVICE_ID.trim().equals("")) ? ANDROID_ID
				: DEVICE_ID;
	}

}
