/*
 * Pairs a command name with an action run on a PushMessage.
 */
package com.lannedor.market.service.push.command;

import android.content.Context;
import android.os.Handler;

import com.lannedor.market.service.push.PushMessage;

public interface IPushCommand {
	String getCommand();
	void runCommand(Context context, Handler uiHandler, PushMessage msg);
}
