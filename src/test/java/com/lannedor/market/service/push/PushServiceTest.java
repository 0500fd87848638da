package com.lannedor.market.service.push;

import android.app.Notification;

import com.lannedor.market.user.Device;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	PushServer push;

	@Before
	public void startPushServer() throws Exception {
		push = new PushServer().start();
		Host.pointAppAt("127.0.0.1:9", push.host());
	}

	@After
	public void stopPushServer() {
		push.stop();
	}

	@Test
	public void logsInAsTheDeviceAndNotifiesAViewMessage() throws Exception {
		Host.runServices();
		Host.passTime(11000);
		assertTrue(push.awaitLogin(Device.DEVICE_ID, 10000));
		push.send(Device.DEVICE_ID, "<push><id>7</id><command>View</command><target>cando://details?id=1001</target>"
				+ "<title>New game</title><subtitle>Play it</subtitle></push>");
		List<Notification> posted = awaitNotifications(1);
		assertEquals("New game", Host.texts(posted.get(0)).get(0));
	}

	static List<Notification> awaitNotifications(int count) throws InterruptedException {
		for (int i = 0; i < 100 && Host.notifications().size() < count; i++)
			Thread.sleep(50);
		return Host.notifications();
	}
}
