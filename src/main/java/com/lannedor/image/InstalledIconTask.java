/*
 * Fetches the launcher icon of an app installed on the device, described by a PackageModel, and
 * hands it to an ImageLoadingListener. run tries a cached PNG first; otherwise it asks
 * PackageManager for the activity icon or, with no activity name, the application icon. It then
 * writes that bitmap to the cache and posts onLoadingComplete to the UI thread of the Activity
 * given as context. loadFromSd and cacheToSd derive the same file name from the model, so a stored
 * icon is found again by later runs.
 */
package com.lannedor.image;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;

public class InstalledIconTask implements Runnable {
    ImageLoadingListener listener;
    Context context;
    Bitmap bitmap = null;
    PackageModel model;

    public InstalledIconTask(PackageModel model, ImageLoadingListener listener, Context context) {
        this.model = model;
        this.listener = listener;
        this.context = context;
    }

    public void run() {
        try {
            listener.onLoadingStarted();
            File cacheDirectory = AppUtil.getCacheDirectory();
            // Keyed by version name rather than version code: namespace "pkg" with version name
            // "2.1" gives <cache>/pkg_2.1.
            File itemCache = new File(cacheDirectory, model.getNamespace() + "_" + model.getVersionName());

            if (itemCache.exists()) {
                bitmap = loadFromSd(itemCache);
            }

            if (bitmap == null) {
                PackageManager mgr = context.getPackageManager();
                Drawable icon = null;
                // A blank or whitespace-only activity name counts as absent, the same test both
                // cache methods use.
                if (model.getActivityName() != null && !model.getActivityName().trim().equals("")) {
                    icon = mgr.getActivityIcon(new ComponentName(model.getNamespace(), model.getActivityName()));
                } else {
                    icon = mgr.getApplicationIcon(model.getNamespace());
                }
                // Throws ClassCastException when the icon is not a BitmapDrawable, and the catch
                // then reports failure; a missing package or activity likewise fails through
                // NameNotFoundException.
                bitmap = ((BitmapDrawable) icon).getBitmap();
                if (bitmap != null) {
                    cacheToSd(bitmap, itemCache);
                }
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    listener.onLoadingComplete(bitmap);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onLoadingFailed();
        }
    }

    /**
     * Activity name "Main" yields file logo_Main, otherwise plain logo, so several activities of
     * one package can share the directory. The stream is closed in finally even when compress
     * throws.
     */
    private void cacheToSd(Bitmap bitmap, File itemCache) {
        File file = null;
        if (model.getActivityName() != null && !model.getActivityName().trim().equals("")) {
            file = new File(itemCache, "logo_" + model.getActivityName());
        } else {
            file = new File(itemCache, "logo");
        }

        if (!itemCache.exists()) {
            itemCache.mkdirs();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap loadFromSd(File itemCache) {
        File file = null;
        if (model.getActivityName() != null && !model.getActivityName().trim().equals("")) {
            file = new File(itemCache, "logo_" + model.getActivityName());
        } else {
            file = new File(itemCache, "logo");
        }
        Bitmap bitmap = null;
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }
}
