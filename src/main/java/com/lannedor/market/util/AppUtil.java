/*
 * Static helpers built on PackageManager and the application context. They look up an installed
 * package, open the system install and uninstall screens, test whether an intent resolves, turn
 * permission codes into display text, launch an app, check for a payment handler, find this
 * process's name and read the signing certificate. Most of them catch exceptions and return a
 * default instead: null, false, or an empty or fixed string.
 */
package com.lannedor.market.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.model.PackageModel;

import java.io.File;
import java.util.List;

public class AppUtil {

	/**
	 * Single quotes are removed before the lookup, and the cleaned name is what is stored in
	 * namespace. The result is null for an empty name, a package that is not installed, or any
	 * other error.
	 */
	public static PackageModel getInstalledPackage(Context context,
			String namespace) {
		PackageModel pkgInstalled = null;
		if (!TextUtils.isEmpty(namespace)) {
			try {
				namespace = namespace.replaceAll("'", "");
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(namespace,
						PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					pkgInstalled = new PackageModel();
					pkgInstalled.namespace = namespace;
					pkgInstalled.name = pi.packageName;
					pkgInstalled.versionCode = pi.versionCode;
					pkgInstalled.versionName = pi.versionName;
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				// App not installed.
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pkgInstalled;
	}

	public static void installPackage(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// NEW_TASK is set because the activity is started from the application context rather than
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CandoApplication.Instance.startActivity(intent);
	}

	public static void uninstallPackage(String namespace) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri
				.parse("package:" + namespace));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CandoApplication.Instance.startActivity(intent);
	}

	/**
	 * The result is true when at least one activity matches under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentValid(Intent intent) {
		List<ResolveInfo> packageInfo = CandoApplication.Instance
				.getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return (packageInfo != null && packageInfo.size() > 0);
	}

	public static boolean isIntentActionValid(String action) {
		Intent intent = new Intent(action);
		List<ResolveInfo> packageInfo = CandoApplication.Instance
				.getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return (packageInfo != null && packageInfo.size() > 0);
	}

	public static Intent getCandoAppDetailsIntent(Context context) {
		Intent appDetailsIntent = new Intent(context, AppDetailsActivity.class);

		appDetailsIntent.putExtra("namespace", "com.lannedor.market");

		return appDetailsIntent;
	}

	/**
	 * The input is a comma-separated list of indexes into R.array.permissions. With a 5-entry
	 * array, "2, 0, 9" yields entry 2 and then entry 0, each reshaped and followed by a newline; 9
	 * is out of range and skipped. Any exception, such as a null input, is logged, and whatever
	 * text was built so far is returned.
	 */
	public static String getDisplayPermissionsString(String permissionsCodeString) {
		String permissions = "";
		try {
			String[] pers = permissionsCodeString.split(",");
			String[] persList = CandoApplication.Instance.getResources()
					.getStringArray(R.array.permissions);
			for (String per : pers) {
				int code = ConvertUtil.parseInt(per.trim(), -1);
				if (code >= 0 && code < persList.length) {
					permissions += StringUtil.reshape(persList[code]) + "\n";
				}
			}
		} catch (Exception e) {
			Log.e("Cando2",
					"Error parsing permissions. perms=" + permissionsCodeString);
			e.printStackTrace();
		}
		return permissions;
	}

	/**
	 * Any failure, including a package with no launch intent, is swallowed, and nothing is
	 * started.
	 */
	public static void runApp(Context context, String app) {
		try {
			Intent intent;

			PackageManager manager = context.getPackageManager();
			intent = manager.getLaunchIntentForPackage(app);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * The result is true only when the package com.lannedor.budget is installed and at least one
	 * activity handles the action com.lannedor.mbank.payment; a lookup failure gives false.
	 */
	public static boolean isTejaratMobileBankPaymentAvailable(Context context) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					"com.lannedor.budget",
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				Intent budgetIntent = new Intent(
						"com.lannedor.mbank.payment");
				List<ResolveInfo> list = pm.queryIntentActivities(budgetIntent, 0);
				if (list.isEmpty() == false)
					result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The running processes are scanned for this process's pid; the result is "" if the list is
	 * null or has no match.
	 */
	public static String getCurrentProcessName(Context context) {
		int myPid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = manager
				.getRunningAppProcesses();
		if (procList != null)
			for (int i = 0; i < procList.size(); i++) {
				ActivityManager.RunningAppProcessInfo info = procList.get(i);
				if (info.pid == myPid)
					return info.processName;
			}
		return "";
	}

	/**
	 * The result is the first signing certificate as a char string; if the package lookup fails,
	 * the initial literal is returned unchanged.
	 */
	public static String getSignature(Context context) {
		String SIGNATURE_KEY = "abcdefghijklmnopqrstuvwxyz0123456789";
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			SIGNATURE_KEY = packageInfo.signatures[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return SIGNATURE_KEY;
	}
}
