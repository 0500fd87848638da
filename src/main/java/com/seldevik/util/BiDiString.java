package com.seldevik.util;

import java.text.Bidi;

/**
 * Text for platforms that cannot lay out right-to-left text themselves: codeBidi puts a string
 * into display order, codeNumbers writes its digits as Persian digits.
 */
public class BiDiString {

	/**
	 * True when the platform lays out right-to-left text itself; codeBidi then leaves strings
	 * as they are. MarketApplication sets it from AppUtil.RTL.
	 */
	public static boolean intact;

	/**
	 * @return the string in display (visual) order, or the string itself when intact.
	 */
	public static String codeBidi(String text) {
		if (intact || text == null || !Bidi.requiresBidi(text.toCharArray(), 0, text.length())) {
			return text;
		}
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
		int count = bidi.getRunCount();
		byte[] levels = new byte[count];
		Integer[] runs = new Integer[count];
		for (int i = 0; i < count; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			runs[i] = i;
		}
		Bidi.reorderVisually(levels, 0, runs, 0, count);
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < count; i++) {
			int run = runs[i];
			String part = text.substring(bidi.getRunStart(run), bidi.getRunLimit(run));
			if ((bidi.getRunLevel(run) & 1) != 0) {
				part = new StringBuilder(part).reverse().toString();
			}
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * @return the text with the digits 0-9 written as Persian digits.
	 */
	public static String codeNumbers(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= '0' && chars[i] <= '9') {
				chars[i] = (char) ('\u06F0' + (chars[i] - '0'));
			}
		}
		return new String(chars);
	}

	public static String codeNumbers(int number) {
		return codeNumbers(String.valueOf(number));
	}
}
