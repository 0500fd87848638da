/*
 * Finds updates for the user's installed packages, caches them in lastUpdates, and can start
 * background downloads and installs for them. checkForUpdates returns the cache when it is
 * non-empty. Otherwise it runs UpdateCheckerTask, whose onPostExecute stores the result, posts
 * MARKET_ACTION_UPDATE_RECEIVED, refreshes the update widget and, if asked, calls
 * manageAutoUpdates. checkForUpdate separately fetches the app's own new version through
 * DownloadManager.newVersion and announces its file path through NotificationCenter.
 */
package com.lannedor.download;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.external.widget.MarketUpdateWidget;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;
import com.seldevik.util.ApplicationInstaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UpdateManager {

	/**
	 * Shared cache, written by callers and by the AsyncTask's main-thread callback. When it is
	 * null or empty, checkForUpdates queries the service again.
	 */
	public static List<PackageModel> lastUpdates;

	public static void manageAutoUpdates(List<PackageModel> packages, Context context) {
		lastUpdates = packages;
		// Downloads start only on Wi-Fi, but the list is cached even when nothing is downloaded.
		if ((packages != null) && AppUtil.isWiFiConnected(context)) {
			if (User.notOpened()) {
				User.open(context);
			}
			for (PackageModel p : packages) {
				// A package is downloaded if the user turned on auto-download for all packages or
				// for its namespace.
				if (User.isAutoDownloadAll() || User.isAutoDownload(p.getNamespace())) {
					downloadInBackground(p, context);
				}
			}
		}
	}

	private static void downloadInBackground(PackageModel p, final Context context) {
		DownloadManager.getInstance().downloadApk(
				context,
				p.getId(),
				p.getNamespace(),
				p.getName(),
				p.getVersionCode(),
				new DownloadListener() {
					@Override
					public void onDownloadComplete(DownloadManager.Download download, String filePath) {
						// Only completion is handled: the finished APK goes to the installer.
						ApplicationInstaller.install(context, filePath, null);
					}
				});
	}

	public static void checkForUpdate(Context context) {
		DownloadManager.getInstance().newVersion(context, new DownloadListener() {
			@Override
			public void onDownloadComplete(DownloadManager.Download download, String filePath) {
				Intent intent = new Intent(NotificationCenter.MARKET_ACTION_NEW_VERSION);
				intent.putExtra("file-path", filePath);
				NotificationCenter.notify(NotificationCenter.MARKET_ACTION_NEW_VERSION, intent);
			}
		});
	}

	public static List<PackageModel> checkForUpdates(Context context, boolean notifyMarket, boolean sendToWidget, boolean manageAutoDownload, boolean sync) {
		try{
			if (lastUpdates != null && lastUpdates.size() > 0) {
				// A non-empty cache returns at once, so notifyMarket, sendToWidget and
				// manageAutoDownload have no effect in that case.
				return lastUpdates;
			} else {
				AsyncTask<Void, Void, List<PackageModel>> checkForUpdatesTask =
						new UpdateCheckerTask(notifyMarket, sendToWidget, manageAutoDownload, context).
								executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if(sync) {
					// get blocks until the task finishes. Without sync the method returns null,
					// and the result arrives only through onPostExecute.
					return checkForUpdatesTask.get();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void removeUpdate(String namespace) {
		System.out.println("remove " + namespace + " from updates");
		PackageModel p = null;
		if (lastUpdates != null && lastUpdates.size() > 0) {
			for (PackageModel pack : lastUpdates) {
				// Keeps the last case-insensitive namespace match, so at most one entry is
				// removed.
				if (pack.getNamespace().equalsIgnoreCase(namespace))
					p = pack;
			}
			if (p != null)
				lastUpdates.remove(p);
		}
	}

	static class UpdateCheckerTask extends AsyncTask<Void, Void, List<PackageModel>> {

		boolean notify;
		boolean broadcast;
		boolean manage;
		Context context;

		UpdateCheckerTask(boolean notifyMarket, boolean sendToWidget, boolean manageAutoDownload, Context context) {
			this.notify = notifyMarket;
			this.broadcast = sendToWidget;
			this.manage = manageAutoDownload;
			this.context = context;
		}

		@Override
		protected List<PackageModel> doInBackground(Void... params) {
			// If the package list is not loaded or is empty, forceLoad fills it before the batches
			// are built.
			if (MarketUtil.getUserPackages() == null || MarketUtil.getUserPackages().size() == 0) {
				MarketUtil.forceLoad(context);
			}
			List<PackageModel> userPackages = MarketUtil.getUserPackages();
			HashSet<PackageModel> modelSet = new HashSet<PackageModel>();
			InfoServiceProxy proxy = InfoServiceProxy.newInstance();
			// query the service in batches of ten packages
			for (int i = 0; i < userPackages.size(); i += 10) {
				// For 23 packages this yields the sublists [0,10), [10,20) and [20,23).
				int end = i + 10;
				if (end > userPackages.size()) {
					end = userPackages.size();
				}
				List<PackageModel> packages = userPackages.subList(i, end);
				List<PackageModel> found = proxy.findUpdates(packages);
				if (found != null && found.size() > 0) {
					// Collecting into a HashSet merges packages returned by several batches, using
					// PackageModel's equals.
					modelSet.addAll(found);
				}
			}
			return new ArrayList<PackageModel>(modelSet);
		}

		@Override
		protected void onPostExecute(List<PackageModel> packageModels) {
			super.onPostExecute(packageModels);
			// The cache is replaced even by an empty list, so the next checkForUpdates queries the
			// service again.
			lastUpdates = packageModels;
			if (packageModels.size() > 0 && notify) {
				System.out.println("checkForUpdates : " + packageModels.size());
				Intent intent = new Intent(NotificationCenter.MARKET_ACTION_UPDATE_RECEIVED);
				intent.putExtra("update-count", packageModels.size());
				NotificationCenter.notify(NotificationCenter.MARKET_ACTION_UPDATE_RECEIVED, intent);
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int ids[] = appWidgetManager.getAppWidgetIds(
					new ComponentName(context.getPackageName(), MarketUpdateWidget.class.getName()));
			// ids lists the MarketUpdateWidget instances that are placed; with none, no broadcast
			// is sent.
			if (broadcast && ids.length > 0) {
				Intent intent = new Intent("com.lannedor.market.BADGE_WIDGET_UPDATE");
				intent.setAction("com.lannedor.market.BADGE_WIDGET_UPDATE");
				intent.putExtra("appWidgetIds", ids);
				intent.setData(Uri.parse("update_widget://widget/update"));
				// only a broadcast naming its package reaches a receiver declared in the manifest
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
			if (manage) {
				UpdateManager.manageAutoUpdates(packageModels, context);
			}
		}
	}
}
