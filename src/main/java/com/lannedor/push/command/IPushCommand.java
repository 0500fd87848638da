package com.lannedor.push.command;

import android.content.Context;

import com.lannedor.push.PushMessage;

/**
 * What PushMessageHandler runs for a message, chosen by its command name.
 */
public interface IPushCommand {
	void runCommand(Context context, PushMessage message);
}
