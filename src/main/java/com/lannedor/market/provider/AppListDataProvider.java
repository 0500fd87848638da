/*
 * Loads, caches and redelivers the app lists for a category. provideFilterItems records the
 * listener and answers at once when filterItems is already loaded. Otherwise it submits a
 * LoadFiltersTask, which marks the unit loading, fetches through a lazily created AppServiceProxy,
 * stores the lists and result code, and notifies the latest listener.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.AppListsModel;

public class AppListDataProvider extends DataProvider {

    static class LoadFiltersTask extends Task {
        final AppListDataProvider provider;
        int cat;

        public LoadFiltersTask(AppListDataProvider provider, int cat) {
            this.provider = provider;
            this.cat = cat;
        }

        @Override
        public void onStart() {
            provider.filterItems.status = DATA_STATUS_PROVIDING;

        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();
            // loadAppCount is fixed at construction and sent with every request, while cat comes
            // from the call that submitted this task.
            Bundle data = provider.proxy.getAppLists(cat, provider.loadAppCount);
            provider.filterItems.data = (AppListsModel) data.getSerializable("AppList");
            provider.filterItems.resultCode = data.getInt("ResultCode");
        }

        @Override
        public void onFinish() {
            provider.filterItems.status = DATA_STATUS_PROVIDED;
            synchronized (provider.filterItems.listenerLock) {
                if (provider.filterItems.listener != null)
                    try {
                        provider.filterItems.listener.onFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    AppServiceProxy proxy;

    RealtimeTaskExecutor taskExecutor;

    public DataUnit filterItems = new DataUnit();

    int loadAppCount;

    public AppListDataProvider(int loadAppCount) {
        this.loadAppCount = loadAppCount;
        taskExecutor = new RealtimeTaskExecutor("AppListDataProvider", 1, 4);
    }

    @Override
    public void destroy() {
        taskExecutor.forceShutdown();
    }

    public void provideFilterItems(int cat, OnDataProvidedListener listener) {
        provideFilterItems(cat, listener, false);
    }

    /**
     * cat only matters when a task is submitted: once filterItems is provided, a call with another
     * cat returns the cached lists unless force is true, which cancels any pending load and
     * refetches.
     */
    public void provideFilterItems(int cat, OnDataProvidedListener listener, boolean force) {
        synchronized (filterItems.listenerLock) {
            filterItems.listener = listener;
        }
        if (force) {
            if (filterItems.future != null) {
                filterItems.future.cancel(true);
                filterItems.future = null;
            }
            if (filterItems.status != DATA_STATUS_STATIC)
                filterItems.status = DATA_STATUS_NONE;
        }
        if (filterItems.status == DATA_STATUS_PROVIDED || filterItems.status == DATA_STATUS_STATIC) {
            listener.onFinish();
            return;
        }
        if (filterItems.future == null || filterItems.future.isCancelled()) {
            filterItems.future = taskExecutor.execute(new LoadFiltersTask(this, cat));
        }
    }
}
