/*
 * Runs the account's background sync: it first obtains an auth token for the account, then
 * collects the user's installed apps and uploads them to the server in batches of ten, then
 * records the sync time. The app list comes from MarketUtil's user packages when that list is
 * non-empty, and otherwise from the package manager's launcher activities. Token, cancel, I/O and
 * HTTP parse failures end the sync early and are logged. A sync marker can be stored and read as
 * account user data.
 */
package com.lannedor.account.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.communication.SyncServiceProxy;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "AppSyncAdapter";
	/**
	 * Passed to blockingGetAuthToken so that, when a token needs user input, the platform posts a
	 * notification instead of returning quietly.
	 */
	private static final boolean NOTIFY_AUTH_FAILURE = true;
	/**
	 * These are the constants for saving/retrieving the sync marker against the
	 * account manager
	 */
	private static final String SYNC_MARKER_KEY = "com.lannedor.account.appsync.marker";
	private final AccountManager mAccountManager;
	private final Context mContext;
	public AppSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext=context;
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.d("AppSyncAdapter", "onPerformSync at "+SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
		try { {
			// The token itself is discarded; AuthenticatorException, OperationCanceledException or
			// IOException from this call jumps to the catch blocks and skips the upload.
			mAccountManager.blockingGetAuthToken(account, "com.lannedor.account.authentication", NOTIFY_AUTH_FAILURE);
			//get information of user's package and send to server
			List<PackageModel> list=new ArrayList<PackageModel>();
			if(MarketUtil.getUserPackages()==null||MarketUtil.getUserPackages().size()==0){
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final PackageManager pm = getContext().getPackageManager();
			// Each launcher activity yields one entry, so a package with several launcher
			// activities is listed more than once.
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
			for (ResolveInfo ri : apps) {
				PackageModel pm1 = null;
				try {
					String app_name = ri.activityInfo.loadLabel(pm).toString();
					String app_pname = ri.activityInfo.packageName;
					PackageInfo info = pm.getPackageInfo(app_pname, 16384);
					int app_version = info.versionCode;
					pm1= new PackageModel().setName(app_name).setNamespace(app_pname).setVersionCode(app_version);
					System.out.println(app_name + " : " + app_pname);
					list.add(pm1);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			}
			else {
				list=MarketUtil.getUserPackages();
			}
			// Batches of ten: for 23 apps, i is 0, 10 and 20, sending [0,10), [10,20) and [20,23);
			// each batch carries its offset i and a flag that is true only for the first.
			for (int i = 0; i < list.size(); i=i+10) {
				int toIndex=i+10;
				if(toIndex>list.size())
					toIndex=list.size();
				List<PackageModel> sendList=list.subList(i, toIndex);
				SyncServiceProxy.newInstance().sendMyApp(sendList, i,i==0);
			}
			// The sublists are views over list, so it is cleared only after the last batch has
			// gone out.
			list.clear();
			System.gc();
			// Reached only when every batch was sent without an exception, so a failed sync leaves
			// the last-sync time unchanged.
			User.lastSync(System.currentTimeMillis());
		}
		
		 } catch (final AuthenticatorException e) {
		syncResult.stats.numParseExceptions++;
		Log.e(TAG, "AuthenticatorException", e);
		} 
		 catch (final OperationCanceledException e) {
		// A cancelled token request is logged but adds nothing to the sync stats.
		Log.e(TAG, "OperationCanceledExcetpion", e);
		} catch (final IOException e) {
		Log.e(TAG, "IOException", e);
		syncResult.stats.numIoExceptions++;
		} catch (final org.apache.http.ParseException e) {
		syncResult.stats.numParseExceptions++;
		Log.e(TAG, "ParseException", e);
		}
	}

	/**
	 * Returns 0 when no marker is stored; a stored non-numeric value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private long getServerSyncMarker(Account account) {
		String markerString = mAccountManager.getUserData(account, SYNC_MARKER_KEY);
		if (!TextUtils.isEmpty(markerString)) {
			return Long.parseLong(markerString);
		}
		return 0;
	}
	
	/**
	 * Stored as a decimal string, the form getServerSyncMarker parses back.
	 */
	private void setServerSyncMarker(Account account, long marker) {
		mAccountManager.setUserData(account, SYNC_MARKER_KEY, Long.toString(marker));
	}
	
}
