package com.lannedor.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.concurrent.TimeUnit;

/**
 * The device's clock on Robolectric (set in robolectric.properties): Robolectric's own (the paused
 * looper's), except that a background thread's SystemClock.sleep takes its time, as on a phone;
 * Robolectric's returns at once and moves the clock on. The main thread's sleep stays Robolectric's.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.getMainLooper().isCurrentThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		// on a phone the thread sleeps the whole time, an interrupt only kept for after
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		boolean interrupted = false;
		for (long left; (left = end - System.nanoTime()) > 0;)
			try {
				TimeUnit.NANOSECONDS.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
