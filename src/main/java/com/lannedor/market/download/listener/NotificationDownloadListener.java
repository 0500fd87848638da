/*
 * Shows one ongoing notification per package with its name, a progress bar, the percent and the
 * speed. The notification is keyed by the package's namespace as tag and its id as number.
 * onDownloadStarted builds the notification and must run before onDownloadProgress, which only
 * updates the stored one. Completed, canceled and failed remove it, and the two "completely"
 * events are left to the base class.
 */
package com.lannedor.market.download.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.StringUtil;

/**
 * Update download progress to Notification Center
 *
 */
public class NotificationDownloadListener extends DownloadListener
{
	PackageModel pack;
	Notification notif;
	/**
	 * Percent last sent to the notification manager, used to skip repeated updates.
	 */
	int lastPercent;
	NotificationManager notificationManager;
	
	public NotificationDownloadListener(PackageModel pack)
	{
		this.pack = pack;
		this.notificationManager = (NotificationManager) CandoApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override public void onDownloadStarted(BaseModel downloadItem, long length, long downloaded, int percent)
	{
		RemoteViews remoteViews = new RemoteViews(CandoApplication.Instance.getPackageName(), R.layout.layout_notification);
		remoteViews.setTextViewText(R.id.textview_package_name, pack.name);
		remoteViews.setProgressBar(R.id.progressbar_status, 100, percent, false);
		remoteViews.setTextViewText(R.id.textview_progress_percent, percent+"%");
		remoteViews.setTextViewText(R.id.textview_download_speed, "0 KB/s");

		Intent intent = new Intent(CandoApplication.Instance, AppDetailsActivity.class);
		intent.putExtra("package", pack);
		intent.putExtra("caller", "caller_notif");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the package's hash code; FLAG_UPDATE_CURRENT makes a later start
		// with the same code replace the extras of the existing pending intent.
		PendingIntent pending = PendingIntent.getActivity(CandoApplication.Instance, pack.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notif = new Notification(R.drawable.ic_launcher, "Downloading "+pack.name+"...", System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the user from dismissing the notification while the download runs.
		notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;
		notif.contentView = remoteViews;
		notif.contentIntent = pending;
		
		// The long id is cast to int, and this tag and id pair must match the one the cancel calls
		// below use.
		notificationManager.notify(pack.namespace, (int) pack.id, notif);
		lastPercent = percent;
	}

	@Override public void onDownloadProgress(BaseModel downloadItem, long length, long downloaded, int percent, double speed)
	{
		// Reposts only when the whole percent changes: a run of calls that all report 42 after 41
		// costs a single notify.
		if(percent != lastPercent)
		{
			notif.contentView.setTextViewText(R.id.textview_progress_percent, percent+"%");
			notif.contentView.setProgressBar(R.id.progressbar_status, 100, percent, false);
			
			notificationManager.notify(pack.namespace, (int) pack.id, notif);
			lastPercent = percent;
			
			// The speed text is set after notify, so it shows when the next percent change reposts
			// the notification.
			String downloadSpeed = StringUtil.formatSpeed(speed);
			notif.contentView.setTextViewText(R.id.textview_download_speed, downloadSpeed);
		}
	}

	@Override public void onDownloadCompleted(BaseModel downloadItem, String filename)
	{
		// Uses the same tag and id as notify, so this removes this download's notification.
		notificationManager.cancel(pack.namespace, (int) pack.id);
	}

	@Override public void onDownloadCanceled(BaseModel downloadItem)
	{
		notificationManager.cancel(pack.namespace, (int) pack.id);
	}

	@Override public void onDownloadFailed(BaseModel downloadItem, DownloadException de)
	{
		notificationManager.cancel(pack.namespace, (int) pack.id);
	}
}
