/*
 * Tests the category screens on top of StoreTestBase, whose open, openNext, waitFor and signIn
 * helpers start activities and wait for their loads. One test follows a category pick from the
 * home screen to that category's app list, and another checks that the list grid pages as it is
 * scrolled. Two tests cover edit mode, where ticking and unticking categories adds and removes the
 * user's home lists on the server within a quota. checkBox finds a category's tick box through the
 * adapter's holders, and apps collects only the package models that a grid shows.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;

import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.model.CategoryModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest extends StoreTestBase {

	/** Home, categories, a pick: the category's app list shows that category's apps. */
	@Test
	public void pickOpensTheAppsOfTheCategory() throws Exception {
		MainActivity4 home = open(MainActivity4.class, new Intent());
		home.findViewById(R.id.btnCategory).performClick();
		CategoryListActivity cats = (CategoryListActivity) openNext(home);
		// The categories load after the screen opens, so the test waits for more than one.
		waitFor(() -> cats.appCats.size() > 1);

		// Searches for the position of category 104 instead of assuming an index; if 104 is
		// missing, the loop ends in an IndexOutOfBoundsException.
		int office = 0;
		while (((CategoryModel) cats.appCats.get(office)).id != 104)
			office++;
		cats.lstAppCats.performItemClick(null, office, 104);
		// The started intent must carry 104 in its Category extra.
		assertEquals(104, shadowOf(cats).peekNextStartedActivity().getIntExtra("Category", 0));
		AppListActivity list = (AppListActivity) openNext(cats);
		// Waits for all three grids and for the first grid to hold more than one entry.
		waitFor(() -> list.listGrids.size() == 3 && list.listGrids.get(0).getAdapter().getCount() > 1);

		List<PackageModel> apps = apps(list.listGrids.get(0));
		// 19 apps, the size of the first page, and every one of them in category 104.
		assertEquals(19, apps.size());
		for (PackageModel app : apps)
			assertEquals(104, app.mainCategory);
	}

	/** The grid asks for 19 apps from 1, then from 20 when scrolled to its end, and stops at an empty page. */
	@Test
	public void listPagesOnScroll() throws Exception {
		AppListActivity list = open(AppListActivity.class, new Intent().putExtra("Category", 104));
		// A count of 20 with 19 apps on the first page means the adapter holds one entry that is
		// not an app; selecting position 19 reaches it and asks for the page from 20.
		waitFor(() -> list.listGrids.size() == 3 && list.listGrids.get(0).getAdapter().getCount() == 20);
		GridView grid = list.listGrids.get(0);
		grid.setSelection(19);
		// After that page there are 21 entries; selecting position 20 then asks for the next page,
		// which is empty, and the count drops back to 20.
		waitFor(() -> grid.getAdapter().getCount() == 21);
		grid.setSelection(20);
		waitFor(() -> grid.getAdapter().getCount() == 20);

		Set<Long> ids = new HashSet<>();
		for (PackageModel app : apps(grid))
			ids.add(app.id);
		// 20 distinct ids show that no app is repeated across pages.
		assertEquals(20, ids.size());
	}

	/** Edit mode: with 3 categories on the home a 4th is refused; after removing one it is added. */
	@Test
	public void editModeKeepsAtMostThreeHomeCategories() throws Exception {
		// signIn returns the session that the custom-list items are stored under.
		String session = signIn();
		// Three home lists already stored for this session leave a quota of 0.
		for (String href : new String[] { "CAT101", "CAT102", "CAT103" }) {
			Catalogue.Item kept = new Catalogue.Item("custom-list");
			kept.put("session", session);
			kept.put("href", href);
			server.catalogue.add(kept);
		}
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		settings.btnEditCats.performClick();
		CategoryListActivity cats = (CategoryListActivity) openNext(settings);
		waitFor(() -> checkBox(cats, 104) != null && checkBox(cats, 101) != null);
		assertEquals(0, cats.addListQuota);

		// With the quota at 0, ticking 104 is refused: the box stays unticked and no add request
		// goes out.
		checkBox(cats, 104).performClick();
		assertFalse(checkBox(cats, 104).isChecked());
		assertFalse(server.calls.contains("POST CanDo/service/market/protected/add-custom-list"));

		// Unticking 101 removes its list and raises the quota to 1; ticking 104 then adds it, and
		// the quota returns to 0.
		checkBox(cats, 101).performClick();
		waitFor(() -> cats.addListQuota == 1);
		checkBox(cats, 104).performClick();
		waitFor(() -> cats.addListQuota == 0);
		List<String> hrefs = new ArrayList<>();
		for (Catalogue.Item kept : server.catalogue.all("custom-list"))
			hrefs.add(kept.get("href"));
		// CAT101 is gone and CAT104 is appended after the remaining two.
		assertEquals(List.of("CAT102", "CAT103", "CAT104"), hrefs);
	}

	/** A category the server fails to add is shown unticked again. */
	@Test
	public void aCategoryTheServerFailsToAddIsUntickedAgain() throws Exception {
		signIn();
		// Every add call fails with 503.
		server.route("CanDo/service/market/protected/add-custom-list", request -> MarketServer.Reply.status(503));
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		settings.btnEditCats.performClick();
		CategoryListActivity cats = (CategoryListActivity) openNext(settings);
		waitFor(() -> checkBox(cats, 104) != null);
		checkBox(cats, 104).performClick();
		// The test waits for the POST before it waits for the box to clear, so the untick it sees
		// is the reaction to the failed call and not the unticked start.
		waitFor(() -> server.calls.contains("POST CanDo/service/market/protected/add-custom-list"));
		waitFor(() -> !checkBox(cats, 104).isChecked());
	}

	/**
	 * Returns null while no holder has that category, which the waits above treat as not loaded
	 * yet.
	 */
	static CheckBox checkBox(CategoryListActivity cats, int category) {
		for (Object holder : cats.adapterAppCats.listHolders)
			if (((CategoryListActivity.CategoryListAdapter.CategoryItemHolder) holder).model.id == category)
				return ((CategoryListActivity.CategoryListAdapter.CategoryItemHolder) holder).chkSelected;
		return null;
	}

	static List<PackageModel> apps(GridView grid) {
		List<PackageModel> apps = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i) instanceof PackageModel)
				apps.add((PackageModel) grid.getAdapter().getItem(i));
		return apps;
	}
}
