/*
 * Entry point for system broadcasts and the library's own intents. Boot completion and user
 * presence start the push service, and package removal restarts it only when no running service is
 * found. The integer "command" extra selects starting the service, launching a delivered or
 * scheduled push message, or opening a message's target. Those three commands take a short partial
 * wake lock so the CPU stays on while the work is handed off.
 */
package com.lannedor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.push.util.TaskEngine;

public class PayamadBroadcastReceiver extends BroadcastReceiver {

	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_TARGET = "Target";
	public static final String EXTRA_PUSH_MESSAGE = "PushMessage";

	public static final int COMMAND_START_SERVICE = 1001;
	public static final int COMMAND_LAUNCH_PUSHES = 1002;
	public static final int COMMAND_GOTO_TARGET = 1003;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Intents without a command extra read as 0, which the switch below ignores.
		int command = intent.getIntExtra(EXTRA_COMMAND, 0);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
			commandBootCompleted(context, intent);
		else if (Intent.ACTION_USER_PRESENT.equals(action))
			commandUserPresent(context, intent);
		// This is a separate if, not part of the chain above, so boot and user-present intents
		// also reach the command switch; without a command extra they stop at case 0.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// When a package is removed, restart the push service if none is
			// running anymore
			int ver = PushUtil.getRunningServiceVersion(context);
			if (ver <= 0)
				startService(context);
		} else {
			switch (command) {
			case 0:
				break;
			case COMMAND_START_SERVICE:
				commandStartService(context, intent);
				break;
			case COMMAND_LAUNCH_PUSHES:
				commandLaunchPushes(context, intent);
				break;
			case COMMAND_GOTO_TARGET:
				commandGotoTarget(context, intent);
				break;
			default:
				// Unknown command
				break;
			}
		}
	}

	private void commandBootCompleted(Context context, Intent intent) {
		try {
			Log.i(Payamad.LOG_TAG,
					"Boot Completed. Push service is setting up...");
			startService(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Each step has its own try, so a failure to start the service does not stop saved
		// messages from being rescheduled; their alarms do not survive a reboot.
		try {
			Log.i(Payamad.LOG_TAG,
					"Boot Completed. Push service is scheduling pending push messages...");
			// reschedule all pending push messages
			TaskEngine.getInstance().schedule(
					new ScheduleSavedMessagesTask(context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void commandUserPresent(Context context, Intent intent) {
		try {
			Log.i(Payamad.LOG_TAG,
					"User Present. Start push service if it's not working currently!");
			startService(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void commandStartService(Context context, Intent intent) {
		Log.i(Payamad.LOG_TAG, "Starting push receiver triggered.");

		// acquire the wake lock for keeping CPU on and wake the service
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "StartPushWakeLock");
		// The 5000 ms timeout releases the lock automatically; it is not released anywhere else.
		wakeLock.acquire(5000);

		// start the service and schedule the next
		PushService.start(context);
		PushService.scheduleNext(context);
	}

	private void commandLaunchPushes(Context context, Intent intent) {
		// acquire the wake lock for keeping CPU on and wake the service
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire(5000);

		// The message arrives wrapped in a Bundle under the same key, matching how
		// PushMessageHandler builds launch intents.
		Bundle b = intent.getParcelableExtra(EXTRA_PUSH_MESSAGE);
		PushMessage msg = b.getParcelable(EXTRA_PUSH_MESSAGE);
		// sendAck is false, so handling this launch schedules no HandlerSendAckTask.
		PushMessageHandler.getInstance().handleMessage(context, msg, false);
	}

	private void commandGotoTarget(Context context, Intent intent) {
		// acquire the wake lock for keeping CPU on and wake the service
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire(5000);

		try {
			String target = intent.getStringExtra(EXTRA_TARGET);
			PushMessage message = intent.getParcelableExtra(EXTRA_PUSH_MESSAGE);

			// First, schedule the ACK task
			TaskEngine.getInstance().schedule(
					new ReceiverSendAckTask(this, context, message));

			// An empty or missing target only sends the ack. Otherwise the target is opened as a
			// URI with ACTION_VIEW, and the new-task flag is required because a receiver's context
			// is not an Activity.
			if (!TextUtils.isEmpty(target)) {
				Intent browse = new Intent(Intent.ACTION_VIEW,
						Uri.parse(target));
				browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(browse);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shared by the boot, user-present and package-removed paths: it starts the service now and
	 * schedules the next start through PushService.scheduleNext.
	 */
	private static void startService(Context context) {
		// start the service and schedule the next
		PushService.start(context);
		PushService.scheduleNext(context);
	}
}
