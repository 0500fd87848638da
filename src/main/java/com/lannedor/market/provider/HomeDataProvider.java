/*
 * Fetches two pieces of data through AppServiceProxy on its own executor: the home pack and one
 * package record. It also calls postInformation on the proxy until a success is recorded in
 * SystemPrefs. Each provide method registers a listener on its DataUnit, notifies at once if the
 * unit is already provided or static, and otherwise submits a task unless one is still pending.
 * Each load task sets its unit to PROVIDING when it starts, fills data in onExecute, then marks it
 * PROVIDED and notifies the currently registered listener. All tasks share one proxy, and destroy
 * shuts the executor down.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.HomePackModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.SystemPrefs;

public class HomeDataProvider extends DataProvider {

    /**
     * Null until the first task's onExecute creates it; after that every task reuses it.
     */
    AppServiceProxy proxy;
    RealtimeTaskExecutor taskExecutor;
    public DataUnit homePack;
    public DataUnit candoPack;

    public HomeDataProvider() {
        homePack = new DataUnit();
        candoPack = new DataUnit();
        taskExecutor = new RealtimeTaskExecutor("HomeDataProvider", 1, 4);
    }

    @Override
    public void destroy() {
        // DataProviderManager drops this provider from its map before calling destroy, so a
        // shut-down instance is not handed out again.
        taskExecutor.forceShutdown();
    }

    public void provideHomePack(OnDataProvidedListener listener) {
        provideHomePack(listener, false);
    }

    public void provideHomePack(OnDataProvidedListener listener, boolean forceReload) {
        synchronized (homePack.listenerLock) {
            homePack.listener = listener;
        }

        // A forced reload cancels the pending task and clears the state, so the check below
        // submits a fresh LoadAppsTask; a STATIC status is kept and is reported as ready instead.
        if (forceReload) {
            if (homePack.future != null) {
                homePack.future.cancel(true);
                homePack.future = null;
            }
            if (homePack.status != DataProvider.DATA_STATUS_STATIC) {
                homePack.status = DataProvider.DATA_STATUS_NONE;
            }
        }

        if (homePack.status == DataProvider.DATA_STATUS_PROVIDED
                || homePack.status == DataProvider.DATA_STATUS_STATIC) {
            listener.onFinish();
        } else if (homePack.future == null || homePack.future.isCancelled()) {
            homePack.future = taskExecutor.execute(new LoadAppsTask(this));
        }
    }

    /**
     * There is no forced reload here, so once the unit is PROVIDED this provider never fetches the
     * package record again.
     */
    public void provideCandoPack(OnDataProvidedListener listener) {
        synchronized (candoPack.listenerLock) {
            candoPack.listener = listener;
        }

        if (candoPack.status == DataProvider.DATA_STATUS_PROVIDED
                || candoPack.status == DataProvider.DATA_STATUS_STATIC) {
            listener.onFinish();
        } else if (candoPack.future == null || candoPack.future.isCancelled()) {
            candoPack.future = taskExecutor.execute(new LoadCandoPackageTask(this));
        }
    }

    public void postInformation() {
        // The pref is set to true only after a successful post, so each call tries again until one
        // succeeds; two calls made before the first task finishes both submit a task.
        if (!SystemPrefs.getInstance().isPostInfoDone()) {
            taskExecutor.execute(new PostInfoTask(this));
        }
    }

    static class LoadAppsTask extends Task {

        final HomeDataProvider provider;

        LoadAppsTask(HomeDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public void onStart() {
            provider.homePack.status = DataProvider.DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();

            // The Bundle carries the model under HomePackage and a status under ResultCode;
            // resultCode is stored whatever its value, and listeners can read it from
            // homePack.resultCode.
            Bundle data = provider.proxy.getHomePack(ViewUtil.isTabletLayout());
            provider.homePack.data = (HomePackModel) data.getSerializable("HomePackage");
            provider.homePack.resultCode = data.getInt("ResultCode");
        }

        @Override
        public void onFinish() {
            provider.homePack.status = DataProvider.DATA_STATUS_PROVIDED;
            synchronized (provider.homePack.listenerLock) {
                if (provider.homePack.listener != null) {
                    try {
                        provider.homePack.listener.onFinish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    static class LoadCandoPackageTask extends Task {

        final HomeDataProvider provider;

        LoadCandoPackageTask(final HomeDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public void onStart() {
            provider.candoPack.status = DataProvider.DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();

            Bundle data = provider.proxy.getPackageInfo(Long.MIN_VALUE, "com.lannedor.market");
            // Data is kept only for ResultCode 0; for any other code it keeps its previous value,
            // which is null on the first load.
            if (data.getInt("ResultCode") == 0) {
                provider.candoPack.data = (PackageModel) data.getSerializable("Package");
            }
        }

        @Override
        public void onFinish() {
            provider.candoPack.status = DataProvider.DATA_STATUS_PROVIDED;
            synchronized (provider.candoPack.listenerLock) {
                if (provider.candoPack.listener != null) {
                    try {
                        provider.candoPack.listener.onFinish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    static class PostInfoTask extends Task {

        final HomeDataProvider provider;

        /**
         * Result of the proxy call, which onFinish uses to decide what to write to the pref.
         */
        boolean success;

        PostInfoTask(HomeDataProvider provider) {
            this.provider = provider;
            success = false;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();

            success = provider.proxy.postInformation();
        }

        @Override
        public void onFinish() {
            // A failure writes false explicitly, so the next postInformation call submits another
            // attempt.
            if (success) {
                SystemPrefs.getInstance().setPostInfoDone(true);
            } else {
                SystemPrefs.getInstance().setPostInfoDone(false);
            }
        }

    }

}
