package com.lannedor.push;

public interface CustomPushReceiver {
	/**
	 * @param command
	 *            Custom command string
	 * @param data
	 *            Extra data
	 */
	void onPushMessageReceived(String command, String data);
}
