package com.lannedor.market;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.dialogs.NetworkErrorDialog;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.external.service.SyncServiceCaller;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketHomeActivityTest extends ServerTestBase {

	/** The featured items fill banners, spear rows and hive; the services start 15 s later. */
	@Test
	public void featuredItemsFillTheHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MarketHomeActivity home = (MarketHomeActivity) Host.open(new Intent(app, MarketHomeActivity.class));
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(home).contains("Friends Chat"), 15000));
		assertTrue(server.calls.contains("GET CanDo/service/market/home-items"));
		assertTrue(Host.visibleTexts(home).containsAll(java.util.Arrays.asList(
				"Quick Notes", "Falling Blocks", "Flashlight", "Desert Racer", "Pocket Dictionary", "Memory Cards", "Friends Chat")));

		// item 0, a game, on the top banner with its image (the stand-in's 306 px wide banner 21)
		View banner = home.findViewById(R.id.top_banner);
		assertTrue(Host.settleUntil(() -> ReflectionHelpers.getField(banner, "bitmap") != null, 5000));
		assertEquals(306, ((Bitmap) ReflectionHelpers.getField(banner, "bitmap")).getWidth());
		assertOpens(home, banner, GameDetailActivity.class, 2001);
		// item 1 on the app row, item 2 on the game row, item 6 the first hive cell
		assertOpens(home, home.findViewById(R.id.app_row).findViewById(R.id.spear_right), AppDetailActivity.class, 1001);
		assertOpens(home, home.findViewById(R.id.game_row).findViewById(R.id.spear_right), GameDetailActivity.class, 2001);
		ViewGroup hive = (ViewGroup) home.findViewById(R.id.hive_layout);
		assertOpens(home, hive.getChildAt(0), AppDetailActivity.class, 1001);
		// item 5, a link, on the middle banner
		home.findViewById(R.id.middle_banner).performClick();
		assertEquals("cando://list?filter=new", Host.nextStarted(home).getDataString());

		Host.startedServices();
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals(java.util.Arrays.asList(MarketUpdaterService.class.getName(), SyncServiceCaller.class.getName()), Host.startedServices());
	}

	/** Without the server the network dialog comes up; its retry loads the home once it is back, and again. */
	@Test
	public void networkDialogRetriesTheHome() throws Exception {
		Host.pointAppAt("127.0.0.1:9");
		MarketHomeActivity home = (MarketHomeActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), MarketHomeActivity.class));
		assertTrue(Host.settleUntil(home::isDialogActive, 10000));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.top_layer).getVisibility());

		Host.pointAppAt(server.host());
		ViewGroup content = home.getContentView();
		((NetworkErrorDialog) content.getChildAt(content.getChildCount() - 1)).getRetry().performClick();
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(home).contains("Friends Chat"), 15000));
		assertFalse(home.isDialogActive());

		// a second reload shows the hive again, not a second hive over the first
		ViewGroup hive = (ViewGroup) home.findViewById(R.id.hive_layout);
		int cells = hive.getChildCount();
		home.reloadActivity();
		assertTrue(Host.settleUntil(() -> home.findViewById(R.id.top_layer).getVisibility() == View.VISIBLE, 15000));
		Host.settle(1500);
		assertEquals(cells, hive.getChildCount());
	}

	static void assertOpens(MarketHomeActivity home, View view, Class<?> screen, long itemId) {
		view.performClick();
		Intent started = Host.nextStarted(home);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(itemId, started.getLongExtra("item-id", 0));
	}
}
