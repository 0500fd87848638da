/*
 * Holds app-wide static state: the context, the chosen locale with its text direction and gravity,
 * two typefaces and the storage directories. recognizeLocaleAndDirection reads the language
 * setting through User, so User.open must have run first. It sets appLocale, which loadFaces then
 * reads, so the locale must be recognized before the faces are loaded. openDirectories must run
 * before the directory getters, which return null until then, and context(Context) must run before
 * anything that calls context(). isRightToLeft and isWiFiConnected are standalone checks.
 */
package com.lannedor.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;

import java.io.File;
import java.util.Locale;

public class AppUtil {
    public static boolean killProcess = false;
    /**
     * Set by recognizeLocaleAndDirection. On API level 14 and above it is always true, and it is
     * worked out apart from the locale that ends up chosen.
     */
    public static boolean RTL = false;
    static File featuredDirectory, cacheDirectory, downloadDirectory, rootDirectory;
    static Typeface black, regular;
    static Context context;
    public static Locale appLocale;
    /**
     * Gravity.LEFT when appLocale's language is English, otherwise Gravity.RIGHT; set at the end
     * of recognizeLocaleAndDirection.
     */
    public static int appGravity;

    /**
     * Reads appLocale, so recognizeLocaleAndDirection must have run first. A language of "en" gets
     * one pair of font assets, and every other language gets the other pair.
     */
    public static void loadFaces(AssetManager asset) {
        if (appLocale.getLanguage().equalsIgnoreCase("en")) {
            black = Typeface.createFromAsset(asset, "Roboto-Black.ttf");
            regular = Typeface.createFromAsset(asset, "Roboto-Regular.ttf");
        } else {
            black = Typeface.createFromAsset(asset, "DroidNaskh-Bold.ttf");
            regular = Typeface.createFromAsset(asset, "DroidNaskh-Regular.ttf");
        }
    }

    public static Typeface blackFace() {
        return black;
    }

    public static Typeface regularFace() {
        return regular;
    }

    public static Context context() {
        return context;
    }

    public static void context(Context context) {
        AppUtil.context = context;
    }

    /**
     * Each folder is created only when missing: the root first, then its cache and download
     * subfolders. The fields are set whether or not mkdirs succeeds, since its result is not
     * checked.
     */
    public static void openDirectories() {
        File dir = Environment.getExternalStorageDirectory();
        rootDirectory = new File(dir, "/Android/data/com.lannedor.market/");
        if (!rootDirectory.exists())
            rootDirectory.mkdirs();

        cacheDirectory = new File(rootDirectory, "cache");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdirs();

        downloadDirectory = new File(rootDirectory, "download");
        if (!downloadDirectory.exists())
            downloadDirectory.mkdirs();
    }

    public static File getRootDirectory() {
        return rootDirectory;
    }

    public static File getCacheDirectory() {
        return cacheDirectory;
    }

    public static File getDownloadDirectory() {
        return downloadDirectory;
    }

    @SuppressWarnings("deprecation")
	public static void recognizeLocaleAndDirection() {
        // On old platforms, right-to-left is only assumed when a Persian locale is available
        if (Build.VERSION.SDK_INT <= 13) {
            Locale[] systems = Locale.getAvailableLocales();
            for (Locale l : systems) {
                if (l.getLanguage().equalsIgnoreCase("fa")) {
                    RTL = true;
                    break;
                }
            }
        } else
            RTL = true;

        // Pick the locale from the user's language setting
        String lan = User.language();
        
        // The four checks are independent, and a stored value matching none of them leaves
        // appLocale as it was. For example, "system" with an Arabic device default makes
        // isRightToLeft true, so appLocale becomes fa-IR and gravity becomes RIGHT.
        if (lan.equalsIgnoreCase("english"))
            appLocale = new Locale("en", "US");

        if (lan.equalsIgnoreCase("persian") && RTL)
            appLocale = new Locale("fa", "IR");

        if (lan.equalsIgnoreCase("persian") && !RTL)
            appLocale = new Locale("th");

        if (lan.equalsIgnoreCase("system")) {
            if (AppUtil.isRightToLeft(Locale.getDefault()))
                appLocale = new Locale("fa", "IR");
            else
                appLocale = new Locale("en", "US");
        }

        System.out.println("locale is :" + appLocale);
        System.out.println("orientation is :" + ((RTL) ? "Right to Left" : "Left to Right"));
        appGravity =appLocale.getLanguage().equalsIgnoreCase("en")?Gravity.LEFT:Gravity.RIGHT;
    }

    /**
     * Tests only the language part, so the region does not matter: both ar and ar-EG yield true.
     */
    public static boolean isRightToLeft(Locale locale) {
        final String lang = locale.getLanguage();
        if ("iw".equals(lang) || "ar".equals(lang) || "fa".equals(lang)
                || "ur".equals(lang))
            return true;
        else
            return false;
    }

    /**
     * Returns false when the connectivity service or the Wi-Fi network info is unavailable, not
     * only when Wi-Fi is disconnected.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (cm != null)
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (ni != null && ni.isConnected());
    }


}
