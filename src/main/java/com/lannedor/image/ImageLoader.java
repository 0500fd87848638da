/*
 * Process-wide image loader that turns each request into a task object and runs it on a shared
 * pool of four worker threads. Callers get the instance from getInstance and pick a load method;
 * the task then drives the ImageLoadingListener itself, so results arrive through callbacks rather
 * than return values. Requests beyond four wait in the pool's queue in submission order.
 */
package com.lannedor.image;

import android.content.Context;

import com.lannedor.market.model.PackageModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Singleton for image loading
 *
 */
public class ImageLoader {

    private static final int THREADS = 4;//parallel downloading threads
    public static final int DEFAULT_THREAD_PRIORITY = 4;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed loader
     * to other threads.
     */
    private static volatile ImageLoader instance;
    ThreadFactory displayImageThreadFactory;
    private int threadPriority = DEFAULT_THREAD_PRIORITY;
    /**
     * Executor
     */
    private ExecutorService imageLoadingExecutor;

    public ImageLoader() {
        if (imageLoadingExecutor == null || imageLoadingExecutor.isShutdown()) {
            // Each pool thread reads threadPriority when it is created, giving 4, just below
            // Thread.NORM_PRIORITY of 5.
            displayImageThreadFactory = new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(threadPriority);
                    return t;
                }
            };

            // Threads are created lazily up to THREADS and then kept; tasks submitted while all
            // are busy wait in an unbounded queue.
            imageLoadingExecutor = Executors.newFixedThreadPool(THREADS, displayImageThreadFactory);
        }

    }

    /**
     * Returns singleton class instance
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }


    public void loadIcon(Context context, long id, String namespace, int versionCode, ImageLoadingListener listener) {
        IconLoaderTask task = new IconLoaderTask(context, id, namespace, listener, versionCode);
        // The returned Future is dropped, so a submitted task cannot be cancelled through this
        // loader.
        imageLoadingExecutor.submit(task);
    }

    /**
     * Load image, decode it to {@link android.graphics.Bitmap} and return Bitmap to {@link ImageLoadingListener}.
     */

    public void loadTransient(long imageId, ImageLoadingListener listener) {
        TransientImageLoaderTask task = new TransientImageLoaderTask(imageId, listener);
        imageLoadingExecutor.submit(task);
    }

    public void loadScreenShot(Context context, long id, String namespace, int versionCode, List<Long> ids, ImageLoadingListener listener) {
        ScreenShotLoaderTask task = new ScreenShotLoaderTask(context, id, namespace, listener, versionCode, ids);
        imageLoadingExecutor.submit(task);
    }

    public void loadInstalledIcon(Context context, PackageModel model, ImageLoadingListener listener) {
        InstalledIconTask task = new InstalledIconTask(model, listener, context);
        imageLoadingExecutor.submit(task);
    }
}
