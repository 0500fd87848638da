/*
 * Loads a single image by id that is not tied to an item version, caching it as a PNG in a
 * .transient directory under AppUtil's root directory. run checks the file IMG_ plus the id,
 * downloads through ResourceServiceProxy when that file is absent, writes the download back, and
 * calls the listener directly on the worker thread.
 */
package com.lannedor.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannedor.communication.ResourceServiceProxy;
import com.lannedor.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;

public class TransientImageLoaderTask implements Runnable {
    ImageLoadingListener listener;
    long imageId;

    public TransientImageLoaderTask(long imageId, ImageLoadingListener listener) {
        this.imageId = imageId;
        this.listener = listener;
    }

    public void run() {
        try {
            Bitmap bi = null;
            File cache = new File(AppUtil.getRootDirectory(), ".transient");
            if (!cache.exists()) {
                cache.mkdirs();
            }
            listener.onLoadingStarted();
            bi = loadFromSd(cache, imageId);
            if (bi == null) {
                bi = ResourceServiceProxy.newInstance().image(imageId);
                if (bi != null) {
                    bi = cacheToSd(bi, cache, imageId);
                }
            }

            // Called with null when neither cache nor download produced an image, or when
            // cacheToSd could not write the file.
            listener.onLoadingComplete(bi);
        } catch (Exception e) {
            // Unlike the other tasks, the exception is not logged before failure is reported.
            listener.onLoadingFailed();
        }
    }

    private Bitmap loadFromSd(File itemCache, long id) {
        File file = new File(itemCache, "IMG_" + id);
        Bitmap bitmap = null;
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Make a less accurate color image
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return bitmap;
    }

    /**
     * Returns the original bitmap unchanged after a successful write at PNG quality 100; any write
     * error turns it into null.
     */
    private Bitmap cacheToSd(Bitmap bitmap, File itemCache, Long id) {
        try {
            File file = new File(itemCache, "IMG_" + id);
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
            return bitmap;
        }
        return bitmap;
    }

}
