/*
 * Service that the sync manager binds to reach AppSyncAdapter; one adapter is shared by all
 * instances of the service in the process and is built under a lock by the first onCreate.
 */
package com.lannedor.account.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds AppSyncAdapter for the sync manager (action android.content.SyncAdapter).
 */
public class AppSyncService extends Service {

	/**
	 * Static, so the adapter outlives any single service instance; the lock stops two onCreate
	 * calls from each building one.
	 */
	private static final Object syncAdapterLock = new Object();

	private static AppSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (syncAdapterLock) {
			if (syncAdapter == null)
				syncAdapter = new AppSyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Android runs onCreate before onBind, so syncAdapter is already set here.
		return syncAdapter.getSyncAdapterBinder();
	}
}
