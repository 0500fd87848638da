package com.lannedor.market.download.update;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.market.service.receiver.PackageChangeReceiver$OnPackageChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide holder of the latest update snapshot. Its tasks run on a lazily created executor
 * and report to the registered listeners.
 */
public class UpdateManager {

    public static UpdateManager Instance = new UpdateManager();

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
     */
    private final static long PERIOD_1WEEK = 604800000;
    /**
     * Serializes reads and writes of the cache file between the find and load tasks.
     */
    Object fileLock = new Object();
    UpdateInfo currentUpdateInfo;
    RealtimeTaskExecutor taskExecutor;
    UpdateManager$FindUpdatesTask getUpdatesTask;
    UpdateManager$LoadUpdateInfoTask loadUpdateInfoTask;
    List<UpdateManager$OnUpdateRefreshedListener> updateRefreshListeners = new ArrayList<UpdateManager$OnUpdateRefreshedListener>();

    /**
     * Once a package is replaced on the device, it is dropped from the cached updates, matching
     * its name without regard to case. Only the first match is removed, and the file is rewritten
     * only when something was removed.
     */
    PackageChangeReceiver$OnPackageChangedListener onPackageChanged = new PackageChangeReceiver$OnPackageChangedListener() {

        @Override
        public void onPackageReplaced(String packageName) {
            boolean updateCache = false;
            if (currentUpdateInfo != null) {
                for (int i = 0; i < currentUpdateInfo.updates.size(); i++) {
                    PackageModel p = currentUpdateInfo.updates.get(i);
                    if (!TextUtils.isEmpty(p.namespace) && p.namespace.equalsIgnoreCase(packageName)) {
                        currentUpdateInfo.updates.remove(i);
                        updateCache = true;
                        break;
                    } // if
                } // for
                if (updateCache)
                    currentUpdateInfo.saveToFile(getCacheFilePath());
            } // if currentUpdateInfo
        }

    };

    public UpdateManager() {
        PackageChangeReceiver.registerListener(onPackageChanged);
    }

    public void forceUpdate() {
        forceUpdate(false);
    }

    /**
     * The alarm is reset first, even when a check is already running. In that case nothing else
     * happens, and this call's showNotification is ignored.
     */
    public void forceUpdate(boolean showNotification) {
        // in any case schedule next update, it may be updated again
        UpdateBroadcastReceiver.scheduleNext(CandoApplication.Instance);
        if (taskExecutor == null)
            taskExecutor = new RealtimeTaskExecutor("UpdateManager", 1, 3);
        if (getUpdatesTask == null) {
            getUpdatesTask = new UpdateManager$FindUpdatesTask(this, showNotification);
            taskExecutor.execute(getUpdatesTask);
        }
    }

    public void loadUpdateCache() {
        if (taskExecutor == null)
            taskExecutor = new RealtimeTaskExecutor("UpdateManager", 1, 3);
        // At most one cache load runs at a time. The task clears this field in its onFinish.
        if (loadUpdateInfoTask == null) {
            loadUpdateInfoTask = new UpdateManager$LoadUpdateInfoTask(this);
            taskExecutor.execute(loadUpdateInfoTask);
        }
    }

    /**
     * Pairs each cached update with the installed package of the same PackageModel hashCode,
     * giving (installed, available). Packages with no applicationInfo or versionName are skipped.
     * Returns null when no installed package could be read.
     */
    public List<UpdateManager$UpdatePackageModel> getUpdates() {
        PackageManager packageManager = CandoApplication.Instance.getPackageManager();
        HashMap<Integer, PackageModel> currentPkgs = new HashMap<Integer, PackageModel>();
        List<PackageInfo> installedApps = packageManager.getInstalledPackages(0);

        if (installedApps != null) {
            // get a list of installed apps.
            for (PackageInfo p : installedApps) {
                if (p.applicationInfo == null || p.versionName == null)
                    continue;

                PackageModel app = new PackageModel();
                app.versionCode = p.versionCode; // int
                app.versionName = p.versionName; // string
                app.namespace = p.packageName;
                app.system = ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                // Keyed by hashCode, so matching depends on what PackageModel.hashCode covers.
                // When two packages share a hash, only the last one is kept.
                currentPkgs.put(app.hashCode(), app);
            }

        } // if installedApps

        if (currentPkgs.size() > 0) {

            // check if there are available updates for installed apps
            // updates are obtained from cache
            List<PackageModel> allUpdates = getCachedUpdates();
            if (allUpdates != null) {
                List<UpdateManager$UpdatePackageModel> updates = new ArrayList<UpdateManager$UpdatePackageModel>();
                // find my installed package info from all updates
                for (PackageModel update : allUpdates) {
                    if (currentPkgs.containsKey(update.hashCode())) {
                        updates.add(new UpdateManager$UpdatePackageModel(currentPkgs.get(update.hashCode()), update));
                    }
                }
                return updates;
            }

        } // if

        return null;
    }

    /**
     * Returns the snapshot's own list, not a copy. Gives an empty list when nothing is loaded.
     */
    public List<PackageModel> getCachedUpdates() {
        if (currentUpdateInfo != null) {
            return currentUpdateInfo.updates;
        }
        return new ArrayList<PackageModel>();
    }

    public long getLastUpdateTime() {
        if (currentUpdateInfo != null) {
            return currentUpdateInfo.updateTime;
        }
        return 0;
    }

    /**
     * True only when a snapshot is loaded and the server reported a higher version code than this
     * build.
     */
    public boolean hasCandoNewVersion() {
        return currentUpdateInfo != null && CandoApplication.VERSION_CODE < currentUpdateInfo.finalCandoVersion;
    }

    String getCacheFilePath() {
        return new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/updates")
                .getAbsolutePath();
    }

    /**
     * Duplicates are ignored. Listeners are called from the tasks' onFinish.
     */
    public void addUpdateRefreshListener(UpdateManager$OnUpdateRefreshedListener listener) {
        if (!updateRefreshListeners.contains(listener))
            updateRefreshListeners.add(listener);
    }

    public void removeUpdateRefreshListener(UpdateManager$OnUpdateRefreshedListener listener) {
        updateRefreshListeners.remove(listener);
    }

}
