package com.lannedor.market.local;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import com.lannedor.download.DownloadManager;
import com.lannedor.download.UpdateManager;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Host;
import com.lannedor.util.MarketUtil;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyStuffActivityTest extends ServerTestBase {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcessState() throws Exception {
		// the installed apps, updates, downloads and observers the app keeps for the whole process
		ReflectionHelpers.setStaticField(MarketUtil.class, "userPackage", null);
		DownloadManager.getInstance().history().clear();
		ReflectionHelpers.setStaticField(com.lannedor.download.NotificationCenter.class, "observers", new java.util.HashMap<>());
		MarketUtil.loading = false;
		UpdateManager.lastUpdates = null;
		Host.install("org.rivertools.notes", 10);
		Host.install("org.blueowl.blocks", 21);
	}

	static List<String> namespaces(List<PackageModel> apps) {
		List<String> namespaces = new ArrayList<>();
		for (PackageModel app : apps)
			namespaces.add(app.getNamespace());
		return namespaces;
	}

	/** The list of the pager showing the adapter (behind its header rows). */
	static ListView listOf(android.view.ViewGroup pager, Object adapter) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) ((android.view.ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (list.getAdapter() == adapter || list.getAdapter() instanceof android.widget.HeaderViewListAdapter
					&& ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() == adapter)
				return list;
		}
		return null;
	}

	/**
	 * My stuff lists the installed apps (a tap opens the app of that row), the updates the server
	 * knows of (all of them installed at once), the signed-in user's purchases and the APKs the
	 * older download manager fetched.
	 */
	@Test
	public void installedUpdatesAndDownloads() throws Exception {
		ComponentName blocks = new ComponentName("org.blueowl.blocks", "org.blueowl.blocks.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(blocks);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(blocks, launcher);
		android.os.Bundle data = new android.os.Bundle();
		data.putString("UserID", "501");
		android.accounts.AccountManager.get(app).addAccountExplicitly(new android.accounts.Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", data);
		DownloadManager.getInstance().downloadApk(app, 1001, "org.rivertools.notes", "Quick Notes", 12, null);
		assertTrue(Host.settleUntil(() -> DownloadManager.getInstance().haveHistory("download:apk/1001") != null, 10000));

		MyStuffActivity stuff = (MyStuffActivity) Host.open(new Intent(app, MyStuffActivity.class));
		EndlessInstalledStuffAdapter.InstalledStuffAdapter installed = (EndlessInstalledStuffAdapter.InstalledStuffAdapter) stuff.installedStuffAdapter.getWrappedAdapter();
		assertTrue(Host.settleUntil(() -> installed.getCount() == 3, 10000));
		assertEquals(Arrays.asList("com.lannedor.market", "org.blueowl.blocks", "org.rivertools.notes"), namespaces(installed.items));
		assertTrue(Host.settleUntil(() -> stuff.updatedListAdapter.getWrappedAdapter().getCount() == 1, 10000));
		assertEquals("Quick Notes", ((PackageModel) stuff.updatedListAdapter.getWrappedAdapter().getItem(0)).getName());
		// an update's row opens the details screen of its kind: Quick Notes is an application
		stuff.pager.setCurrentItem(1);
		Host.settle(500);
		listOf(stuff.pager, stuff.updatedListAdapter).getChildAt(0).performClick();
		assertEquals(com.lannedor.market.apps.AppDetailActivity.class.getName(), Host.nextStarted(stuff).getComponent().getClassName());
		stuff.getActionBar_2().getItem(0).getItemView().performClick();
		com.lannedor.market.dialogs.ConfirmDialog.getInstance().getButtonYes().performClick();
		List<Intent> installers = new ArrayList<>();
		assertTrue(Host.settleUntil(() -> installers.addAll(Host.sentOut()) || !installers.isEmpty(), 10000));
		assertTrue(installers.get(0).getDataString().endsWith("/org.rivertools.notes/APK_12.apk"));

		stuff.pager.setCurrentItem(3);
		assertTrue(Host.settleUntil(() -> stuff.downloadItemAdapter.getWrappedAdapter().getCount() == 1, 10000));
		assertEquals("Quick Notes", ((PackageModel) stuff.downloadItemAdapter.getWrappedAdapter().getItem(0)).getName());
		assertTrue(Host.settleUntil(() -> stuff.purchasedListAdapter.getWrappedAdapter().getCount() == 1, 10000));
		assertEquals("Desert Racer", ((PackageModel) stuff.purchasedListAdapter.getWrappedAdapter().getItem(0)).getName());

		stuff.pager.setCurrentItem(0);
		Host.settle(500);
		// the list's rows: the welcome header, then the apps by name
		listOf(stuff.pager, stuff.installedStuffAdapter).getChildAt(2).performClick();
		assertEquals("org.blueowl.blocks", Host.nextStarted(stuff).getComponent().getPackageName());
	}

	/** A signed-in user's tap on an installed app without a launcher activity says so instead of crashing. */
	@Test
	public void installedAppWithoutLauncher() throws Exception {
		addSara();
		android.content.pm.PackageInfo keyboard = new android.content.pm.PackageInfo();
		keyboard.packageName = "org.rivertools.keyboard";
		keyboard.applicationInfo = new android.content.pm.ApplicationInfo();
		keyboard.applicationInfo.packageName = keyboard.packageName;
		shadowOf(app.getPackageManager()).installPackage(keyboard);
		MyStuffActivity stuff = (MyStuffActivity) Host.open(new Intent(app, MyStuffActivity.class));
		EndlessInstalledStuffAdapter.InstalledStuffAdapter installed = (EndlessInstalledStuffAdapter.InstalledStuffAdapter) stuff.installedStuffAdapter.getWrappedAdapter();
		assertTrue(Host.settleUntil(() -> installed.getCount() == 4, 10000));
		Host.settle(500);
		// the welcome header, then the apps by name
		listOf(stuff.pager, stuff.installedStuffAdapter).getChildAt(1 + namespaces(installed.items).indexOf("org.rivertools.keyboard")).performClick();
		assertTrue(Host.toasts().contains("Cannot find front activity of the item"));
	}

	/** Update all asked for on a new my stuff screen, while an earlier one still shows the question, asks on the new one. */
	@Test
	public void updateAllAskedOnANewScreen() throws Exception {
		MyStuffActivity first = (MyStuffActivity) Host.open(new Intent(app, MyStuffActivity.class));
		first.getActionBar_2().getItem(0).getItemView().performClick();
		MyStuffActivity again = (MyStuffActivity) Host.open(new Intent(app, MyStuffActivity.class));
		again.getActionBar_2().getItem(0).getItemView().performClick();
		assertEquals(again.getWindow().getDecorView(), com.lannedor.market.dialogs.ConfirmDialog.getInstance().getButtonYes().getRootView());
	}

	/**
	 * A load asked for while the cache is full leaves no scan for the installed list to wait on; a
	 * package's install broadcast keeps the new app in the list and the shared cache; the updates
	 * reload before their list ever loaded.
	 */
	@Test
	public void installBroadcastAndReloads() throws Exception {
		MarketUtil.forceLoad(app);
		MarketUtil.lazyLoadAllApps(app);
		MyStuffActivity stuff = (MyStuffActivity) Host.open(new Intent(app, MyStuffActivity.class));
		EndlessInstalledStuffAdapter.InstalledStuffAdapter installed = (EndlessInstalledStuffAdapter.InstalledStuffAdapter) stuff.installedStuffAdapter.getWrappedAdapter();
		assertTrue(Host.settleUntil(() -> installed.getCount() == 3, 10000));

		Host.registerReceiversWithData();
		Host.install("org.rivertools.flashlight", 5);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.rivertools.flashlight")));
		Host.settle(1000);
		assertEquals(4, installed.getCount());
		assertTrue(namespaces(MarketUtil.getUserPackages()).contains("org.rivertools.flashlight"));

		UpdateManager.lastUpdates = null;
		MyStuffActivity created = Robolectric.buildActivity(MyStuffActivity.class).create().get();
		created.updatedListAdapter.reloadData();
		assertEquals(1, created.updatedListAdapter.getWrappedAdapter().getCount());
	}
}
