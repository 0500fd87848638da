/*
 * Base type for the providers held by DataProviderManager, together with the per-request state
 * holders they fill and the listener they notify. The manager sets the string id and calls destroy
 * when a provider's delayed removal fires.
 */
package com.lannedor.market.provider;

import java.util.concurrent.Future;

public abstract class DataProvider {

    public static final int DATA_STATUS_NONE = 0;
    public static final int DATA_STATUS_PROVIDING = 1;
    public static final int DATA_STATUS_PROVIDED = 2;
    public static final int DATA_STATUS_STATIC = 3;

    public String id;

    public void destroy() {
    }

    public static class DataUnit {

        Future future;
        public int status;
        Object listenerLock = new Object();
        OnDataProvidedListener listener;
        public Object data;
        public int resultCode;

        /**
         * STATIC counts as ready alongside PROVIDED; these are the same two statuses
         * HomeDataProvider checks before notifying a listener at once.
         */
        public boolean isProvided() {
            return (status == DataProvider.DATA_STATUS_PROVIDED || status == DataProvider.DATA_STATUS_STATIC);
        }

    }

    public static class DataUnit2 {

        Future future;
        public int status;
        Object listenerLock = new Object();
        OnDataProvidedListener listener;
        public Object data1;
        /**
         * Same state as DataUnit, but with room for two results from one request.
         */
        public Object data2;
        public int resultCode;

        public boolean isProvided() {
            return (status == DataProvider.DATA_STATUS_PROVIDED || status == DataProvider.DATA_STATUS_STATIC);
        }

    }

    public interface OnDataProvidedListener {

        void onFinish(Object... objs);

    }

}
