package com.seldevik.util;

import android.graphics.Color;

import com.lannedor.util.AppUtil;

/**
 * Colour helpers: resource colours through the application context, and lighter or darker shades.
 */
public class ColorUtils {

	/** Shade step of brighter and darker. */
	private static final float FACTOR = 0.7f;

	/**
	 * Needs AppUtil.context, which MarketApplication sets at start-up.
	 */
	public static int getColor(int resId) {
		return AppUtil.context().getResources().getColor(resId);
	}

	/**
	 * Mixes the colour with white: factor 0 keeps it, factor 1 gives white.
	 */
	public static int lightenColor(int color, float factor) {
		int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
		int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
		int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	/**
	 * A brighter shade: each channel divided by 0.7, and black lifted to a dark grey first.
	 */
	public static int brighter(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int least = (int) (1.0 / (1.0 - FACTOR));
		if (red == 0 && green == 0 && blue == 0) {
			return Color.argb(Color.alpha(color), least, least, least);
		}
		if (red > 0 && red < least) red = least;
		if (green > 0 && green < least) green = least;
		if (blue > 0 && blue < least) blue = least;
		return Color.argb(Color.alpha(color),
				Math.min((int) (red / FACTOR), 255),
				Math.min((int) (green / FACTOR), 255),
				Math.min((int) (blue / FACTOR), 255));
	}

	/**
	 * A darker shade: each channel times 0.7.
	 */
	public static int darker(int color) {
		return Color.argb(Color.alpha(color),
				(int) (Color.red(color) * FACTOR),
				(int) (Color.green(color) * FACTOR),
				(int) (Color.blue(color) * FACTOR));
	}
}
