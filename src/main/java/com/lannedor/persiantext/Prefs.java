/*
 * Persists the answers of the Persian rendering check as booleans in the private SharedPreferences
 * file PersianTextPref. Each setter writes one key and commits it, and each getter reads one key
 * with a default. PersianText reads these values to decide whether to reshape and reorder text.
 */
package com.lannedor.persiantext;

import android.content.Context;
import android.content.SharedPreferences;

class Prefs
{
    public static final String PREF_NAME = "PersianTextPref";
    public static final String PREF_PERSIAN_CHECKED = "PersianChecked";
    public static final String PREF_NORMAL_ORDERED = "NormalOrdered";
    public static final String PREF_NORMAL_CONNECTED = "NormalConnected";
    public static final String PREF_RESHAPE_ORDERED = "ReshapeOrdered";
    public static final String PREF_WORD_ORDERED = "WordOrdered";
    public static final String PREF_NUMBER_ORDERED = "NumberOrdered";

    public static Prefs Instance = new Prefs();
    Context mContext;
    /**
     * Stays null until init runs, so init must be called before any getter or setter, or they
     * throw NullPointerException.
     */
    SharedPreferences sharedPrefs = null;

    public void init(Context context) {
        mContext = context;
        sharedPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setPersianChecked(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_PERSIAN_CHECKED, value);
        // commit writes synchronously, so the value is stored before the setter returns; its
        // boolean success result is not checked.
        edit.commit();
    }

    public boolean isPersianChecked() {
        // Defaults to false, so a device with no stored answers reports unchecked, while the other
        // getters default to true, meaning normal ordering and joining until recorded otherwise.
        return sharedPrefs.getBoolean(PREF_PERSIAN_CHECKED, false);
    }

    public void setNormalOrdered(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_NORMAL_ORDERED, value);
        edit.commit();
    }

    public boolean isNormalOrdered() {
        return sharedPrefs.getBoolean(PREF_NORMAL_ORDERED, true);
    }

    public void setNormalConnected(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_NORMAL_CONNECTED, value);
        edit.commit();
    }

    public boolean isNormalConnected() {
        return sharedPrefs.getBoolean(PREF_NORMAL_CONNECTED, true);
    }

    public void setReshapeOrdered(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_RESHAPE_ORDERED, value);
        edit.commit();
    }

    public boolean isReshapeOrdered() {
        return sharedPrefs.getBoolean(PREF_RESHAPE_ORDERED, true);
    }


    public void setWordOrdered(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_WORD_ORDERED, value);
        edit.commit();
    }

    public boolean isWordOrdered() {
        return sharedPrefs.getBoolean(PREF_WORD_ORDERED, true);
    }

    public void setNumberOrdered(boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(PREF_NUMBER_ORDERED, value);
        edit.commit();
    }

    public boolean isNumberOrdered() {
        return sharedPrefs.getBoolean(PREF_NUMBER_ORDERED, true);
    }
}
