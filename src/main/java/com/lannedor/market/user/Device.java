/*
 * Fills public static fields with build, telephony and display facts once init() runs; until then
 * they hold Java defaults, except DEVICE_ID, which starts as an empty string. init reads the Build
 * constants first, then the TelephonyManager values, then the default display's metrics, from
 * which it derives the physical screen size in inches. One outer catch covers the whole sequence,
 * so an exception at any step leaves every later field unset.
 */
package com.lannedor.market.user;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lannedor.market.CandoApplication;

public class Device {

	public static String DEVICE_ID = "";
	public static String ANDROID_ID;
	public static String MODEL;
	public static float SCREEN_SIZE;
	public static float SCREEN_SIZE_X;
	public static float SCREEN_SIZE_Y;
	public static int DENSITY_DPI;
	public static float DENSITY;
	public static int WIDTH_PIXELS;
	public static int HEIGHT_PIXELS;
	public static int PHONE_TYPE;
	public static String OPERATOR;
	public static int SDK;
	public static String MANUFACTURER;
	public static String PRODUCT;
	public static String DEVICE_NAME;
	public static String INCREMENTAL;
	public static String RELEASE;
	public static String CODENAME;

	public static void init() {
		try {
			SDK = android.os.Build.VERSION.SDK_INT;
			MODEL = android.os.Build.MODEL;
			MANUFACTURER = android.os.Build.MANUFACTURER;
			PRODUCT = android.os.Build.PRODUCT;
			DEVICE_NAME = android.os.Build.DEVICE;
			INCREMENTAL = android.os.Build.VERSION.INCREMENTAL;
			RELEASE = android.os.Build.VERSION.RELEASE;
			CODENAME = android.os.Build.VERSION.CODENAME;
			
			TelephonyManager tm = (TelephonyManager) CandoApplication.Instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The SecurityException is caught here so that the Android ID fallback and the rest of
			// init still run.
			try {
				DEVICE_ID = tm.getDeviceId();
			} catch (SecurityException e) {
				// refused from API 29 on: the Android ID below stands in
			}
			// Fall back to the Android ID when no device ID is available
			if (TextUtils.isEmpty(DEVICE_ID))
				DEVICE_ID = Secure.getString(
						CandoApplication.Instance.getContentResolver(),
						Secure.ANDROID_ID);
			PHONE_TYPE = tm.getPhoneType();
			OPERATOR = tm.getNetworkOperatorName();
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) CandoApplication.Instance
					.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			disp.getMetrics(metrics);
			DENSITY = metrics.density;
			DENSITY_DPI = metrics.densityDpi;
			WIDTH_PIXELS = metrics.widthPixels;
			HEIGHT_PIXELS = metrics.heightPixels;
			ANDROID_ID = Secure.getString(CandoApplication.Instance.getContentResolver(), Secure.ANDROID_ID);
			// Pixels divided by pixels per inch gives inches on each axis, and the diagonal
			// follows by Pythagoras: 1080 px at 432 xdpi is 2.5 in and 1920 px at 432 ydpi is
			// about 4.44 in, so SCREEN_SIZE is sqrt(6.25 + 19.75), about 5.1.
			SCREEN_SIZE_X = metrics.widthPixels / metrics.xdpi;
			SCREEN_SIZE_Y = metrics.heightPixels / metrics.ydpi;
			SCREEN_SIZE = (float) Math.sqrt(Math.pow(SCREEN_SIZE_X, 2)
					+ Math.pow(SCREEN_SIZE_Y, 2));
		} catch (Exception e) {
			// Errors are only printed, so callers cannot tell a partly filled Device from a
			// complete one.
			e.printStackTrace();
		}
	}
}
