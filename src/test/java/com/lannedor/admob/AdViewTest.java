/*
 * Runs the ad view inside the details screen opened on an app's deep link, with ads served by the
 * stub server. The view shows one ad content view at a time and swaps it for the server's next ad
 * each time the refresh interval passes on the main looper. When closed, it hides both itself and
 * its surrounding frame. Tests advance the main looper by AdView.DEFAULT_REFRESH_INTERVAL and then
 * settle, so the background request and its reply can land.
 */
package com.lannedor.admob;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.a.a.a.p;
import com.lannedor.admob.view.AdImageView;
import com.lannedor.admob.webkit.AdWebView;
import com.lannedor.market.R;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends ServerTestBase {

	@Test
	public void detailsScreenShowsTheServersAdRunsItsClickRefreshesAndCloses() throws Exception {
		Activity activity = Host.open(Host.intentFor("cando://details?id=1001"));
		AdView ad = (AdView) activity.findViewById(R.id.adView);
		View frame = activity.findViewById(R.id.mainLayout);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.VISIBLE, frame.getVisibility());
		// The first served ad is an image ad.
		assertTrue(ad.adContentView instanceof AdImageView);

		ad.adContentView.performClick();
		// Settling lets the click reach the server and lets the action start its activity.
		Host.settle(1000);
		Intent started = Host.nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("cando://details?id=2001", started.getDataString());
		List<Catalogue.Item> clicks = server.catalogue.all("click");
		// The server stores the click with adv 501 and trc t1.
		assertEquals("501", clicks.get(0).get("adv"));
		assertEquals("t1", clicks.get(0).get("trc"));
		List<Map<String, String>> hits = p.a((android.content.Context) activity).getHits();
		assertEquals("ad_click", hits.get(hits.size() - 1).get("action"));

		// the next ad after the refresh interval: the server's web ad, on its cached page
		ShadowLooper.idleMainLooper(AdView.DEFAULT_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
		Host.settle(1000);
		assertTrue(ad.adContentView instanceof AdWebView);
		assertTrue(shadowOf((AdWebView) ad.adContentView).getLastLoadedUrl().endsWith("/502/index.html"));

		ad.closeButton.performClick();
		// Closing hides both the ad and the main layout frame.
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, frame.getVisibility());
		// A further full interval after closing brings no ad back, and the view stays gone.
		ShadowLooper.idleMainLooper(AdView.DEFAULT_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
		Host.settle(300);
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void anAdComesAfterAnAnswerWithoutOne() throws Exception {
		for (Catalogue.Item item : server.catalogue.all("ad"))
			item.put("unit", "none");
		Activity activity = Host.open(Host.intentFor("cando://details?id=1001"));
		AdView ad = (AdView) activity.findViewById(R.id.adView);
		// With every ad's unit set to none, the first request leaves the view with no content
		// view.
		assertNull(ad.adContentView);

		for (Catalogue.Item item : server.catalogue.all("ad"))
			item.put("unit", "0");
		// Refreshing continues after an empty answer: once the units are back to 0, the next
		// interval brings an image ad.
		ShadowLooper.idleMainLooper(AdView.DEFAULT_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
		Host.settle(1000);
		assertTrue(ad.adContentView instanceof AdImageView);
	}
}
