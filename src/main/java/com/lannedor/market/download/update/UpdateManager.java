/*
 * Keeps the process-wide update state: the last check result in memory, a JSON cache file on
 * external storage, and listeners told when either is refreshed. forceUpdate schedules the next
 * alarm and runs FindUpdatesTask. That task asks the server for the newest app version and for
 * updates to installed packages, reports new, changed and removed packages, and writes the cache
 * under fileLock. Its onFinish publishes the result, informs listeners and may post a
 * notification. loadUpdateCache reads the file back through LoadUpdateInfoTask, and a
 * package-change listener drops an app from the updates once it is replaced.
 */
package com.lannedor.market.download.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.market.service.receiver.PackageChangeReceiver.OnPackageChangedListener;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.Path;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.persiantext.PersianText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class UpdateManager {

    public static UpdateManager Instance = new UpdateManager();

    private final static long PERIOD_1WEEK = 604800000;
    /**
     * Guards the cache file reads and writes done by the two tasks.
     */
    Object fileLock = new Object();
    UpdateInfo currentUpdateInfo;
    RealtimeTaskExecutor taskExecutor;
    /**
     * Non-null while a fetch is queued or running, so forceUpdate starts no second fetch until
     * FindUpdatesTask.onFinish clears it. loadUpdateInfoTask works the same way for cache loads.
     */
    FindUpdatesTask getUpdatesTask;
    LoadUpdateInfoTask loadUpdateInfoTask;
    List<OnUpdateRefreshedListener> updateRefreshListeners = new ArrayList<OnUpdateRefreshedListener>();

    OnPackageChangedListener onPackageChanged = new OnPackageChangedListener() {

        @Override
        public void onPackageReplaced(String packageName) {
            boolean updateCache = false;
            // Removes only the first update whose namespace matches the replaced package, ignoring
            // case. The cache file is rewritten only when something was removed.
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
     * The regular alarm is set first, so even a failing run leaves one pending. A failed fetch
     * later swaps it for the retry period in onFinish.
     */
    public void forceUpdate(boolean showNotification) {
        // in any case schedule next update, it may be updated again
        UpdateBroadcastReceiver.scheduleNext(CandoApplication.Instance);
        // Both task starters create the shared executor lazily, so either may be called first.
        if (taskExecutor == null)
            taskExecutor = new RealtimeTaskExecutor("UpdateManager", 1, 3);
        if (getUpdatesTask == null) {
            getUpdatesTask = new FindUpdatesTask(this, showNotification);
            taskExecutor.execute(getUpdatesTask);
        }
    }

    public void loadUpdateCache() {
        if (taskExecutor == null)
            taskExecutor = new RealtimeTaskExecutor("UpdateManager", 1, 3);
        if (loadUpdateInfoTask == null) {
            loadUpdateInfoTask = new LoadUpdateInfoTask(this);
            taskExecutor.execute(loadUpdateInfoTask);
        }
    }

    /**
     * Pairs each cached update with the installed package that has the same PackageModel hashCode,
     * so matching follows whatever that hashCode covers. Packages lacking applicationInfo or
     * versionName are skipped. Returns null when none qualify, otherwise a list that may be empty.
     */
    public List<UpdatePackageModel> getUpdates() {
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
                currentPkgs.put(app.hashCode(), app);
            }

        } // if installedApps

        if (currentPkgs.size() > 0) {

            // check if there are available updates for installed apps
            // updates are obtained from cache
            List<PackageModel> allUpdates = getCachedUpdates();
            if (allUpdates != null) {
                List<UpdatePackageModel> updates = new ArrayList<UpdatePackageModel>();
                // find my installed package info from all updates
                for (PackageModel update : allUpdates) {
                    if (currentPkgs.containsKey(update.hashCode())) {
                        updates.add(new UpdatePackageModel(currentPkgs.get(update.hashCode()), update));
                    }
                }
                return updates;
            }

        } // if

        return null;
    }

    /**
     * Returns the live list held by the current info, so callers see later removals. With no info
     * yet it returns a new empty list.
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
     * For example, a running version code 40 with finalCandoVersion 42 gives true. Before any info
     * is loaded it is false.
     */
    public boolean hasCandoNewVersion() {
        return currentUpdateInfo != null && CandoApplication.VERSION_CODE < currentUpdateInfo.finalCandoVersion;
    }

    String getCacheFilePath() {
        return new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/updates")
                .getAbsolutePath();
    }

    /**
     * Duplicates are detected by equals, so a listener added twice is notified once.
     */
    public void addUpdateRefreshListener(OnUpdateRefreshedListener listener) {
        if (!updateRefreshListeners.contains(listener))
            updateRefreshListeners.add(listener);
    }

    public void removeUpdateRefreshListener(OnUpdateRefreshedListener listener) {
        updateRefreshListeners.remove(listener);
    }

    /**
     * Runs one full server check in five steps. success starts true and is cleared by any step
     * that aborts early or by a failed cache write.
     */
    static class FindUpdatesTask extends Task {

    	final UpdateManager manager;
    	AppServiceProxy proxy;

    	public FindUpdatesTask(UpdateManager manager, boolean showNotification) {
    		super();
    		this.manager = manager;
    		this.showNotification = showNotification;
    	}

    	UpdateInfo updateInfo;
    	boolean success = true;
    	boolean showNotification = false, showAppsUpdatesNotification = false;

    	@Override
    	public void onExecute() {
        	Log.i("Cando2", "Getting New Updates...");

    		if(proxy == null)
    			proxy = AppServiceProxy.newInstance();

    		// This local shadows the updateInfo field, which is set only at the end of a
    		// successful run.
    		UpdateInfo updateInfo = new UpdateInfo();
    		try {
    			// first: get android app last version
    			Integer lastVersion = proxy.getCandoFinalVersionCode();
    			// A null version code aborts the run with success false, so onFinish schedules the
    			// retry alarm. An exception here is only logged, and the run goes on with
    			// finalCandoVersion 0.
    			if(lastVersion == null) {
    				success = false;
    				return;
    			}
    			updateInfo.finalCandoVersion = lastVersion;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

    		// second: load cached apps and updates
    		UpdateInfo cache = null;
            HashMap<String, PackageModel> cacheApps = new HashMap<String, PackageModel>();
            try {
            	String cacheJSON = null;
            	synchronized(manager.fileLock) {
                	Path file = new Path(manager.getCacheFilePath());
                	if(file.exists())
               			cacheJSON = file.readToEnd();
            	}

    			// If the text does not parse, fromJSONString returns null and reading cache.apps
    			// throws into the catch below. That leaves cache null and cacheApps empty, so
    			// every installed app then counts as new.
    			if(!TextUtils.isEmpty(cacheJSON)) {
                    cache  = UpdateInfo.fromJSONString(cacheJSON);
    				for(PackageModel app : cache.apps) {
    					cacheApps.put(app.namespace, app);
    				}
    			}
            } catch (Exception ex) {
            	ex.printStackTrace();
            }

            // third: get installed apps
            PackageManager packageManager = CandoApplication.Instance.getPackageManager();
    		List<PackageModel> currentPkgs = new ArrayList<PackageModel>();
            HashMap<String, PackageModel> currentPkgsMap = new HashMap<String, PackageModel>();
    		List<PackageModel> newApps = new ArrayList<PackageModel>();
    		List<PackageModel> updatedApps = new ArrayList<PackageModel>();
    		List<PackageModel> removedApps = new ArrayList<PackageModel>();
    		List<PackageInfo> installedApps = packageManager.getInstalledPackages(0);

    		if(installedApps != null) {
                // get a list of installed apps.
                for(PackageInfo p : installedApps) {
                	if(p.applicationInfo == null || p.versionName == null)
                		continue;

                	PackageModel app = new PackageModel();
                    app.versionCode = p.versionCode; // int
                    app.versionName = p.versionName; // string
    				app.namespace = p.packageName;
    				app.system = ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

                    // add to current list
                    currentPkgs.add(app);
                    currentPkgsMap.put(app.namespace, app);

                    // Compares by namespace: a lower cached versionCode means updated, and an
                    // absent entry means new. The loop after this marks cached apps no longer
                    // installed as removed. For example, cache a v3 and b v1, with a v4 and c v1
                    // installed, gives updated a, new c and removed b.
                    if(cacheApps.containsKey(app.namespace)) {
                    	if(cacheApps.get(app.namespace).versionCode < app.versionCode)
                    		updatedApps.add(app);
                    }
                    else
                    	newApps.add(app);
                } // for currentPkgs

                for(PackageModel pkg : cacheApps.values()) {
                	if(!currentPkgsMap.containsKey(pkg.namespace))
                		removedApps.add(pkg);
                }

    		} // if installedApps

    		// fourth: find updates for installed apps
    		try {
    			// A null answer aborts like step one. An exception leaves updates as its initial
    			// empty list. With nothing installed, the server is not asked.
    			if(currentPkgs.size() > 0) {
    	            updateInfo.updates = proxy.findUpdates(currentPkgs);
    	            if(updateInfo.updates == null) {
    	            	success = false;
    	            	return;
    	            }
    			} // if
    		} catch (Exception ex) {
                ex.printStackTrace();
            }

    		// fifth: save current apps
    		try {
    			// apps is set only if saveApps did not throw. Otherwise it stays empty in the
    			// cache, and the next run treats every package as new.
    			proxy.saveApps(newApps, removedApps, updatedApps);
    			updateInfo.apps = currentPkgs;
    		} catch (Exception ex) {
                ex.printStackTrace();
            }

    		// at successful state, save current info to cache
    		if(success) {
    			// The apps notice is allowed at most once per 604800000 ms, the week also held by
    			// PERIOD_1WEEK. It also needs a cache and no newer app version, since that notice
    			// takes precedence in onFinish. For example, a last notice 8 days ago allows one
    			// and stamps now, while 3 days ago carries the old stamp forward. Without a cache
    			// the stamp stays 0, so the next run qualifies.
    			updateInfo.updateTime = System.currentTimeMillis();

    			// check to see if show update notification (at most once a week)
    			if(showNotification && cache != null && (System.currentTimeMillis() - cache.notificationTime >= 604800000L) &&
    				(CandoApplication.VERSION_CODE >= updateInfo.finalCandoVersion)) {
    					updateInfo.notificationTime = System.currentTimeMillis();
    					showAppsUpdatesNotification = true;
    			} else if(cache != null) // if nothing happend, preserve value...
    				updateInfo.notificationTime = cache.notificationTime;

    			// write to file
    			synchronized(manager.fileLock) {
    				// A failed write makes the whole run a failure, so the result is not kept in
    				// memory and the retry alarm is set.
    				success = updateInfo.saveToFile(manager.getCacheFilePath());
    			}
    		}

    		// keep the result for onFinish
    		if(success)
    			this.updateInfo = updateInfo;

    		// refresh preferences from server
    		ServerPrefs.getInstance().updatePrefsFromServer(proxy);

    	}

    	/**
    	 * this function will be called after onExecute
    	 */
    	@Override
    	public void onFinish() {
    		if(!success)
    			UpdateBroadcastReceiver.scheduleNext(CandoApplication.Instance, true);

            // Clearing this lets forceUpdate start another fetch. A failed run keeps the previous
            // in-memory info.
            manager.getUpdatesTask = null;
            if(updateInfo != null)
            	manager.currentUpdateInfo = updateInfo;
            for(OnUpdateRefreshedListener listener : manager.updateRefreshListeners) {
            	listener.onUpdateRefreshed(success);
            }

            // show notifications if needed...
            if(showNotification && updateInfo != null && CandoApplication.VERSION_CODE < updateInfo.finalCandoVersion) {
          	   // a new Android Cando version is available
        	   Intent intent = AppUtil.getCandoAppDetailsIntent(CandoApplication.Instance);
        	   // This new-version notice wins over the apps notice through the else-if. The apps
        	   // notice also needs showAppsUpdatesNotification, which onExecute sets only when the
        	   // weekly gate opened.
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               PendingIntent pIntent = PendingIntent.getActivity(CandoApplication.Instance, 0, intent, 0);

               NotificationManager n = (NotificationManager) CandoApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);

               // Both notices use id 0, so a newer one replaces the one shown.
               n.notify(0, ViewUtil.createNotification(
                       CandoApplication.Instance.getString(R.string.update_notification_title),
                       CandoApplication.Instance.getString(R.string.update_notification_text),
                       pIntent));
            } else if(showAppsUpdatesNotification && updateInfo != null &&
            		updateInfo.updates.size() > 0 && SystemPrefs.getInstance().isShowUpdateNotifications()) {
            	// some apps have updates
            	Intent intent = new Intent(CandoApplication.Instance, MyStuffActivity.class);
            	intent.putExtra("page", 1);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pIntent = PendingIntent.getActivity(CandoApplication.Instance, 0, intent, 0);

                NotificationManager n = (NotificationManager) CandoApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
                String text = "";
                // Names one randomly chosen update and counts the rest. For example, 4 updates
                // give the chosen name plus 3.
                PackageModel randUpdatedApp = updateInfo.updates.get(new Random().nextInt(updateInfo.updates.size()));
                if(updateInfo.updates.size() > 1) {
                	text = "\u200f\u00ab" + randUpdatedApp.displayName + "\u00bb " +
                			CandoApplication.Instance.getString(R.string.and_another) + " " +
                			(updateInfo.updates.size() - 1) + " " + CandoApplication.Instance.getString(R.string.update_word);
                } // if
                else {
                	text = randUpdatedApp.displayName + " " + 
                			CandoApplication.Instance.getString(R.string.has_a_new_version);
                }
                text = PersianText.Instance.getText(text, true);
                n.notify(0, ViewUtil.createNotification(
                        PersianText.Instance.getText(CandoApplication.Instance.getString(R.string.update_notification_title_2)),
                        text,
                        pIntent));
            } // else if

    	}

    }

    static class LoadUpdateInfoTask extends Task {

    	final UpdateManager manager;

    	LoadUpdateInfoTask(UpdateManager manager) {
    		super();
    		this.manager = manager;
    	}

    	UpdateInfo updateInfo;

    	@Override
    	public void onExecute() {

    		String cacheJSON = null;
    		try {
    			synchronized(manager.fileLock) {
                	Path file = new Path(manager.getCacheFilePath());
                	// Returning here leaves updateInfo null. onFinish then keeps the current info
                	// and still tells listeners that the load finished.
                	if(!file.exists())
                		return;
           			cacheJSON = file.readToEnd(); 
    			}
    		} catch (Exception ex) {
    	    	ex.printStackTrace();
    	    }

    		if(!TextUtils.isEmpty(cacheJSON))
    			updateInfo  = UpdateInfo.fromJSONString(cacheJSON);
    	}

    	@Override
    	public void onFinish() {
    		manager.loadUpdateInfoTask = null;
            if(updateInfo != null)
            	manager.currentUpdateInfo = updateInfo;

            for(OnUpdateRefreshedListener listener : manager.updateRefreshListeners) {
            	listener.onCachedUpdatesLoaded();
            }

    	}
    }

    /**
     * A class with empty methods rather than an interface, so a listener overrides only the
     * callback it needs.
     */
    public static class OnUpdateRefreshedListener {
    	public void onUpdateRefreshed(boolean success) {

    	}

    	public void onCachedUpdatesLoaded() {
    	}
    }

    /**
     * from is the installed package and to is the matching update entry, as paired by getUpdates.
     */
    public static class UpdatePackageModel {
    	public PackageModel from, to;

    	public UpdatePackageModel() {

    	}

    	public UpdatePackageModel(PackageModel from, PackageModel to) {
    		this.from = from;
    		this.to = to;
    	}

    	@Override
    	public boolean equals(Object o) {
    		if(o == null || !(o instanceof UpdatePackageModel))
    			return false;

    		UpdatePackageModel obj = (UpdatePackageModel)o;
    		return (obj.from.equals(this.from) && obj.to.equals(this.to));
    	}
    }
}
