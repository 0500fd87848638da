/*
 * Loads a list of screenshot images by id for one item version, serving each from a JPEG file
 * cache or downloading it through ResourceServiceProxy. run walks ids in order and calls
 * onLoadingComplete once per image it obtains, directly on the worker thread. Files sit beside the
 * icon cache in namespace + "_" + versionCode, named SS_ plus the id.
 */
package com.lannedor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannedor.communication.ResourceServiceProxy;
import com.lannedor.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ScreenShotLoaderTask implements Runnable {
    ImageLoadingListener listener;
    Context context;
    long item_id;
    List<Long> ids;
    String namespace;
    int versionCode;

    public ScreenShotLoaderTask(Context context, long id, String namespace, ImageLoadingListener listener, int versionCode, List<Long> ids) {
        this.item_id = id;
        this.namespace = namespace;
        this.listener = listener;
        this.versionCode = versionCode;
        this.context = context;
        this.ids = ids;
    }

    public void run() {
        try {
            Bitmap bi;
            ResourceServiceProxy proxy = ResourceServiceProxy.newInstance();
            listener.onLoadingStarted();
            File cacheDirectory = AppUtil.getCacheDirectory();
            File itemCache = new File(cacheDirectory, namespace + "_" + versionCode);
            if (!itemCache.exists()) {
                itemCache.mkdirs();
            }

            // An exception for one id ends the loop: images already delivered stay delivered, and
            // onLoadingFailed follows.
            for (Long id : ids) {
                bi = loadFromSd(itemCache, id);
                if (bi == null) {
                    bi = proxy.image(id);
                    if (bi != null) {
                        bi = cacheToSd(bi, itemCache, id);
                    }
                }
                // A null image is not reported at all, so the listener cannot tell a skipped id
                // from one still pending.
                if (bi != null) {
                    listener.onLoadingComplete(bi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onLoadingFailed();
        }
    }


    /**
     * Writes the download as JPEG at quality 50, recycles it, requests a garbage collection and
     * decodes the file back as RGB_565, so the listener receives the smaller cached copy. Returns
     * null when writing or reading fails, and run then skips that id.
     */
    private Bitmap cacheToSd(Bitmap bitmap, File itemCache, Long id) {
        try {
            File file = new File(itemCache, "SS_" + id);
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
            System.gc();
            bitmap = loadFromSd(itemCache, id);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
            return bitmap;
        }
        return bitmap;
    }

    private Bitmap loadFromSd(File itemCache, long id) {
        File file = new File(itemCache, "SS_" + id);
        Bitmap bitmap = null;
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Make a less accurate color image
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return bitmap;
    }
}
