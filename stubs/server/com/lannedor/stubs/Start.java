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
 * com.lannedor.market.x.Y, a URI, or "am start" options: see Host.intentFor) or, with -Dquery, the
 * search for that text, plays the user's steps -Dsteps names (see Host.play), prints the window's
 * visible texts, the dialog's, the popup's, the toasts shown, the intents sent to the device's other apps, the
 * notifications showing and the alarms set, and writes target/screen.png (and target/widget-ID.png
 * for each widget a step placed). -Dinstalled=ns:version,... puts the user's apps on the device
 * first; -Dcaller=PACKAGE opens the screen for a result of that app, and prints the result. With
 * -Dpush="<push>...</push>..." the device's push clients log in to the push server stand-in, which sends it those messages (-Dwait=SECONDS: then the device restarts and that much
 * time passes), and the newest notification is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MarketServer server = "off".equals(System.getProperty("server")) ? null : new MarketServer().start();
		PushServer push = server != null ? new PushServer().start() : null;
		if (push != null)
			server.notificationHost = push.host();
		if (server != null)
			server.busy = "busy".equals(System.getProperty("server"));
		// with the servers off, the settings point at a port where nothing listens
		Host.pointAppAt(server != null ? server.host() : "127.0.0.1:9", push != null ? push.host() : "127.0.0.1:9");
		Host.registerReceiversWithData();
		Host.equip();
		// The native graphics keep one JNI environment for their first file or buffer call, so
		// that call is made here, before the app's image threads can make it at the same time.
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
				.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		try {
			// -Dinstalled=org.example.app:3,...: the user's apps on the device, with their versions
			for (String app : System.getProperty("installed", "").split(","))
				if (app.contains(":"))
					Host.install(app.substring(0, app.indexOf(':')), Integer.parseInt(app.substring(app.indexOf(':') + 1)));
			Intent intent = System.getProperty("query") != null ? Host.searchIntent(System.getProperty("query"))
					: Host.intentFor(System.getProperty("launch", ""));
			// -Dcaller=PACKAGE: that app (installed if it is not) opens the screen for a result
			String caller = System.getProperty("caller");
			if (caller != null && !Host.installed(caller))
				Host.install(caller, 1);
			Activity called = Host.open(intent, caller);
			Activity activity = Host.play(called, System.getProperty("steps", ""));
			Host.settle(Long.getLong("settle", 3000));
			// -Dpush: the push clients log in and the device gets these <push> messages (-Dwait: then a reboot and that many seconds)
			Activity tapped = push != null && System.getProperty("push") != null
					? Host.receivePush(push, System.getProperty("push"), Long.getLong("wait", 0)) : null;
			if (tapped != null)
				activity = tapped;
			if (caller != null && called.isFinishing())
				System.out.println("result to " + caller + ": " + org.robolectric.Shadows.shadowOf(called).getResultCode() + " "
						+ (org.robolectric.Shadows.shadowOf(called).getResultIntent() != null
						? org.robolectric.Shadows.shadowOf(called).getResultIntent().getExtras() : ""));
			System.out.println("== " + activity.getClass().getName());
			for (String text : Host.visibleTexts(activity))
				System.out.println(text);
			for (String text : Host.dialogTexts())
				System.out.println("dialog: " + text);
			for (String text : Host.popupTexts())
				System.out.println("popup: " + text);
			for (String text : Host.toasts())
				System.out.println("toast: " + text);
			for (Intent sent : Host.sentOut())
				System.out.println("sent: " + sent.toUri(0) + (sent.getExtras() != null ? " " + sent.getExtras() : "")
						+ (sent.getData() != null && "file".equals(sent.getData().getScheme())
						? " (" + new File(sent.getData().getPath()).length() + " bytes)" : ""));
			for (String text : Host.notificationTexts())
				System.out.println("notification: " + text);
			for (String alarm : Host.alarms())
				System.out.println("alarm: " + alarm);
			for (java.util.Map.Entry<Integer, android.content.ComponentName> widget : Host.widgets.entrySet()) {
				File drawn = new File("target/widget-" + widget.getKey() + ".png");
				Host.draw(Host.widgetView(widget.getKey()), drawn);
				System.out.println("widget: " + widget.getValue().getShortClassName() + " " + widget.getKey() + ": " + drawn.getPath());
			}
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
