/*
 * Background task that asks the push service to acknowledge a message whose target is being
 * opened, sending Command 2 and the message id in an intent addressed by the service's class name.
 */
package com.lannedor.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannedor.cando.common.task.Task;

class ReceiverSendAckTask extends Task {

	final PayamadBroadcastReceiver receiver;
	Context context;
	PushMessage message;

	public ReceiverSendAckTask(PayamadBroadcastReceiver receiver, Context context, PushMessage message) {
		this.receiver = receiver;
		this.context = context;
		this.message = message;
	}

	@Override
	public void onExecute() {
		try {
			Intent serviceIntent = new Intent(PushService.class.getCanonicalName());
			String runningPackage = PushUtil.getRunningServicePackageName(context);
			// The intent goes to the package whose push service is running, falling back to this
			// app's package when none is reported.
			serviceIntent.setPackage(TextUtils.isEmpty(runningPackage) ? context.getPackageName() : runningPackage);
			serviceIntent.putExtra("Command", 2);
			serviceIntent.putExtra("MessageId", Long.parseLong(message.id));
			Payamad.getInstance().getContext().startService(serviceIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
