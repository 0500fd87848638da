/*
 * Robolectric test that goes from an app's details screen to its publisher's page. The test waits
 * for the details to show publisher BlueOwl and clicks the name. The page it starts is opened as a
 * new screen, and the test waits until that screen has an adapter. It then checks the about text,
 * the three products, the about section expanding when its title is clicked, and that product 1
 * starts a game details screen for its own item id.
 */
package com.lannedor.market.pulisher;

import android.content.Intent;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.view.VerticalExpandableLayout;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublisherInfoActivityTest extends ServerTestBase {

	/** The details' publisher opens its page: about text that expands, its products, each opening its own details screen. */
	@Test
	public void publisherFromDetails() throws Exception {
		AppDetailActivity details = (AppDetailActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("item-id", 2001L));
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(details).contains("BlueOwl"), 10000));
		details.findViewById(R.id.publisher_name).performClick();
		// Host.nextStarted only returns the intent the click started, so it has to be opened to
		// get the publisher screen.
		PublisherInfoActivity publisher = (PublisherInfoActivity) Host.open(Host.nextStarted(details));
		// The adapter is set only once the publisher's data has loaded, so the checks below wait
		// for it.
		assertTrue(Host.settleUntil(() -> publisher.adapter != null, 10000));
		assertEquals("Puzzle and racing games for the whole family.", ((TextView) publisher.findViewById(R.id.about_text)).getText().toString());
		assertEquals(3, publisher.adapter.getPackages().size());

		publisher.findViewById(R.id.about_title).performClick();
		// Settling gives the expand animation time to finish before the layout is asked whether it
		// is expanded.
		Host.settle(1000);
		assertTrue(((VerticalExpandableLayout) publisher.findViewById(R.id.about_layout)).isExpanded());

		// Position 1 is the second product, a game, so a GameDetailActivity is expected with item
		// 2002.
		publisher.adapter.onClick(null, 1, true);
		Intent started = Host.nextStarted(publisher);
		assertEquals(GameDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2002, started.getLongExtra("item-id", 0));
	}
}
