/*
 * Runs a background thread with its own Looper and puts a Handler for that loop into the service's
 * serviceHandler. A message with code 0 quits the loop and ends the thread.
 */
package com.lannedor.market.service.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LoopThread extends Thread {

	final PushService service;

	public LoopThread(PushService service) {
		super("PushLoopThread");

		this.service = service;
	}

	@Override
	public void run() {
		Looper.prepare();

		service.serviceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// message code 0 stops the loop
				if (msg.what == 0) {
					Looper.myLooper().quit();
				}
			}
		};

		Looper.loop();
	}
}
