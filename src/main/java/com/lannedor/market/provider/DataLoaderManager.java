/*
 * Keeps DataLoader instances alive by id across short gaps and destroys them only after a delay.
 * getLoader reuses a registered loader and cancels its pending destruction, or registers a new
 * one. destroyLoader posts a DestroyRunnable on the main looper, which removes and destroys the
 * loader unless getLoader claims it first. init must run before loaders are used, because it
 * creates both the handler and the executor that DataLoader submits to.
 */
package com.lannedor.market.provider;

import android.os.Handler;
import android.os.Looper;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;

import java.util.HashMap;

public class DataLoaderManager {

    public static DataLoaderManager Instance = new DataLoaderManager();

    HashMap loaders;
    HashMap destroyRunnables;
    RealtimeTaskExecutor taskExecutor;
    Handler handler;

    int availableId;

    public DataLoaderManager() {
        loaders = new HashMap();
        destroyRunnables = new HashMap();
        availableId = 1;
    }

    public void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (taskExecutor == null) {
            taskExecutor = new RealtimeTaskExecutor("DataLoader", 4, 4);
        }
    }

    public DataLoader getLoader(DataLoader.DataLoadAction action, int id) {
        DataLoader loader;
        if (loaders.containsKey(id)) {
            // Cancel the pending delayed destruction and reuse the existing loader
            Runnable runnable = (Runnable) destroyRunnables.remove(id);
            handler.removeCallbacks(runnable);

            loader = (DataLoader) loaders.get(id);
        } else {
            // A new loader gets the next counter value, not the passed id, and the action is
            // ignored when a loader is reused. For example, on a fresh manager getLoader(a, 0)
            // returns a loader with id 1, and callers must pass 1 later to get it back.
            loader = new DataLoader(action);
            loader.id = availableId++;
            loaders.put(loader.id, loader);
        }
        return loader;

    }

    public void destroyLoader(int id) {
        if (loaders.containsKey(id)) {
            DestroyRunnable task = new DestroyRunnable(this, id);
            // Cancel any earlier pending destruction so only the latest one stays posted
            handler.removeCallbacks((Runnable) destroyRunnables.put(id, task));
            // The handler is bound to the main looper, so the removal runs on the main thread.
            handler.postDelayed(task, DestroyRunnable.DESTROY_DURATION);
        }
    }

    static class DestroyRunnable implements Runnable {

        /**
         * Milliseconds for postDelayed, so destruction fires 30 seconds after the last
         * destroyLoader call for that id.
         */
        public static final int DESTROY_DURATION = 30 * 1000;

        final DataLoaderManager manager;
        int loaderId;

        public DestroyRunnable(final DataLoaderManager manager, int loaderId) {
            this.manager = manager;
            this.loaderId = loaderId;
        }

        @Override
        public void run() {
            if (manager.loaders.containsKey(loaderId)) {
                ((DataLoader) manager.loaders.remove(loaderId)).destroy();
            }
        }

    }

}
