/*
 * Callback that NotificationCenter.notify calls on a background thread with the posted Intent.
 */
package com.lannedor.download;

import android.content.Intent;

public interface NotificationObserver {
	void onReceiveAction(Intent intent);
}
