/*
 * Callback base with empty methods; subclasses override only the events they need to handle.
 */
package com.lannedor.image;

import android.graphics.Bitmap;

/**
 * Listener for image loading process
 */
public class ImageLoadingListener {
    public void onLoadingStarted() {
    }

    ;

    public void onLoadingFailed() {
    }

    ;

    public void onLoadingComplete(Bitmap loadedImage) {
    }

    ;

}
