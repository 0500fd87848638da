/*
 * Handles a push message whose target link leads nowhere and whose alt-target names app 1001, then
 * taps the notification it posts. The opened screen must be AppDetailsActivity, and after time
 * passes a dialog must show the push's title and then its subtitle.
 */
package com.lannedor.market.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.service.push.PushMessageHandler;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseNotificationActivityTest {

	@Test
	public void tappingAPushOpensItsAltTargetWithTheMessageDialog() throws Exception {
		Host.pointAppAt("127.0.0.1:9");
		new PushMessageHandler().handleMessage(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				"<push><command>View</command><target>nothing://opens-this</target><alt-target>cando://details?id=1001</alt-target>"
						+ "<title>New game</title><subtitle>Play it</subtitle></push>");
		Activity target = Host.tap(Host.notifications().get(0));
		assertTrue(target instanceof AppDetailsActivity);
		// The message dialog appears only after time has passed, so one second is run before its
		// texts are read.
		Host.passTime(1000);
		assertEquals("New game", Host.dialogTexts().get(0));
		assertEquals("Play it", Host.dialogTexts().get(1));
	}
}
