package com.seldevik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a downloaded package file to the system's package installer.
 */
public class ApplicationInstaller {

	/**
	 * @param installerPackageName the package to record as the installer, or null for none.
	 */
	public static void install(Context context, String path, String installerPackageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (installerPackageName != null) {
			intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, installerPackageName);
		}
		context.startActivity(intent);
	}
}
