/*
 * Periodically picks a random user-installed app that getMyReview reports as not yet rated and
 * posts a notification that opens its details page. AlarmManager delivers a broadcast to
 * onReceive, which gathers non-system packages. Once a week has passed since the trigger time
 * stored in SystemPrefs, onReceive runs GetReviewsTask on a task executor. The task asks
 * ClubServiceProxy about randomly drawn packages until it finds an unrated one or gets an error.
 * onFinish then either posts the notification and keeps the weekly alarm, or switches to an hourly
 * retry. scheduleNext both arms the alarm and rewrites the stored trigger time that onReceive
 * checks.
 */
package com.lannedor.market.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.communication.ClubServiceProxy;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.SystemPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RateInstalledApp extends BroadcastReceiver {
    /**
     * One week in milliseconds (604,800,000). It is both the normal alarm interval and the minimum
     * gap onReceive requires since the stored trigger time.
     */
    final static long TRIGGER_PERIOD = 60/*sec*/ * 60/*min*/ * 24/*hour*/ * 7/*days*/ * 1000/*millis*/; // every week

    /**
     * Three days (259,200,000 ms) added to the stored trigger time on the very first run, which
     * pushes the first review search back.
     */
    final static long TRIGGER_DIFFERENCE_FROM_UPDATE = 60/*sec*/ * 60/*min*/ * 24/*hour*/ * 3/*days*/ * 1000/*millis*/;

    /**
     * One hour (3,600,000 ms), the alarm interval used after a search finds nothing or fails.
     */
    final static long TRIGGER_PERIOD_FAIL = 60/*sec*/ * 60/*min*/ * 1/*hour*/ * 1000/*millis*/;
    /**
     * Candidate packages filled by onReceive and drained by GetReviewsTask, which removes each one
     * it asks about.
     */
    List installedPackage = new ArrayList();

    RealtimeTaskExecutor taskExecutor;

    PackageManager packageManager;

    ClubServiceProxy clubProxy;

    PackageInfo selectedPackageInfo;

    ReviewModel myReview;

    /**
     * Set by GetReviewsTask.onExecute and read by onFinish to choose between notifying and the
     * hourly retry.
     */
    boolean success = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            // The one-minute timeout releases the partial wake lock automatically; no explicit
            // release follows.
            wl.acquire(60 * 1000);

            packageManager = context.getPackageManager();

            List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
            if (installedPackages != null) {
                for (PackageInfo packageInfo : installedPackages) {
                    if (packageInfo.applicationInfo != null) {
                        //is NOT system app?
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            // Only non-system packages that report a versionName become
                            // candidates.
                            if (packageInfo.versionName != null) {
                                installedPackage.add(packageInfo);
                            }
                        }
                    }
                }
            }

            if (taskExecutor == null) {
                taskExecutor = new RealtimeTaskExecutor("review_notif", 1, 5);
            }

            // A stored time of zero or below other than -1, or one less than a week old, leaves
            // the receiver doing nothing beyond collecting packages.
            if (SystemPrefs.getInstance().getLastRateAppTriggerTime() > 0 &&
                    (System.currentTimeMillis() - SystemPrefs.getInstance().getLastRateAppTriggerTime() >= TRIGGER_PERIOD)) {
                taskExecutor.execute(new GetReviewsTask(this));

            } else if (SystemPrefs.getInstance().getLastRateAppTriggerTime() == -1) {
                // A stored -1 leads to the first alarm being armed.
                Log.i("Cando2", "scheduling rate installed app first tigger...");
                scheduleNext(false);
                // This overrides the value scheduleNext just stored with now plus three days. The
                // alarm one week out then sees only four days elapsed and is skipped, so the
                // search first runs on the alarm fourteen days out.
                SystemPrefs.getInstance().setLastRateAppTriggerTime(System.currentTimeMillis() + TRIGGER_DIFFERENCE_FROM_UPDATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void scheduleNext(boolean fail) {
        Intent intent = new Intent(CandoApplication.Instance, RateInstalledApp.class);
        PendingIntent pintent = PendingIntent.getBroadcast(
                CandoApplication.Instance, 0, intent, 0);
        AlarmManager manager = (AlarmManager) (CandoApplication.Instance.getSystemService(Context.ALARM_SERVICE));
        // Cancelling first removes any alarm already set with a matching PendingIntent, so
        // repeated calls replace the schedule rather than adding to it.
        manager.cancel(pintent);

        long elapsedTarget;

        intent = new Intent(CandoApplication.Instance, RateInstalledApp.class);
        pintent = PendingIntent.getBroadcast(CandoApplication.Instance, 0, intent, 0);

        long repeatTimePeriod = (fail ? TRIGGER_PERIOD_FAIL : TRIGGER_PERIOD);

        elapsedTarget = (System.currentTimeMillis() + repeatTimePeriod);

        // onReceive measures TRIGGER_PERIOD from this time, so it is set back to pass on the next alarm.
        SystemPrefs.getInstance().setLastRateAppTriggerTime(System.currentTimeMillis() + repeatTimePeriod - TRIGGER_PERIOD);

        // With fail true, the stored time becomes now minus 167 hours, so one hour later onReceive
        // sees exactly 168 hours elapsed and runs. With fail false, it becomes now, and the alarm
        // a week later passes the same check.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, elapsedTarget, repeatTimePeriod, pintent);
    }

    /**
     * Uses FLAG_NO_CREATE to look for an existing broadcast PendingIntent to this receiver with
     * request code 0, the kind scheduleNext gives AlarmManager. Only when none exists does it
     * create one and send it immediately, which runs onReceive and, with a stored -1, arms the
     * first alarm.
     */
    public static void keppAlive() {
        try {
            Intent intent = new Intent(CandoApplication.Instance, RateInstalledApp.class);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(CandoApplication.Instance, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);

            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(CandoApplication.Instance, 0, intent,
                        0);
                pendingIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app field is the receiver that created this task, the same object whose
     * installedPackage, myReview and success the methods also reach implicitly.
     */
    class GetReviewsTask extends Task {
        final RateInstalledApp app;

        GetReviewsTask(RateInstalledApp app) {
            this.app = app;
        }

        @Override
        public void onExecute() {
            // The proxy is created on first use and kept on the receiver for later runs.
            if (app.clubProxy == null)
                app.clubProxy = ClubServiceProxy.newInstance();

            int size = installedPackage.size();

            Random r = new Random();
            boolean findApp = true;
            while (findApp && size > 0) {
                // Each draw takes the package out of the list, so the search ends when every
                // package has been asked about (success stays false).
                PackageInfo selectedPackageInfo = (PackageInfo) installedPackage.remove(r.nextInt(size--));

                myReview = app.clubProxy.getMyReview(selectedPackageInfo.packageName);
                if (myReview == null) {
                    //error occurred
                    success = false;
                    findApp = false;
                } else {
                    // A package the service does not know, or one already rated, is skipped and
                    // the loop draws again.
                    if (!myReview.FLAG_APP_NOT_FOUND) {
                        if (!myReview.FLAG_APP_RATED) {
                            // The loop's local variable shadows the field, so the choice must be
                            // stored explicitly for postNotification.
                            app.selectedPackageInfo = selectedPackageInfo;
                            success = true;
                            findApp = false;
                        }
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            // Success keeps the weekly alarm; any other outcome, including an empty candidate list
            // where the loop never runs, retries hourly.
            if (success) {
                postNotification();
                scheduleNext(false);
            } else {
                //schedule after one hour
                scheduleNext(true);
            }
        }
    }

    /**
     * Requires selectedPackageInfo, which only a successful search sets.
     */
    public void postNotification() {
        Intent intent = new Intent(CandoApplication.Instance, AppDetailsActivity.class);
        intent.putExtra("namespace", selectedPackageInfo.packageName);
        intent.putExtra("review_notif", 0);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 1, so tapping opens the newly chosen package.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                CandoApplication.Instance, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(selectedPackageInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to '...' when the package is no longer installed and its label cannot be
        // read.
        CharSequence appName = applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "...";

        NotificationManager nm = (NotificationManager) CandoApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 means each new reminder replaces the previous one.
        nm.notify(0, ViewUtil.createNotification(
                CandoApplication.Instance.getString(R.string.review_app_title) + " " + appName,
                CandoApplication.Instance.getString(R.string.review_app_subtitle), pendingIntent));
    }
}
