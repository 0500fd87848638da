/*
 * Background task, scheduled on boot, that re-handles every message saved in PushDataSource
 * without sending acks, so due messages run now and future ones get their alarms set again.
 */
package com.lannedor.push;

import android.content.Context;

import com.lannedor.push.data.PushDataSource;
import com.lannedor.cando.common.task.Task;

import java.util.List;

class ScheduleSavedMessagesTask extends Task {
	Context context;

	public ScheduleSavedMessagesTask(Context context) {
		this.context = context;
	}

	@Override
	public void onExecute() {
		List<PushMessage> messages = PushDataSource.getInstance(context).getAllMessages();
		for (PushMessage message : messages)
			PushMessageHandler.getInstance().handleMessage(context, message, false);
	}
}
