/*
 * Exercises AppsPagesActivity's pager and AppCategoryActivity's lists against ServerTestBase's
 * server. The helpers reach into the pager adapter's layouts, each holding its list as first
 * child, and into the EndlessAppAdapter around each list to read the loaded app names. The tests
 * check titles and page order in both text directions, loading more rows at a list's end, and
 * which pages the network dialog's retry reloads. appGravity is static, so the @After method sets
 * it back to left for the tests that follow.
 */
package com.lannedor.market.apps;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.apps.subset.AppCategoryActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.stubs.Host;
import com.lannedor.util.AppUtil;
import com.lannedor.stubs.ServerTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppsPagesActivityTest extends ServerTestBase {

	@After
	public void leftToRight() {
		AppUtil.appGravity = Gravity.LEFT;
	}

	static List<String> names(EndlessAppAdapter list) {
		List<String> names = new ArrayList<>();
		for (PackageModel app : list.getWrappedAdapter().getPackages())
			names.add(app.getName());
		return names;
	}

	static ListView listOf(AppsPagesActivity pages, int page) {
		// The index is the pager position, the same one that getCurrentItem returns.
		return (ListView) ((android.view.ViewGroup) ((AppsPageAdapter) pages.pager.getAdapter()).layouts.get(page)).getChildAt(0);
	}

	/** The popular page lists the catalogue's 25 apps by downloads, 9 first, the rest when scrolled to its end. */
	@Test
	public void popularPagesOnScroll() throws Exception {
		AppsPagesActivity pages = (AppsPagesActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppsPagesActivity.class));
		assertEquals(1, pages.pager.getCurrentItem());
		assertEquals("Popular", pages.pager.getAdapter().getPageTitle(1));
		// adapters has no entry for the categories page at pager position 0, so entry 0 is the
		// popular list at position 1.
		EndlessAppAdapter popular = pages.adapters.get(0);
		assertTrue(Host.settleUntil(() -> popular.getWrappedAdapter().getPackages().size() == 9, 10000));
		assertEquals(Arrays.asList("Flashlight", "Quick Notes", "Pocket Dictionary"), names(popular).subList(0, 3));

		ListView list = listOf(pages, 1);
		// Selecting the last row reaches the end of the list, which loads the remaining 16 apps: 9
		// + 16 = 25.
		list.setSelection(popular.getCount() - 1);
		assertTrue(Host.settleUntil(() -> popular.getWrappedAdapter().getPackages().size() == 25, 10000));
		assertEquals("CanDo", names(popular).get(24));
	}

	/**
	 * Right to left, the pages run from the right: the popular page is second from the right, the
	 * popup's first row opens the categories at the far right, and the network dialog's retry
	 * reloads the page shown (not the one at its left-to-right index).
	 */
	@Test
	public void rightToLeftPagesAndRetry() throws Exception {
		// Pointing the app at this address makes the first loads fail, so the network dialog
		// opens.
		Host.pointAppAt("127.0.0.1:9");
		AppUtil.appGravity = Gravity.RIGHT;
		AppsPagesActivity pages = (AppsPagesActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppsPagesActivity.class));
		// Right to left, the categories move to the last position and popular to the one before
		// it, where the pager starts.
		int last = pages.pager.getAdapter().getCount() - 1;
		assertEquals("Categories", pages.pager.getAdapter().getPageTitle(last));
		assertEquals("Popular", pages.pager.getAdapter().getPageTitle(last - 1));
		assertEquals(last - 1, pages.pager.getCurrentItem());
		assertTrue(Host.settleUntil(pages::isDialogActive, 10000));

		// With the server reachable again, reloadActivity must fill the popular list even though
		// its position here is not its left-to-right index 1.
		Host.pointAppAt(server.host());
		pages.reloadActivity();
		EndlessAppAdapter popular = pages.adapters.get(0);
		assertTrue(Host.settleUntil(() -> popular.getWrappedAdapter().getPackages().size() == 9, 10000));

		// Action bar item 1 opens the popup, and its first row must move the pager to the far
		// right position, the categories.
		pages.getActionBar_2().getItem(1).getItemView().performClick();
		pages.menu.onItemClick(null, null, 0, 0);
		Host.settle(500);
		assertEquals(last, pages.pager.getCurrentItem());
	}

	/** The network dialog's retry on the second-to-last page also reloads the last page, which failed beside it. */
	@Test
	public void retryOnSecondToLastPageReloadsTheLast() throws Exception {
		Host.pointAppAt("127.0.0.1:9");
		AppsPagesActivity pages = (AppsPagesActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppsPagesActivity.class));
		int last = pages.pager.getAdapter().getCount() - 1;
		pages.pager.setCurrentItem(last - 1);
		assertTrue(Host.settleUntil(pages::isDialogActive, 10000));
		// An extra second lets the load of the last page fail as well before the reload.
		Host.settle(1000);

		Host.pointAppAt(server.host());
		pages.reloadActivity();
		// Entry last - 1 belongs to pager position last, one past its index, since the categories
		// page has no entry.
		EndlessAppAdapter lastList = pages.adapters.get(last - 1);
		assertTrue(Host.settleUntil(() -> lastList.getWrappedAdapter().getPackages().size() > 0, 10000));
	}

	/** A category's NEW list runs by the catalogue's dates, its TOPS list by downloads. */
	@Test
	public void categoryNewAndTops() throws Exception {
		AppsPagesActivity pages = (AppsPagesActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppsPagesActivity.class));
		ListView categories = listOf(pages, 0);
		// The first category's row starts AppCategoryActivity with category id 101.
		categories.performItemClick(null, 0, categories.getItemIdAtPosition(0));
		Intent started = Host.nextStarted(pages);
		assertEquals(101, started.getIntExtra("category-id", 0));
		AppCategoryActivity category = (AppCategoryActivity) Host.open(started);
		assertTrue(Host.settleUntil(() -> names(endless(category, 0)).size() == 3 && names(endless(category, 1)).size() == 3, 10000));
		// List 0 is NEW, in date order; list 1 is TOPS, matching the download order Flashlight,
		// Quick Notes that the popular page also shows.
		assertEquals(Arrays.asList("CanDo", "Quick Notes", "Flashlight"), names(endless(category, 0)));
		assertEquals(Arrays.asList("Flashlight", "Quick Notes", "CanDo"), names(endless(category, 1)));
	}

	static EndlessAppAdapter endless(AndActivity screen, int page) {
		AppsPageAdapter adapter = (AppsPageAdapter) ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).getAdapter();
		return (EndlessAppAdapter) ((ListView) ((android.view.ViewGroup) adapter.layouts.get(page)).getChildAt(0)).getAdapter();
	}
}
