/*
 * Keeps the account screens' settings in the preferences file named PrefName, through
 * BasePreferences' typed getters and setters on the one shared Instance.
 */
package com.lannedor.account.util;

import android.content.Context;

import com.lannedor.market.util.pref.BasePreferences;

/**
 * Preferences of the account screens. init must run (AsrUser.init does) before any getter or
 * setter.
 */
public class AccountPrefs extends BasePreferences {
	public static AccountPrefs			Instance						= new AccountPrefs();
	public static final String	PrefName						= "AccountPrefs";

	public static final String	PREF_LAST_SIGNUP_USERNAME		= "LastSignupUsername";
	public static final String	PREF_GPRS_TEL_NUMBER			= "GPRSTelNumber";
	public static final String	PREF_SMS_GATEWAY				= "SMSGateway";
	public static final String	PREF_LAST_PREF_UPDATE_TIME		= "LastPrefUpdateTime";

	public void init(Context context) {
		super.init(context, PrefName);
	}

	public void setLastSignupUsername(String username) {
		setString(PREF_LAST_SIGNUP_USERNAME, username);
	}

	/**
	 * An unset name reads as the default empty string passed here.
	 */
	public String getLastSignupUsername() {
		return getString(PREF_LAST_SIGNUP_USERNAME, "");
	}

	/**
	 * Reads as the empty string when nothing is stored under PREF_GPRS_TEL_NUMBER.
	 */
	public String getGPRSTelNumber() {
		return getString(PREF_GPRS_TEL_NUMBER, "");
	}

	/**
	 * The number that verification codes are sent to by SMS.
	 */
	public String getSMSGateway() {
		return getString(PREF_SMS_GATEWAY, "");
	}

	public void setSMSGateway(String number) {
		setString(PREF_SMS_GATEWAY, number);
	}

	/**
	 * Stored as a long under PREF_LAST_PREF_UPDATE_TIME; the unit is whatever the caller passes.
	 */
	public void setLastPrefUpdateTime(long time) {
		setLong(PREF_LAST_PREF_UPDATE_TIME, time);
	}
}
