package com.lannedor.push.command;

import android.content.Context;
import android.util.Log;

import com.lannedor.push.CustomPushReceiver;
import com.lannedor.push.Payamad;
import com.lannedor.push.PushMessage;
import com.lannedor.push.PushService;
import com.lannedor.push.data.PushDataSource;

/**
 * "Custom": hands the message to the host app's CustomPushReceiver (the class the PushService
 * meta-data CustomPushReceiver names); the message's target is the custom command and its desc
 * the extra data.
 */
public class PushCustomCommand implements IPushCommand {

	@Override
	public void runCommand(Context context, PushMessage message) {
		PushDataSource.getInstance(context).removeMessageById(message.id);

		CustomPushReceiver receiver = PushService.getCustomPushReceiver();
		if (receiver != null)
			receiver.onPushMessageReceived(message.target, message.desc);
		else
			Log.i(Payamad.LOG_TAG, "No CustomPushReceiver for " + message.toString());
	}
}
