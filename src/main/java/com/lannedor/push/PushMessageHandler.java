/*
 * Turns incoming push payloads into actions. An XML string is parsed into a PushMessage, and the
 * message's target app is checked for a registered PayamadBroadcastReceiver, with an ack scheduled
 * if one is requested. A due message is then either forwarded by broadcast to another app or run
 * by the command handler for its command. A future one is saved and set as a wakeup alarm that
 * returns through COMMAND_LAUNCH_PUSHES.
 */
package com.lannedor.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.push.command.IPushCommand;
import com.lannedor.push.command.PushCustomCommand;
import com.lannedor.push.command.PushViewCommand;
import com.lannedor.push.data.PushDataSource;
import com.lannedor.push.util.TaskEngine;
import com.lannedor.push.util.xml.ModelParserUtil;
import com.lannedor.push.util.xml.XMLObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

class PushMessageHandler {

	private static PushMessageHandler instance;

	/**
	 * Maps the command string, matched case-sensitively, to its IPushCommand; only "View" and
	 * "Custom" are registered.
	 */
	HashMap commandHandlers = new HashMap();

	private PushMessageHandler() {
		commandHandlers.put("View", new PushViewCommand());
		commandHandlers.put("Custom", new PushCustomCommand());
	}

	public static PushMessageHandler getInstance() {
		if (instance == null)
			instance = new PushMessageHandler();
		return instance;
	}

	/**
	 * A parse failure returns null and is turned into an exception so the same catch logs it;
	 * nothing is scheduled for such a payload.
	 */
	public void handleMessage(Context context, String message, boolean sendAck) {
		try {
			PushMessage msg = parseMessage(message);
			if (msg == null)
				throw new Exception("Cannot parse push message");
			handleMessage(context, msg, sendAck);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void handleMessage(Context context, PushMessage message, boolean sendAck) {
		try {
			boolean validApp = true;

			// An empty app means this app. Otherwise the package counts as valid only if it has a
			// receiver for the action named after PayamadBroadcastReceiver's class.
			if (!TextUtils.isEmpty(message.app)) {
				validApp = false;
				Intent launchReceiverIntent = new Intent(PayamadBroadcastReceiver.class.getCanonicalName());
				launchReceiverIntent.setPackage(message.app);
				List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(launchReceiverIntent, 0);
				if (receivers != null && receivers.size() > 0)
					validApp = true;
			}

			// acknowledge only messages whose target app can receive them
			if (validApp && sendAck)
				TaskEngine.getInstance().schedule(new HandlerSendAckTask(this, message));

			// For example, a triggerDate of 0 or any past time runs now, while a time one hour
			// ahead takes the alarm branch.
			if (message.triggerDate <= 0 || message.triggerDate <= System.currentTimeMillis()) {
				// start other app's receiver if needed
				if (!TextUtils.isEmpty(message.app) && !context.getPackageName().equals(message.app)) {
					if (validApp) {
						Intent launchIntent = new Intent(PayamadBroadcastReceiver.class.getCanonicalName());
						launchIntent.setPackage(message.app);
						launchIntent.putExtra(PayamadBroadcastReceiver.EXTRA_COMMAND,
								PayamadBroadcastReceiver.COMMAND_LAUNCH_PUSHES);
						Bundle b = new Bundle();
						b.putParcelable(PayamadBroadcastReceiver.EXTRA_PUSH_MESSAGE, message);
						launchIntent.putExtra(PayamadBroadcastReceiver.EXTRA_PUSH_MESSAGE, b);
						context.sendBroadcast(launchIntent);
					}
					return;
				}

				IPushCommand commandHandler = (IPushCommand) commandHandlers.get(message.command);
				// An unknown or null command is logged through the catch, and the message is not
				// run.
				if (commandHandler == null)
					throw new Exception("Invalid push command=" + message.command);
				Log.i(Payamad.LOG_TAG, message.toString());
				commandHandler.runCommand(context, message);
			} else {
				// The message is stored so ScheduleSavedMessagesTask can set it again after a
				// reboot. An RTC_WAKEUP alarm then fires the launch broadcast at triggerDate.
				PushDataSource.getInstance(context).add(message);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent launchIntent = new Intent(context, PayamadBroadcastReceiver.class);
				launchIntent.putExtra(PayamadBroadcastReceiver.EXTRA_COMMAND, PayamadBroadcastReceiver.COMMAND_LAUNCH_PUSHES);
				Bundle b = new Bundle();
				b.putParcelable(PayamadBroadcastReceiver.EXTRA_PUSH_MESSAGE, message);
				launchIntent.putExtra(PayamadBroadcastReceiver.EXTRA_PUSH_MESSAGE, b);
				// The request code is the low 32 bits of the message id, so id "42" gives 42;
				// messages whose ids share those bits share one pending intent.
				PendingIntent pi = PendingIntent.getBroadcast(context, (int) Long.parseLong(message.id), launchIntent, 0);
				am.set(AlarmManager.RTC_WAKEUP, message.triggerDate, pi);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Any exception while reading the payload makes this method return null.
	 */
	PushMessage parseMessage(String message) {
		try {
			XMLObject root = ModelParserUtil.parse(message);

			PushMessage msg = new PushMessage();
			XMLObject pushObj = root.getFirstXMLObject("push");
			msg.id = pushObj.getFirstString("id");
			msg.app = pushObj.getFirstString("app");
			msg.command = pushObj.getFirstString("command");
			msg.target = pushObj.getFirstString("target");
			msg.altTarget = pushObj.getFirstString("alt-target");
			msg.title = pushObj.getFirstString("title");
			msg.subtitle = pushObj.getFirstString("subtitle");
			msg.icon = pushObj.getFirstString("icon");
			msg.desc = pushObj.getFirstString("desc");
			msg.forceShow = PushUtil.parseBoolean(pushObj.getFirstString("force"), false);
			msg.showDialog = PushUtil.parseBoolean(pushObj.getFirstString("show-dialog"), true);

			// exp-date is a local-time "yyyy-MM-dd HH:mm" string and takes precedence over
			// expire-date, which is parsed as a long. With neither, or with an unparsable
			// exp-date, expireDate is Long.MAX_VALUE.
			if (pushObj.containsKey("exp-date"))
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					msg.expireDate = df.parse(pushObj.getFirstString("exp-date")).getTime();
				} catch (Exception ex) {
					msg.expireDate = Long.MAX_VALUE;
					Log.i(Payamad.LOG_TAG, "Invalid <exp-date>: " + pushObj.getFirstString("exp-date"));
				}
			else if (pushObj.containsKey("expire-date"))
				msg.expireDate = PushUtil.parseLong(pushObj.getFirstString("expire-date"), Long.MAX_VALUE);
			else
				msg.expireDate = Long.MAX_VALUE;

			// Without a trigger-date the field keeps its default 0, so the message is due at once;
			// an unparsable value also becomes 0.
			if (pushObj.containsKey("trigger-date"))
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					msg.triggerDate = df.parse(pushObj.getFirstString("trigger-date")).getTime();
				} catch (Exception ex) {
					msg.triggerDate = 0;
					Log.i(Payamad.LOG_TAG, "Invalid <trigger-date>: " + pushObj.getFirstString("trigger-date"));
				}

			if (pushObj.containsKey("trigger-duration"))
				msg.triggerDuration = PushUtil.parseLong(pushObj.getFirstString("trigger-duration"), 0L);

			String showType = pushObj.getFirstString("show-type");
			// An unrecognised show type leaves showType at SHOWTYPE_NOTIFICATION, and both "inbox"
			// and "sms" map to SHOWTYPE_INBOX.
			if (!TextUtils.isEmpty(showType)) {
				if ("notification".equalsIgnoreCase(showType))
					msg.showType = PushMessage.SHOWTYPE_NOTIFICATION;
				else if ("inbox".equalsIgnoreCase(showType) || "sms".equalsIgnoreCase(showType))
					msg.showType = PushMessage.SHOWTYPE_INBOX;
			}

			return msg;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
