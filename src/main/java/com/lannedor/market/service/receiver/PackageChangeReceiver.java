/*
 * Turns system package broadcasts into calls on registered listeners. A removal becomes
 * onPackageRemoved, and an addition becomes onPackageReplaced when the replacing extra is true,
 * otherwise onPackageAdded. Listeners sit in a static list shared by all receiver instances and
 * stay there until unregistered.
 */
package com.lannedor.market.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "Cando2";
	static final int ACTION_PACKAGE_ADDED=1;
	static final int ACTION_PACKAGE_REMOVED=2;
	static final int ACTION_PACKAGE_REPLACED=3;

	static List listeners = new ArrayList();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The data URI has the form "package:<name>", so its scheme-specific part is the bare
		// package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		Log.i(LOG_TAG, "PackageChangedReceiver Action=" + intent.getAction() + " Package=" + packageName);
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			triggerListeners(ACTION_PACKAGE_REMOVED, packageName);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			triggerListeners((replacing ? ACTION_PACKAGE_REPLACED : ACTION_PACKAGE_ADDED) ,packageName);
		}
	}

	public static void registerListener(OnPackageChangedListener listener) {
		// A listener that is already in the list, by equals, is not added again.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void unregisterListener(OnPackageChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Any action other than the three codes does nothing; the size is read before each loop, so a
	 * listener added during a dispatch is not called for that event.
	 */
	static void triggerListeners(int action, String packageName) {
		int size = 0;
		switch (action) {
		case ACTION_PACKAGE_ADDED:
			size = listeners.size();
			for (int i = 0; i < size; i++)
				((OnPackageChangedListener) listeners.get(i)).onPackageAdded(packageName);
			break;
		case ACTION_PACKAGE_REMOVED:
			size = listeners.size();
			for (int i = 0; i < size; i++)
				((OnPackageChangedListener) listeners.get(i)).onPackageRemoved(packageName);
			break;
		case ACTION_PACKAGE_REPLACED:
			size = listeners.size();
			for (int i = 0; i < size; i++)
				((OnPackageChangedListener) listeners.get(i)).onPackageReplaced(packageName);
			break;
		}
	}

	/**
	 * A class with empty methods rather than an interface, so subclasses override only the events
	 * they need.
	 */
	public static class OnPackageChangedListener {
		public void onPackageAdded(String pkgName){}
		public void onPackageRemoved(String pkgName){}
		public void onPackageReplaced(String pkgName){}
	}
}
