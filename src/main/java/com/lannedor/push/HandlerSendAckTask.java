/*
 * Background task that asks this app's own PushService to acknowledge a handled push message,
 * sending Command 1 and the message id.
 */
package com.lannedor.push;

import android.content.Intent;

import com.lannedor.cando.common.task.Task;

class HandlerSendAckTask extends Task {

	final PushMessageHandler handler;
	PushMessage message;

	public HandlerSendAckTask(PushMessageHandler handler, PushMessage message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public void onExecute() {
		try {
			Intent serviceIntent = new Intent(Payamad.getInstance().getContext(), PushService.class);
			serviceIntent.putExtra("Command", 1);
			// A null or non-numeric id throws here, and the catch only logs it, so the service is
			// not started.
			serviceIntent.putExtra("MessageId", Long.parseLong(message.id));
			Payamad.getInstance().getContext().startService(serviceIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
