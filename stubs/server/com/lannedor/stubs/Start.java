package com.lannedor.stubs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see the README): runs the app on Robolectric as its host, with the
 * stand-in servers on 127.0.0.1 and the app's setting pointed at them (-Dserver=off leaves them
 * stopped), opens the manifest's launcher or what -Dlaunch names (an activity class, ".x.Y" for
 * com.lannedor.market.x.Y, or a URI), prints the window's visible texts and writes
 * target/screen.png. With -Dpush="<push>...</push>..." the device's push clients log in to the
 * push server stand-in, which sends it those messages (-Dwait=SECONDS: then the device restarts
 * and that much time passes), and the newest notification is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MarketServer server = "off".equals(System.getProperty("server")) ? null : new MarketServer().start();
		PushServer push = server != null ? new PushServer().start() : null;
		// with the servers off, the settings point at a port where nothing listens
		Host.pointAppAt(server != null ? server.host() : "127.0.0.1:9", push != null ? push.host() : "127.0.0.1:9");
		try {
			Intent intent = Host.intentFor(System.getProperty("launch", ""));
			Activity activity = Host.open(intent);
			Host.settle(Long.getLong("settle", 3000));
			// -Dpush: the push clients log in and the device gets these <push> messages (-Dwait: then a reboot and that many seconds)
			Activity tapped = push != null && System.getProperty("push") != null
					? Host.receivePush(push, System.getProperty("push"), Long.getLong("wait", 0)) : null;
			if (tapped != null)
				activity = tapped;
			System.out.println("== " + activity.getClass().getName());
			for (String text : Host.visibleTexts(activity))
				System.out.println(text);
			for (String text : Host.dialogTexts())
				System.out.println("dialog: " + text);
			File png = new File("target/screen.png");
			Host.screenshot(activity, png);
			System.out.println("== screenshot: " + png.getPath());
		} finally {
			if (push != null)
				push.stop();
			if (server != null)
				server.stop();
		}
	}
}
