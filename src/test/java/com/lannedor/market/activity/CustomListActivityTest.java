/*
 * Tests the custom list and ganje screens against the server's catalogue. The list test opens a
 * list URI and checks that it resolves to CustomListActivity, showing the list's apps in server
 * order under the list's title. The ganje tests read the link collections from the grid adapter
 * and follow a row's href. The last test also adds eight links so that the screen must fetch a
 * second page.
 */
package com.lannedor.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.lannedor.market.R;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomListActivityTest extends StoreTestBase {

	/** A list URI opens the custom list: the server list's apps, in its order, under its title. */
	@Test
	public void listUriShowsTheListsApps() throws Exception {
		// The tops=downloads query selects the most-downloaded list; which activity handles it is
		// checked only after the list has loaded.
		Intent intent = Host.intentFor("cando://list?tops=downloads");
		Activity activity = Host.open(intent);
		GridView grid = activity.findViewById(R.id.applist);
		waitFor(() -> grid.getAdapter().getCount() > 1);

		assertTrue(activity instanceof CustomListActivity);
		assertTrue(Host.visibleTexts(activity).contains("Most downloaded"));
		List<Long> ids = new ArrayList<>();
		// Only the first three entries are compared, in the order the server returned them.
		for (int i = 0; i < 3; i++)
			ids.add(((PackageModel) grid.getAdapter().getItem(i)).id);
		assertEquals(List.of(2001L, 1002L, 1001L), ids);
	}

	/** The ganje lists the server's link collections; a row opens its href. */
	@Test
	public void ganjeRowOpensItsHref() throws Exception {
		GanjeActivity ganje = open(GanjeActivity.class, new Intent());
		GridView rows = (GridView) ganje.findViewById(R.id.list);
		// The test also waits for laid-out children, because the click below needs the view at
		// position 1.
		waitFor(() -> rows.getAdapter().getCount() > 1 && rows.getChildCount() > 1);

		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			titles.add(((LinkModel) rows.getAdapter().getItem(i)).displayName);
		assertEquals(List.of("For students", "On the road", "For kids", "Works offline"), titles);
		// Row 1 is "On the road", and the started VIEW intent must carry that row's href.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent next = shadowOf(ganje).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("cando://list?filter=travel", next.getDataString());
	}

	/** Past a page of ten collections the ganje goes on with the eleventh: twelve collections list all twelve. */
	@Test
	public void ganjeNextPageStartsAfterTheFirst() throws Exception {
		// The links are added as Set 5 to Set 12, so that after the four existing collections each
		// Set n sits at index n-1.
		for (int i = 5; i <= 12; i++) {
			Catalogue.Item link = new Catalogue.Item("link");
			link.put("kind", "ganje");
			link.put("href", "cando://list?filter=set" + i);
			link.put("titleEn", "Set " + i);
			link.put("titleFa", "Set " + i);
			server.catalogue.add(link);
		}
		GanjeActivity ganje = open(GanjeActivity.class, new Intent());
		GridView rows = (GridView) ganje.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() > 10);
		// Scrolling to the last row asks for the next page.
		rows.setSelection(rows.getAdapter().getCount() - 1);
		waitFor(() -> rows.getAdapter().getCount() > 11);

		// Index 10 is the first item of the second page; it must be Set 11 and not a repeat of the
		// first page.
		assertEquals("Set 11", ((LinkModel) rows.getAdapter().getItem(10)).displayName);
		assertEquals("Set 12", ((LinkModel) rows.getAdapter().getItem(11)).displayName);
	}
}
