/*
 * Checks that the search intent targets an activity with searchable metadata, then that
 * SearchActivity lists the two apps matching "box". After a new intent for "zzz" it must show the
 * not-found text with an empty adapter.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends StoreTestBase {

	/** The search box's query reaches the app's searchable screen: a name lists its apps, an unknown word none. */
	@Test
	public void searchListsTheMatchingAppsOrNone() throws Exception {
		Intent intent = Host.searchIntent("box");
		// A non-zero resource id under android.app.searchable means the manifest gives the target
		// activity searchable metadata.
		assertNotEquals(0, RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		SearchActivity search = controller.get();
		waitFor(() -> search.adapter.getCount() == 2);

		List<String> names = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			names.add(((PackageModel) search.adapter.getItem(i)).name);
		assertEquals(List.of("Mail Box", "File Box"), names);
		assertEquals(View.GONE, search.txtNotFound.getVisibility());

		// newIntent delivers the second query to the same activity instance, so the adapter and
		// the not-found text above must change without a new screen.
		controller.newIntent(Host.searchIntent("zzz"));
		waitFor(() -> search.txtNotFound.getVisibility() == View.VISIBLE);
		assertEquals(0, search.adapter.getCount());
	}
}
