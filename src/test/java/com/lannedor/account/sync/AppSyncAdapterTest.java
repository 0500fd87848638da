package com.lannedor.account.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.external.service.SyncServiceCaller;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.util.MarketUtil;
import com.lannedor.stubs.ServerTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSyncAdapterTest extends ServerTestBase {

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * The daily sync caller asks the system to sync the signed-in user's account; the sync adapter
	 * then sends the device's apps to the server, and the caller comes again a day later.
	 */
	@Test
	public void syncSendsTheInstalledApps() throws Exception {
		Host.install("org.rivertools.notes", 10);
		Host.install("org.blueowl.blocks", 21);
		MarketUtil.forceLoad(app);
		Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");
		Bundle data = new Bundle();
		data.putString("UserID", "501");
		AccountManager.get(app).addAccountExplicitly(sara, "secret12", data);
		ContentResolver.setSyncAutomatically(sara, PackageModelProvider.PROVIDER_NAME, true);

		long now = System.currentTimeMillis();
		Host.startService(new Intent(app, SyncServiceCaller.class));
		assertTrue(server.calls.contains("POST CanDo/service/sync/fromDevice"));
		List<String> synced = new ArrayList<>();
		for (Catalogue.Item item : server.catalogue.all("synced-app"))
			if ("501".equals(item.get("user")))
				synced.add(item.get("namespace") + " " + item.get("versionCode"));
		assertTrue(synced.contains("org.rivertools.notes 10"));
		assertTrue(synced.contains("org.blueowl.blocks 21"));
		// the app's start arms alarms of its own (updates, rate prompt, push): this one is the service's
		long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(alarm -> SyncServiceCaller.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				.findFirst().get().triggerAtTime;
		assertTrue(Math.abs(next - now - 24 * 3600000L) < 60000);
	}

	/** After the device starts, the older startup receiver starts the update service. */
	@Test
	public void bootStartsTheUpdater() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(200);
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (started != null && !MarketUpdaterService.class.getName().equals(started.getComponent().getClassName()));
		assertEquals(MarketUpdaterService.class.getName(), started.getComponent().getClassName());
	}
}
