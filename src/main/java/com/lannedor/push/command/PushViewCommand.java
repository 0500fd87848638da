package com.lannedor.push.command;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lannedor.push.PayamadBroadcastReceiver;
import com.lannedor.push.PushMessage;
import com.lannedor.push.PushService;
import com.lannedor.push.data.PushDataSource;

/**
 * "View": posts a notification with the message's title and subtitle, unless the message has
 * expired. Tapping it sends COMMAND_GOTO_TARGET to PayamadBroadcastReceiver, which acknowledges
 * the click and opens the target (alt-target when nothing opens the target). The icons are the
 * PushService meta-data SmallIcon and LargeIcon.
 */
public class PushViewCommand implements IPushCommand {

	@Override
	public void runCommand(Context context, PushMessage message) {
		// a message that has run (or expired) is no longer kept for a later trigger
		PushDataSource.getInstance(context).removeMessageById(message.id);

		if (message.expireDate < System.currentTimeMillis())
			return;

		String target = message.target;
		if (TextUtils.isEmpty(target) || context.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse(target)), 0).isEmpty())
			target = message.altTarget;

		Intent intent = new Intent(context, PayamadBroadcastReceiver.class);
		intent.putExtra(PayamadBroadcastReceiver.EXTRA_COMMAND, PayamadBroadcastReceiver.COMMAND_GOTO_TARGET);
		intent.putExtra(PayamadBroadcastReceiver.EXTRA_TARGET, target);
		intent.putExtra(PayamadBroadcastReceiver.EXTRA_PUSH_MESSAGE, message);
		int notificationId = message.id != null ? message.id.hashCode() : 0;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		int smallIcon = PushService.getSmallIconResourceId();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon)
				.setContentTitle(message.title)
				.setContentText(message.subtitle)
				.setTicker(message.title)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		if (PushService.getLargeIconResourceId() != 0)
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), PushService.getLargeIconResourceId()));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, builder.getNotification());
	}
}
