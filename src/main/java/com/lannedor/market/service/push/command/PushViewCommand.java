/*
 * Turns an unexpired PushMessage into a notification that opens msg.target, or msg.altTarget when
 * the first gives no valid intent, if offer notifications are on or the message forces display.
 */
package com.lannedor.market.service.push.command;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.lannedor.market.service.push.PushMessage;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.SystemPrefs;

public class PushViewCommand implements IPushCommand {
	public static final String COMMAND = "View";

	public PushViewCommand() {
	}

	@Override
	public String getCommand() {
		return COMMAND;
	}

	@Override
	public void runCommand(Context context, Handler uiHandler, PushMessage msg) {
		// expireDate is compared in epoch milliseconds; a message expiring exactly now is still
		// shown.
		if (msg.expireDate >= System.currentTimeMillis()) {
			// init runs first so the preference read below has the context.
			SystemPrefs.getInstance().init(context);
			if(SystemPrefs.getInstance().isShowOfferNotifications() || msg.forceShow==true){
			Intent main = null;
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				main = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.target));
				if (!AppUtil.isIntentValid(main)) {
					main = new Intent(Intent.ACTION_VIEW,Uri.parse(msg.altTarget));
					if (!AppUtil.isIntentValid(main))
						main = new Intent("");
				}
				main.putExtra("message", msg);
				// msg.hashCode() is both the request code and the notification id, so a message
				// with the same hash replaces the earlier notification instead of adding one.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,msg.hashCode(), main, 0);
				Notification notification = ViewUtil.createNotification(msg.title, msg.subtitle,pendingIntent);
				notificationManager.notify(msg.hashCode(), notification);
			}
		}
	}
}
