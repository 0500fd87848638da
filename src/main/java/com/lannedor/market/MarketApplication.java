/*
 * Application start-up for the market app. onCreate publishes the instance through INSTANCE and
 * get(), installs ACRA crash reporting with a custom sender, calls User.open and resolves locale
 * and text direction. It then copies build, telephony and display facts into Device's static
 * fields, logging each to stdout, and loads fonts. After that it forces the resolved locale onto
 * the JVM default and the resource configuration, and finally hands the context to AppUtil and
 * opens directories. onTerminate recycles the logo bitmaps of the user packages, and
 * MarketHomeActivity is reported as the home activity.
 */
package com.lannedor.market;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lannedor.market.local.Device;
import com.lannedor.market.support.MyCrashSender;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;
import com.seldevik.util.BiDiString;

import greendroid.app.GDApplication;

import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class MarketApplication extends GDApplication {

    public static MarketApplication INSTANCE;

    public static long APPID = 0;

    public MarketApplication() {
        super();
    }

    @Override
    public Class<?> getHomeActivityClass() {
        return MarketHomeActivity.class;
    }

    @Override
    public Intent getMainApplicationIntent() {
        return null;
    }

    final String TAG = "MarketApplication";

    /**
     * this is called before all user interface objects is instantiated in Main thread.
     */

    @Override
    public void onCreate() {
        // Set before super.onCreate so any code reached during the rest of start-up that calls
        // get() receives this instance rather than null.
        INSTANCE = this;

        super.onCreate();
        System.out.println("Initializing ACRA...");
        ACRA.init(this);

        MyCrashSender myCrashSender = new MyCrashSender();
        // The report sender is replaced only after ACRA.init has run, so crash reports are handed
        // to MyCrashSender.
        ErrorReporter.getInstance().setReportSender(myCrashSender);

        Log.i(TAG, "onCreate");

        User.open(MarketApplication.this);

        // Runs before AppUtil.appLocale and AppUtil.RTL are read further down.
        AppUtil.recognizeLocaleAndDirection();

        dumpData();

        AppUtil.loadFaces(getAssets());

        final Locale locale = AppUtil.appLocale;
        BiDiString.intact = AppUtil.RTL;
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context's resource configuration makes later string and layout lookups
        // resolve against the app locale instead of the system one; Locale.setDefault above covers
        // JVM-side formatting such as numbers and dates.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        AppUtil.context(MarketApplication.this);
        AppUtil.openDirectories();
    }

    private void dumpData() {

        Device.MODEL = Build.MODEL;
        System.out.println("phone MODEL " + Device.MODEL);

        Device.MANUFACTURER = Build.MANUFACTURER;
        System.out.println("phone MANUFACTURER " + Device.MANUFACTURER);

        Device.PRODUCT = Build.PRODUCT;
        System.out.println("phone PRODUCT " + Device.PRODUCT);

        Device.DEVICE_NAME = Build.DEVICE;
        System.out.println("phone DEVICE " + Device.DEVICE_NAME);

        Device.INCREMENTAL = Build.VERSION.INCREMENTAL;
        System.out.println("phone INCREMENTAL " + Device.INCREMENTAL);

        Device.RELEASE = Build.VERSION.RELEASE;
        System.out.println("phone RELEASE " + Device.RELEASE);

        Device.CODENAME = Build.VERSION.CODENAME;
        System.out.println("phone CODENAME " + Device.CODENAME);

        Device.SDK = Build.VERSION.SDK_INT;
        System.out.println("phone SDK " + Device.SDK);

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs READ_PHONE_STATE and can return null on devices without telephony;
        // from sdk 29 on it throws for every app that is not privileged.
        try {
            Device.DEVICE_ID = manager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        System.out.println("phone DEVICE_ID " + Device.DEVICE_ID);

        Device.PHONE_TYPE = manager.getPhoneType();
        System.out.println("phone PHONE_TYPE " + Device.PHONE_TYPE);

        Device.OPERATOR = manager.getNetworkOperatorName();
        System.out.println("phone OPERATOR " + Device.OPERATOR);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Device.DENSITY = metrics.density;
        System.out.println("phone DENSITY " + Device.DENSITY);
        Device.DENSITY_DPI = metrics.densityDpi;
        System.out.println("phone DENSITY_DPI " + Device.DENSITY_DPI);
        Device.WIDTH_PIXELS = metrics.widthPixels;
        System.out.println("phone WIDTH_PIXELS " + Device.WIDTH_PIXELS);
        Device.HEIGHT_PIXELS = metrics.heightPixels;
        System.out.println("phone HEIGHT_PIXELS " + Device.HEIGHT_PIXELS);

        Device.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        System.out.println("phone ANDROID_ID " + Device.ANDROID_ID);

        // The float product is cast to int, and Java clamps any float above Integer.MAX_VALUE to
        // 2147483647; max / 4 then prints the truncated quotient, 536870911 in that case.
        int max = (int) (Runtime.getRuntime().maxMemory() * 5.848603E35F);

        int maxPixels = max / 4;
        System.out.println("Max number of pixels: " + maxPixels);
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate");
        List<PackageModel> packageList = MarketUtil.getUserPackages();
        if (packageList != null) {
            // recycling bitmaps
            System.out.println("recycling logos");
            // Only non-null logos are recycled, and the references stay on the models, unlike
            // MarketHomeActivity.onBackPressed, which also clears them.
            for (PackageModel packageModel : packageList) {
                if (packageModel.getLogo() != null) {
                    packageModel.getLogo().recycle();
                }
            }
        }

        super.onTerminate();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MarketApplication get() {
        return INSTANCE;
    }

}
