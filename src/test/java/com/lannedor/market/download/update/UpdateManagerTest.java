/*
 * Drives the update manager against the stub server. Apps are installed on the simulated device,
 * and both the app's start check and the update alarm trigger a refresh. The test waits until the
 * successful-refresh counter reaches the expected value, then checks the cached updates, the home
 * count, the notification and what the server recorded.
 */
package com.lannedor.market.download.update;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest extends ServerTestBase {

	Context app = RuntimeEnvironment.getApplication();
	int refreshed;

	@Before
	public void start() throws Exception {
		// the market's own latest version is this one
		server.route("CanDo/service/market/infoOf", r -> Reply.xml("<applicationInfoResponse><app><namespace>com.lannedor.market</namespace>"
				+ "<versionCode>1</versionCode></app></applicationInfoResponse>"));
		// A fresh manager for each test, so cached updates and refresh listeners from an earlier
		// test are gone.
		UpdateManager.Instance = new UpdateManager();
		UpdateManager.Instance.addUpdateRefreshListener(new UpdateManager.OnUpdateRefreshedListener() {
			@Override
			public void onUpdateRefreshed(boolean success) {
				// Only successful refreshes are counted, so a failed check never satisfies the
				// waits below.
				if (success)
					refreshed++;
			}
		});
	}

	/** The update alarm goes off. */
	void fireUpdateAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only alarms whose saved intent targets the update broadcast receiver are sent; alarms
		// armed for other purposes are left alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(UpdateBroadcastReceiver.class.getName()))
				alarm.operation.send();
	}

	List<String> updates() {
		List<String> namespaces = new ArrayList<>();
		for (PackageModel update : UpdateManager.Instance.getCachedUpdates())
			namespaces.add(update.namespace);
		return namespaces;
	}

	@Test
	public void anInstalledAppWithANewerVersionIsCountedOnTheHomeAndNotified() throws Exception {
		Host.install("org.rivertools.notes", 10);
		// the check when the app starts
		assertTrue(Host.settleUntil(() -> refreshed == 1, 20000));
		Activity home = Host.open(new Intent(app, MainActivity4.class));
		// The home screen's num view shows the update count, here 1 for the notes app.
		assertEquals("1", ((TextView) home.getWindow().getDecorView().findViewById(R.id.num)).getText().toString());

		// the next, from the daily alarm, notifies it
		fireUpdateAlarm();
		assertTrue(Host.settleUntil(() -> refreshed == 2, 20000));
		// Reads the notification with id 0; its text must name the first cached update's display
		// name.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		String text = Host.notificationTexts().get(0);
		assertTrue(text, text.contains(UpdateManager.Instance.getCachedUpdates().get(0).displayName + " has a new version"));
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MyStuffActivity.class.getName(), intent.getComponent().getClassName());
		// Tapping it opens my stuff at page 1, the updates page.
		assertEquals(1, intent.getIntExtra("page", 0));
	}

	@Test
	public void onlyANewerCatalogueVersionIsAnUpdateUntilItIsInstalled() throws Exception {
		Host.install("org.rivertools.notes", 10);
		Host.install("org.rivertools.flashlight", 5);
		Host.install("org.rivertools.chat", 9);
		assertTrue(Host.settleUntil(() -> refreshed == 1, 20000));
		// Of the three installed apps, only notes has a newer catalogue version.
		assertEquals("[org.rivertools.notes]", updates().toString());
		UpdateManager.UpdatePackageModel update = UpdateManager.Instance.getUpdates().get(0);
		// from holds the installed version 10 and to holds the catalogue's 12.
		assertEquals(10, update.from.versionCode);
		assertEquals(12, update.to.versionCode);

		// the package installer replaces it with the new version (Robolectric does not match the
		// manifest filter's data scheme, so the system's broadcast is handed to the receiver here)
		Host.install("org.rivertools.notes", 12);
		new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.rivertools.notes"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		// Once version 12 is installed and the broadcast is handled, the update leaves the cache
		// without another check.
		assertTrue(Host.settleUntil(() -> updates().isEmpty(), 20000));

		// and the next check tells the server of the new version
		fireUpdateAlarm();
		assertTrue(Host.settleUntil(() -> refreshed == 2, 20000));
		// The check after the alarm sends the installed version, so the server's device-app row
		// for notes reads 12.
		assertEquals("12", server.catalogue.find("device-app", "namespace", "org.rivertools.notes").get("version"));
		assertEquals("[]", updates().toString());
	}
}
