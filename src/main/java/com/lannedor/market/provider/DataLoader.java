/*
 * Runs one caller-supplied load action in the background, tells a listener when it ends, and keeps
 * the result so later loads can answer at once. load records the listener and, on a forced reload,
 * discards the current result. It then either notifies at once or submits a RunLoadActionTask to
 * the shared executor of DataLoaderManager.Instance, so that manager's init must have run first.
 * The loader and its task share one DataUnit: the task sets its status to PROVIDING, stores the
 * loaded data, then marks it PROVIDED and calls whichever listener is registered at that moment.
 */
package com.lannedor.market.provider;

import com.lannedor.cando.common.task.Task;

import java.util.concurrent.Future;

public class DataLoader {

    public static final int DATA_STATUS_NONE = 0;
    public static final int DATA_STATUS_PROVIDING = 1;
    public static final int DATA_STATUS_PROVIDED = 2;
    public static final int DATA_STATUS_STATIC = 3;

    public int id;
    public DataUnit dataUnit;

    DataLoadAction dataLoadAction;

    public DataLoader(DataLoadAction action) {
        dataLoadAction = action;
        dataUnit = new DataUnit();
    }

    public void load(OnDataLoadedListener listener, boolean forceReload) {
        // Replacing the listener under the lock means a task that is already running reports to
        // the newest caller, because its onFinish reads the listener under the same lock.
        synchronized (dataUnit.listenerLock) {
            dataUnit.listener = listener;
        }

        if (forceReload) {
            if (dataUnit.future != null) {
                dataUnit.future.cancel(true);
                dataUnit.future = null;
            }
            // A STATIC status survives a forced reload and still counts as ready in the check
            // below.
            if (dataUnit.status != DATA_STATUS_STATIC) {
                dataUnit.status = DATA_STATUS_NONE;
            }
        }

        if (dataUnit.status == DATA_STATUS_PROVIDED || dataUnit.status == DATA_STATUS_STATIC) {
            // Runs on the caller's thread with no arguments; the result is read from
            // dataUnit.data.
            listener.onFinish();
        } else if (dataUnit.future == null || dataUnit.future.isCancelled()) {
            dataUnit.future = DataLoaderManager.Instance.taskExecutor.execute(
                    new RunLoadActionTask(dataUnit, dataLoadAction));
        }
    }

    public void destroy() {
    }

    public interface DataLoadAction {

        Object loadData();

    }

    public static class DataUnit {

        Future future;
        public int status;
        Object listenerLock = new Object();
        OnDataLoadedListener listener;
        public Object data;

    }

    public interface OnDataLoadedListener {

        void onFinish(Object... objs);

    }

    static class RunLoadActionTask extends Task {

        DataUnit dataUnit;
        DataLoadAction loadAction;

        public RunLoadActionTask(DataUnit unit, DataLoadAction action) {
            dataUnit = unit;
            loadAction = action;
        }

        @Override
        public void onStart() {
            dataUnit.status = DataLoader.DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            dataUnit.data = loadAction.loadData();
        }

        @Override
        public void onFinish() {
            dataUnit.status = DataLoader.DATA_STATUS_PROVIDED;
            synchronized (dataUnit.listenerLock) {
                if (dataUnit.listener != null) {
                    try {
                        dataUnit.listener.onFinish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

}
