/*
 * Loads one item's icon on a worker thread, preferring a file cache over a ResourceServiceProxy
 * download, and reports to an ImageLoadingListener. run signals start, tries loadFromSd, falls
 * back to iconOf, stores a fresh download with cacheToSd, then posts onLoadingComplete to the UI
 * thread of the Activity given as context.
 */
package com.lannedor.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannedor.communication.ResourceServiceProxy;
import com.lannedor.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;

public class IconLoaderTask implements Runnable {
    ImageLoadingListener listener;
    Context context;
    /**
     * Set on the worker thread and read by the posted UI Runnable; it stays null when neither
     * cache nor download yields an image, and that null is still delivered.
     */
    Bitmap bitmap = null;
    long item_id;
    String namespace;
    int versionCode;

    public IconLoaderTask(Context context, long id, String namespace, ImageLoadingListener listener, int versionCode) {
        this.item_id = id;
        this.namespace = namespace;
        this.listener = listener;
        this.versionCode = versionCode;
        this.context = context;
    }

    public void run() {
        try {
            listener.onLoadingStarted();
            File cacheDirectory = AppUtil.getCacheDirectory();
            // For namespace "pkg" and versionCode 12 the icon lives at <cache>/pkg_12/logo, a
            // directory ScreenShotLoaderTask also fills, so a new version code starts with no
            // cached icon.
            File itemCache = new File(cacheDirectory, namespace + "_" + versionCode);

            if (itemCache.exists()) {
                bitmap = loadFromSd(itemCache);
            }

            if (bitmap == null) {
                bitmap = ResourceServiceProxy.newInstance().iconOf(item_id);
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
            // Also reached when context is not an Activity; onLoadingFailed then runs on the
            // worker thread, not the UI thread.
            e.printStackTrace();
            listener.onLoadingFailed();
        }
    }

    private void cacheToSd(Bitmap bitmap, File itemCache) {
        if (!itemCache.exists()) {
            itemCache.mkdirs();
        }

        try {
            File file = new File(itemCache, "logo");
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadFromSd(File itemCache) {
        File file = new File(itemCache, "logo");
        Bitmap bitmap = null;
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Make a less accurate color image
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return bitmap;
    }
}
