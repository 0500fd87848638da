/*
 * Checks at run time whether this app's manifest and granted permissions support push.
 * isPayamadPushSupported requires the push service to be declared, the internet, wake-lock and
 * boot-completed permissions to be granted, and the broadcast receiver to be declared and to
 * resolve for boot-completed and user-present broadcasts aimed at this package. Lookups go through
 * the PackageManager, and a component it cannot find yields null, which counts as a failed check.
 */
package com.lannedor.push.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.lannedor.push.PayamadBroadcastReceiver;
import com.lannedor.push.PushService;

import java.util.List;

public class ManifestUtil {
    public static boolean hasPermission(Context context, String permission) {
        // Permission is checked against this app's own package name, so the result reflects what
        // this app was granted.
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static ActivityInfo getBroadcastReceiverInfo(Context context, Class ex) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, ex);
            ActivityInfo info = pm.getReceiverInfo(cn, 0);
            return info;

        } catch (Exception e) {
            // Any exception, not only a missing component, yields null here.
            return null;
        }
    }

    public static ServiceInfo getServiceInfo(Context context, Class ex) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, ex);
            ServiceInfo info = pm.getServiceInfo(cn, 0);
            return info;

        } catch (PackageManager.NameNotFoundException ignored) {
            // Only NameNotFoundException is caught; other exceptions reach the caller.
            return null;
        }
    }

    private static boolean checkResolveInfo(Class ex, List<ResolveInfo> infos) {
        boolean found = false;
        for (ResolveInfo info : infos) {
            // Entries without activityInfo are skipped; a match needs the declared receiver name
            // to equal the class's canonical name.
            if (info.activityInfo != null && ex.getCanonicalName().equals(info.activityInfo.name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean checkReceiver(Context context, Class ex, String permission, Intent[] intents) {
        ActivityInfo info = getBroadcastReceiverInfo(context, ex);
        // A null permission skips the permission test; otherwise the receiver's declared
        // permission must equal it exactly.
        if (info != null && (permission == null || permission.equals(info.permission))) {
            for (Intent item : intents) {
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> infos = pm.queryBroadcastReceivers(item, 0);
                // Every intent must resolve to a list containing this receiver; one miss fails the
                // whole check, for example a user-present intent that resolves only to other
                // receivers returns false.
                if (infos.isEmpty() || !checkResolveInfo(ex, infos))
                    return false;
            }
            // nothing found wrong with this receiver
            return true;
        }
        return false;
    }

    private static boolean hasPayamadComponents(Context context) {
        // The && chain stops at the first failing check, so later PackageManager queries are
        // skipped.
        return getServiceInfo(context, PushService.class) != null
                && hasPermission(context, Manifest.permission.INTERNET)
                && hasPermission(context, Manifest.permission.WAKE_LOCK)
                && hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)
                && getBroadcastReceiverInfo(context, PayamadBroadcastReceiver.class) != null
                && checkReceiver(context, PayamadBroadcastReceiver.class, null, new Intent[]{
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()),
                new Intent(Intent.ACTION_USER_PRESENT).setPackage(context.getPackageName())
        });
    }

    public static boolean isPayamadPushSupported(Context context) {
        return hasPayamadComponents(context);
    }

}
