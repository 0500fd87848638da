/*
 * Defines integer codes for payment methods, with helpers that check a code, parse one from a
 * name, pick a logo and test for the SHETAB group. INVALID (0) is what parse returns for unknown
 * input, and isValid rejects it.
 */
package com.lannedor.market.payment;

import android.text.TextUtils;

import com.lannedor.market.R;

public class PaymentMethod {

	public static final int INVALID = 0;
	public static final int SHETAB_SAMAN = 1;
	public static final int SHETAB_PASARGAD = 2;
	public static final int ASR = 3;
	public static final int BILLING = 4;
	public static final int MBANK_TEJARAT = 5;
	public static final int SHETAB_MELLAT = 6;
	public static final String MBANK_TEJARAT_ACTION = "com.lannedor.mbank.payment";

	/**
	 * True only for codes 1 to 6; 0, negative numbers and anything above 6 return false.
	 */
	public static boolean isValid(int method) {
		boolean result;
		switch (method) {
		case SHETAB_SAMAN:
		case SHETAB_PASARGAD:
		case ASR:
		case BILLING:
		case MBANK_TEJARAT:
		case SHETAB_MELLAT:
			result = true;
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Matches fixed names in any case; MBANK_TEJARAT is parsed from "TEJARAT_MOBILE_BANK", not
	 * from its own constant name. Null, empty or unknown text gives INVALID, so "saman" gives 0
	 * while "shetab_saman" gives 1.
	 */
	public static int parse(String method) {
		int result = INVALID;
		if (!TextUtils.isEmpty(method)) {
			if (method.equalsIgnoreCase("SHETAB_SAMAN")) {
				result = SHETAB_SAMAN;
			} else if (method.equalsIgnoreCase("SHETAB_PASARGAD")) {
				result = SHETAB_PASARGAD;
			} else if (method.equalsIgnoreCase("ASR")) {
				result = ASR;
			} else if (method.equalsIgnoreCase("BILLING")) {
				result = BILLING;
			} else if (method.equalsIgnoreCase("TEJARAT_MOBILE_BANK")) {
				result = MBANK_TEJARAT;
			} else if (method.equalsIgnoreCase("SHETAB_MELLAT")) {
				result = SHETAB_MELLAT;
			}
		}

		return result;
	}

	/**
	 * Only the three SHETAB methods have a logo; every other code returns 0, which is not a usable
	 * resource id.
	 */
	public static int getPaymentMethodLogo(int paymentMethod) {
		int resId = 0;

		if (paymentMethod == PaymentMethod.SHETAB_SAMAN) {
			resId = R.drawable.ic_method_saman;
		} else if (paymentMethod == PaymentMethod.SHETAB_PASARGAD) {
			resId = R.drawable.ic_method_pasargad;
		} else if (paymentMethod == PaymentMethod.SHETAB_MELLAT) {
			resId = R.drawable.ic_method_mellat;
		}

		return resId;
	}

	/**
	 * True for exactly the three methods that getPaymentMethodLogo has logos for.
	 */
	public static boolean isShetab(int paymentMethod) {
		boolean result = false;

		if (paymentMethod == PaymentMethod.SHETAB_SAMAN || paymentMethod == PaymentMethod.SHETAB_PASARGAD || paymentMethod == PaymentMethod.SHETAB_MELLAT) {
			result = true;
		}

		return result;
	}
}
