/*
 * Keeps a process-wide cache of installed packages as PackageModel entries, filled in the
 * background by AsyncGatheringApp. loadAllApps and lazyLoadAllApps start a scan only when the
 * cache is null or empty, while forceLoad always rescans and waits for the scan to end. The shared
 * loading flag tells callers that a scan is running. insertPackage and removePackage edit the
 * cache after the first scan, while have and getInstalledApps query the package manager directly
 * without touching it. The cache list is synchronized, and removePackage holds its lock while
 * iterating.
 */
package com.lannedor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lannedor.market.model.PackageModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketUtil {

    /**
     * True while a background scan runs. lazyLoadAllApps sets it before the task starts, so
     * callers see it at once, and the scan clears it after its loop.
     */
    public static boolean loading = false;

    /**
     * Starts a scan only when the cache is null or empty, and returns at once, so the cache may
     * still be unfilled afterward. The scan runs beside other tasks (as AsyncTask.execute did on the
     * platforms this was written for), since a task may wait for it.
     */
    public static void loadAllApps(Context con) {
        List<PackageModel> all = getUserPackages();
        if (all == null || all.size() == 0) {
            AsyncGatheringApp task = new AsyncGatheringApp(con);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void lazyLoadAllApps(Context con) {
        lazyLoadAllApps(con, 50);
    }

    /**
     * The delay is slept before each package. With the default 50 ms, 200 installed packages take
     * at least 10 seconds. If the cache is already filled, no task starts and loading is left as it
     * is.
     */
    public static void lazyLoadAllApps(Context con, int miliSleep) {
        System.out.println("lazy load apps");
        List<PackageModel> all = getUserPackages();
        if (all == null || all.size() == 0) {
            loading = true;
            AsyncGatheringApp task = new AsyncGatheringApp(con);
            task.setDelay(miliSleep);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Replaced with a new empty synchronized list at the start of each scan and then filled
     * package by package, so a reader during a scan sees a partial list. It stays null until the
     * first scan starts.
     */
    static List<PackageModel> userPackage;

    /**
     * Queries the package manager instead of the cache and needs AppUtil's context to be set.
     * Apostrophes are stripped first, so "'com.x'" looks up "com.x". The name is set to the
     * package name, not the label, and the method returns null when the package is not installed.
     */
    public static PackageModel have(String namespace) {
        namespace = namespace.replaceAll("'", "");
        PackageModel result = null;
        try {

            PackageInfo pi;
            pi = AppUtil.context().getPackageManager().getPackageInfo(namespace, PackageManager.GET_ACTIVITIES);
            String packageName = pi.packageName;
            int version = pi.versionCode;
            String versionName = pi.versionName;

            result = new PackageModel().setName(packageName).setNamespace(packageName).setActivityName(null);
            result.setVersionCode(version).setVersionName(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            System.err.println(e.getMessage());
        }
        return result;
    }

    public static List<PackageModel> getUserPackages() {
        return userPackage;
    }

    /**
     * Does nothing before the first scan creates the cache. It does not check for an existing
     * entry, so inserting the same package twice yields two entries. Any lookup failure is printed
     * and nothing is added.
     */
    public static void insertPackage(String namespcae, Context con) {
        if (userPackage != null)
            try {
                PackageModel newPackage = new PackageModel();
                newPackage.setNamespace(namespcae);

                PackageManager manager = con.getPackageManager();
                ApplicationInfo info = manager.getApplicationInfo(namespcae, PackageManager.GET_META_DATA);
                String name = info.loadLabel(manager).toString();
                newPackage.setName(name);
                PackageInfo packageInfo = manager.getPackageInfo(newPackage.getNamespace(), 0 | PackageManager.GET_CONFIGURATIONS);
                newPackage.setVersionCode(packageInfo.versionCode).setVersionName(packageInfo.versionName);
                userPackage.add(newPackage);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Keeps a local reference so the lock and the edit apply to the same list even if a scan
     * replaces the field meanwhile. Iterating a synchronized list requires holding the list's own
     * lock. Only the first matching entry is removed.
     */
    public static void removePackage(String namespace) {
        List<PackageModel> list = userPackage;
        if (list != null) {
            synchronized (list) {
                int position = -1;
                for (PackageModel pModel : list)
                    if (pModel.getNamespace().equals(namespace)) {
                        // indexOf finds the position through PackageModel's equals.
                        position = list.indexOf(pModel);
                        break;
                    }
                if (position > -1)
                    list.remove(position);
            }
        }
    }

    /**
     * Always rebuilds the cache, even when it is already filled. get() blocks the calling thread
     * until the scan ends, and any failure of the task is printed.
     */
    public static void forceLoad(Context con) {
        System.out.println("forceLoad Apps");
        try {
            AsyncGatheringApp task = new AsyncGatheringApp(con);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new list without touching the cache. A null versionName marks a system package, the
     * same rule the scan uses for setSysApp, and with getSysPackages false those packages are
     * skipped.
     */
    public static ArrayList<PackageModel> getInstalledApps(boolean getSysPackages,Context con) {
        ArrayList<PackageModel> res = new ArrayList<PackageModel>();
        List<PackageInfo> packs = con.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            PackageModel newInfo = new PackageModel();
            newInfo.setName(p.applicationInfo.loadLabel(con.getPackageManager()).toString());
            newInfo.setNamespace(p.packageName);
            newInfo.setVersionName(p.versionName);
            newInfo.setVersionCode(p.versionCode);
            System.out.println(p.packageName);
            res.add(newInfo);
        }
        return res;
    }


    /**
     * Rebuilds the cache. Its delay stays at -1, which means no sleep, unless setDelay gives it a
     * positive value.
     */
    static class AsyncGatheringApp extends AsyncTask {

        Context con;
        long delay = -1;

        AsyncGatheringApp(Context c) {
            con = c;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                loading = true;
                userPackage = Collections.synchronizedList(new ArrayList<PackageModel>());
                List<PackageInfo> packs = con.getPackageManager().getInstalledPackages(0);
                for (PackageInfo p : packs) {
                    if (delay > 0) {
                        SystemClock.sleep(delay);
                    }
                    // A failure on one package is printed and only that package is left out of the
                    // cache.
                    try {
                        PackageModel newInfo = new PackageModel();
                        newInfo.setSysApp(p.versionName == null);
                        newInfo.setName(p.applicationInfo.loadLabel(con.getPackageManager()).toString());
                        newInfo.setNamespace(p.packageName);
                        newInfo.setVersionName(p.versionName);
                        newInfo.setVersionCode(p.versionCode);
                        System.out.println(newInfo.getName() + " : " + newInfo.getNamespace());
                        userPackage.add(newInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared only after the whole loop, so loading stays true for the full scan.
                loading = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }
    }
}
