/*
 * Stores user and app settings in the SystemPrefs file: language, theme, notification and gallery
 * switches, pay and post flags, and a few remembered values. Each accessor pairs a key constant
 * with a default that is returned when the key was never written. The what's-new flag keeps an app
 * version code rather than a boolean, so an upgrade resets it. Use the single instance after
 * calling init.
 */
package com.lannedor.market.util.pref;

import android.content.Context;

import com.lannedor.market.CandoApplication;

public class SystemPrefs extends BasePreferences {
	/**
	 * Created eagerly; it cannot read or write anything until init is called with a context.
	 */
	static SystemPrefs			instance						= new SystemPrefs();
	public static final String	PrefName						= "SystemPrefs";

	public static final String	PREF_CURRENT_THEME				= "CurrentTheme";
	public static final String	PREF_WHATS_NEW_SHOWN			= "versionWhatsNewShown";
	public static final String	PREF_SHOW_UPDATE_NOTIFICATIONS	= "ShowUpdateNotifications";
	public static final String	PREF_DONT_SHOW_PAY_STEP1		= "dont_show_pay_step1";
	public static final String	PREF_LAST_GPRS_TEL_NUMBER		= "LastGPRSTelNumber";
	public static final String	PREF_SHOW_OFFER_NOTIFICATIONS	= "ShowOfferNotifications";
	public static final String	PREF_SHAKE_ENABLE				= "ShakeEnable";
	public static final String	PREF_LAST_RATE_APP_TRIGGER_TIME	= "LastRateAppTriggerTime";
	public static final String	PREF_SHOW_GALLERY_ON_WIFI_ONLY	= "showGalleryOnWifiOnly";
	public static final String	PREF_USER_CREDIT				= "UserCredit";

	public static final String	PREF_LANGUAGE = "Language";
	
	public static final String	PREF_LAST_SIGNUP_USERNAME		= "LastSignupUsername";

	public static final String PREF_POST_INFO_DONE = "PostInfoDone";
	
	/**
	 * Theme values stored under PREF_CURRENT_THEME; getTheme falls back to THEME_MIXED when none
	 * is saved.
	 */
	public static final int		THEME_MIXED						= 0;
	public static final int		THEME_LIGHT						= 1;
	public static final int		THEME_DARK						= 2;
	public static final int		THEME_PINK						= 3;
	public static final int		THEME_DEFAULT					= THEME_MIXED;

	public static SystemPrefs getInstance() {
		return instance;
	}

	public void init(Context context) {
		super.init(context, PrefName);
	}

	public void setLanguage(String language) {
		setString(PREF_LANGUAGE, language);
	}

	public String getLanguage() {
		// Returns "fa" until setLanguage has been called.
		return getString(PREF_LANGUAGE, "fa");
	}

	public void setTheme(int theme) {
		setInteger(PREF_CURRENT_THEME, theme);
	}

	public int getTheme() {
		return getInteger(PREF_CURRENT_THEME, THEME_DEFAULT);
	}

	public boolean isDontShowPayStep1() {
		return getBoolean(PREF_DONT_SHOW_PAY_STEP1, false);
	}

	public void setDontShowPayStep1(boolean value) {
		setBoolean(PREF_DONT_SHOW_PAY_STEP1, value);
	}

	public void setLastSignupUsername(String username) {
		setString(PREF_LAST_SIGNUP_USERNAME, username);
	}

	public String getLastSignupUsername() {
		return getString(PREF_LAST_SIGNUP_USERNAME, "");
	}

	public boolean isPostInfoDone() {
		return getBoolean(PREF_POST_INFO_DONE, false);
	}

	public void setPostInfoDone(boolean value) {
		setBoolean(PREF_POST_INFO_DONE, value);
	}
	
	public boolean isWhatsNewShown() {
		// True once the stored code reaches the running VERSION_CODE: with 41 stored and
		// VERSION_CODE 42 this returns false, so the screen shows again after an upgrade; a
		// missing key reads as 0.
		return getInteger(PREF_WHATS_NEW_SHOWN, 0) >= CandoApplication.VERSION_CODE;
	}

	public void setWhatsNewShown(boolean value) {
		// Saving true records the current version code; false stores 0, which reads the same as a
		// missing key.
		setInteger(PREF_WHATS_NEW_SHOWN, value ? CandoApplication.VERSION_CODE : 0);
	}

	/**
	 * Reads the same key as isWhatsNewShown, so it returns the version code last marked as shown,
	 * or 0 if none was marked or setWhatsNewShown(false) was called.
	 */
	public int getLastVersionCode() {
		return getInteger(PREF_WHATS_NEW_SHOWN, 0);
	}

	public boolean isShowUpdateNotifications() {
		return getBoolean(PREF_SHOW_UPDATE_NOTIFICATIONS, true);
	}

	public void setShowUpdateNotifications(boolean isChecked) {
		setBoolean(PREF_SHOW_UPDATE_NOTIFICATIONS, isChecked);
	}

	public boolean isShowOfferNotifications() {
		return getBoolean(PREF_SHOW_OFFER_NOTIFICATIONS, true);
	}

	public void setShowOfferNotifications(boolean isChecked) {
		setBoolean(PREF_SHOW_OFFER_NOTIFICATIONS, isChecked);
	}

	public void setLastGPRSTelNumber(String telNumber) {
		setString(PREF_LAST_GPRS_TEL_NUMBER, telNumber);
	}

	public String getLastGPRSTelNumber() {
		return getString(PREF_LAST_GPRS_TEL_NUMBER, "");
	}

	public void setShakeEnable(boolean isChecked) {
		setBoolean(PREF_SHAKE_ENABLE, isChecked);
	}

	public boolean isShakeEnable() {
		return getBoolean(PREF_SHAKE_ENABLE, true);
	}

	public void setLastRateAppTriggerTime(long triggerTime) {
		setLong(PREF_LAST_RATE_APP_TRIGGER_TIME, triggerTime);
	}

	public long getLastRateAppTriggerTime() {
		// Returns -1 when no trigger time has been saved yet.
		return getLong(PREF_LAST_RATE_APP_TRIGGER_TIME, -1);
	}

	public void setShowGalleryOnWifiOnly(boolean isChecked) {
		setBoolean(PREF_SHOW_GALLERY_ON_WIFI_ONLY, isChecked);
	}

	public boolean getShowGalleryOnWifiOnly() {
		return getBoolean(PREF_SHOW_GALLERY_ON_WIFI_ONLY, true);
	}

	public void setUserCredit(int value) {
		setInteger(PREF_USER_CREDIT, value);
	}

	public int getUserCredit() {
		// Returns -1 when no credit has been stored, so callers can tell it apart from a stored 0.
		return getInteger(PREF_USER_CREDIT, -1);
	}

}
