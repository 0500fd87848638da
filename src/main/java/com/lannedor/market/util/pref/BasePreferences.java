/*
 * Wraps one named SharedPreferences file behind typed getters and setters that subclasses reuse. A
 * subclass must call init with a context and file name before any other method, because every
 * getter and setter goes through sharedPrefs, which stays null until then. Each setter writes a
 * single key and commits it at once.
 */
package com.lannedor.market.util.pref;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public abstract class BasePreferences {
	protected SharedPreferences	sharedPrefs	= null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void init(Context context, String preferenceId) {
		// Multi-process mode exists only from Honeycomb on, so older devices fall back to a
		// private file.
		int mode;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mode = Context.MODE_MULTI_PROCESS;
		else mode = Context.MODE_PRIVATE;
		// The application context is used so the stored preferences object does not keep an
		// activity alive.
		sharedPrefs = context.getApplicationContext().getSharedPreferences(preferenceId, mode);
	}

	public void setString(String key, String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored when the setter returns; each setter
		// below follows the same pattern.
		editor.commit();
	}

	public void setInteger(String key, int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setLong(String key, long value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(key, value);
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

	public long getLong(String key, long defaultValue) {
		return sharedPrefs.getLong(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return sharedPrefs.getFloat(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return sharedPrefs.getBoolean(key, defaultValue);
	}
}
