/*
 * Singleton wrapper around a SharedPreferences file named "Payamad". Its typed setters commit
 * synchronously, and its typed getters fall back to the caller's default. init must run before any
 * getter or setter, because sharedPrefs stays null until then.
 */
package com.lannedor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class PushPreferences {

	public static final String PREF_DEFAULT_SERVICE = "default_service";

	private static PushPreferences instance = new PushPreferences();

	public static PushPreferences getInstance() {
		return instance;
	}

	Context context;
	SharedPreferences sharedPrefs = null;

	public void init(Context context) {
		this.context = context;
		// MODE_MULTI_PROCESS is used from Honeycomb on, so that writes made by other processes are
		// seen when the file is reloaded; older releases get MODE_PRIVATE.
		sharedPrefs = context.getApplicationContext().getSharedPreferences("Payamad",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}

	public void setString(String key, String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		// Unlike apply, commit writes synchronously and blocks the caller until the file is
		// written.
		editor.commit();
	}

	public void setInteger(String key, int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setFloat(String key, float value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public String getString(String key, String defaultValue) {
		return sharedPrefs.getString(key, defaultValue);
	}

	public int getInteger(String key, int defaultValue) {
		return sharedPrefs.getInt(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return sharedPrefs.getFloat(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return sharedPrefs.getBoolean(key, defaultValue);
	}
}
