/*
 * Opens the home screen from an empty deep link against the stub server and compares what it shows
 * with the server's catalogue. The first test checks the banners, tiles and first slide, then the
 * first-start dialog, the guide and the device report. The other two make the home-pack call fail,
 * by a 503 or by a stopped server, and look for the matching overlay text. hrefs collects the
 * catalogue's links of one kind as a set, so order and duplicates don't affect the comparisons.
 */
package com.lannedor.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannedor.market.model.LinkModel;
import com.lannedor.market.view.AppSlideView5;
import com.lannedor.market.view.FeaturedLinksView;
import com.lannedor.market.view.SlideShowView;
import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test extends ServerTestBase {

	@Test
	public void theHomeShowsTheCataloguesBannersTilesAndSlides() throws Exception {
		Activity home = Host.open(Host.intentFor(""));

		Set<String> banners = new HashSet<>();
		for (Object banner : ((SlideShowView) home.findViewById(R.id.slideShow)).getItems())
			banners.add(((LinkModel) banner).href);
		// Banners are compared by href only, as sets.
		assertEquals(hrefs("banner"), banners);

		Set<String> tiles = new HashSet<>();
		// Tiles are spread over three featured grids, and together they must equal the catalogue's
		// tile links.
		for (int grid : new int[] { R.id.featuredApps1, R.id.featuredApps2, R.id.featuredApps3 })
			for (View image : ((FeaturedLinksView) home.findViewById(grid)).getImageViews())
				tiles.add(((LinkModel) image.getTag()).href);
		assertEquals(hrefs("tile"), tiles);

		// the first slide is the catalogue's first list pack, laid out with its apps
		AppSlideView5 slide = (AppSlideView5) home.findViewById(R.id.slide1);
		// The slide's more button carries the pack's href as its tag.
		assertEquals(server.catalogue.all("listPack").get(0).get("href"), slide.getMoreButtonView().getTag());
		// A positive pager height shows the slide was laid out, not just built.
		assertTrue(slide.findViewById(R.id.vpager).getHeight() > 0);
		assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.free)));

		// on the first start: the market's what's new, and later the guide and the device report
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertEquals(server.catalogue.find("app", "namespace", "com.lannedor.market").get("whatsNew"),
				((TextView) whatsNew.findViewById(R.id.txtContent)).getText().toString());
		// Five seconds of main-looper time let the delayed guide appear, and settling lets the
		// device report reach the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Host.settle(500);
		// The guide is found through its background image's parent on the decor view, because it
		// sits over the window rather than in the content.
		View guide = (View) home.getWindow().getDecorView().findViewById(R.id.imgGuideBackground).getParent();
		guide.performClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.focusFrame).getVisibility());
		// The reported model is the value Robolectric gives Build.MODEL.
		assertEquals("robolectric", server.catalogue.all("deviceInfo").get(0).get("MODEL"));
	}

	@Test
	public void aServerFailureShowsTheServerErrorOverlay() throws Exception {
		// Only the home-pack route fails; every other route still answers.
		server.route("CanDo/service/market/home-pack", request -> Reply.status(503));
		Activity home = Host.open(Host.intentFor(""));
		assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.Server_Error)));
	}

	@Test
	public void aServerOutOfReachShowsTheNetworkErrorOverlay() throws Exception {
		// A stopped server makes the request fail to connect, which shows as a network error
		// instead of a server error.
		server.stop();
		Activity home = Host.open(Host.intentFor(""));
		assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.Network_Error)));
	}

	Set<String> hrefs(String kind) {
		Set<String> hrefs = new HashSet<>();
		for (Item link : server.catalogue.all("link"))
			if (kind.equals(link.get("kind")))
				hrefs.add(link.get("href"));
		return hrefs;
	}
}
