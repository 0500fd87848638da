/*
 * Shows the app lists of one category as tabbed pages. onCreate reads the category, binds the
 * still empty pager to the tab indicator, and asks an AppListDataProvider for the category's
 * lists; DataProviderManager holds that provider under an id kept across recreation. When the
 * lists arrive, each becomes an AppGridView and a title at the same index of listGrids and
 * listTitles, and the pager adapter serves them by position. A failed request shows the base
 * activity's server or network error screen, and its retry asks again.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.model.AppListsModel;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.FilterItemsModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.provider.AppListDataProvider;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.view.AppGridView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The app lists of one category (apps-pack), one endless grid per list under tabs. Opened from
 * CategoryListActivity, which finishes itself; with GoCatsOnBack, Back opens the categories again.
 */
public class AppListActivity extends BaseMarketActivity {

	public static final String EXTRA_IN_CATEGORY = "Category",
			EXTRA_IN_GO_CATS_ON_BACK = "GoCatsOnBack";

	/**
	 * Apps asked per list in the apps-pack request; the grids then page on their own.
	 */
	static final int LOAD_APP_COUNT = 19;

	/**
	 * Category 1 unless the intent's Category extra says otherwise; the same value goes to every
	 * grid and back to the category list on Back.
	 */
	int category = 1;
	boolean goCatsOnBack = false;

	TabPageIndicator tabLists;
	ViewPager pagerLists;
	View lytProgress;

	List<String> listTitles = new ArrayList<String>();
	List<AppGridView> listGrids = new ArrayList<AppGridView>();
	AppListPagerAdapter pagerAdapter = new AppListPagerAdapter();

	AppListDataProvider dataProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle("");

		category = getIntent().getIntExtra(EXTRA_IN_CATEGORY, 1);
		goCatsOnBack = getIntent().getBooleanExtra(EXTRA_IN_GO_CATS_ON_BACK, false);

		initLayout();

		// Empty on a first start. After recreation it is the id onSaveInstanceState stored, handed
		// to the manager so it can look the provider up.
		String providerId = savedInstanceState == null ? "" : savedInstanceState.getString("data-provider-id");
		dataProvider = DataProviderManager.Instance.getAppListProvider(LOAD_APP_COUNT, providerId);

		lytProgress.setVisibility(View.VISIBLE);
		dataProvider.provideFilterItems(category, onFilterItemsProvided);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the provider from the manager by its id.
		if (dataProvider != null)
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search item calls onSearchRequested, and every item still goes on to the base class,
		// whose result is returned.
		switch (item.getItemId()) {
		case R.id.action_search:
			onSearchRequested();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void initLayout() {
		setContentView(R.layout.act_applist);

		tabLists = (TabPageIndicator) findViewById(R.id.applist_tabLists);
		pagerLists = (ViewPager) findViewById(R.id.applist_pagerLists);
		lytProgress = findViewById(R.id.applist_lytProgress);

		// The indicator is bound before the lists arrive: it is measured on the first layout.
		pagerLists.setAdapter(pagerAdapter);
		tabLists.setViewPager(pagerLists);
	}

	DataProvider.OnDataProvidedListener onFilterItemsProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... params) {
			// Null data means the request failed. The server-unavailable code gets the server
			// error screen, and every other code goes to the network error screen with that code.
			AppListsModel model = (AppListsModel) dataProvider.filterItems.data;
			if (model == null) {
				if (dataProvider.filterItems.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
					showServerError();
				else
					showNetworkError(dataProvider.filterItems.resultCode);
				return;
			}

			if (model.category != null)
				setActionbarTitle(model.category.displayTitle);

			// Both lists are cleared and filled together, one title and one grid per server list
			// in the same order, so page i takes listGrids.get(i) and tab i takes
			// listTitles.get(i). Each element of model.lists must be a FilterItemsModel, or the
			// cast throws.
			listTitles.clear();
			listGrids.clear();
			for (Object list : model.lists) {
				FilterItemsModel filterItems = (FilterItemsModel) list;
				AppGridView grid = new AppGridView(AppListActivity.this, category,
						getListType(filterItems.href), false);
				grid.setOnAppItemClickListener(onAppItemClicked);
				listTitles.add(filterItems.displayName);
				listGrids.add(grid);
			}

			// The pager's adapter is told first, then the indicator rebuilds its tabs from that
			// adapter's count and titles.
			pagerAdapter.notifyDataSetChanged();
			tabLists.notifyDataSetChanged();
			lytProgress.setVisibility(View.GONE);
		}
	};

	/**
	 * A list's href names its server list the way CustomListActivity reads it: "filter", else
	 * "tops". Null when the href has neither.
	 */
	static String getListType(String href) {
		if (href == null)
			return null;

		// For "apps?filter=new&tops=free" this returns "new", since filter is checked first;
		// "apps?tops=free" gives "free".
		Uri uri = Uri.parse(href);
		if (uri.getQueryParameter("filter") != null)
			return uri.getQueryParameter("filter");
		return uri.getQueryParameter("tops");
	}

	AppGridView.AppItemClickListener onAppItemClicked = new AppGridView.AppItemClickListener() {
		@Override
		public void onAppItemClicked(BaseModel model) {
			// Only package items open the details screen, by their id in the "appid" extra; other
			// models are ignored.
			if (model instanceof PackageModel) {
				Intent detailsIntent = new Intent(AppListActivity.this, AppDetailsActivity.class);
				detailsIntent.putExtra("appid", ((PackageModel) model).id);
				startActivity(detailsIntent);
			}
		}
	};

	@Override
	protected void onNetworkErrorRetryClicked() {
		hideNetworkError();
		lytProgress.setVisibility(View.VISIBLE);
		// Repeats the onCreate request, passing true as the extra argument, after hiding the error
		// and showing the progress again.
		dataProvider.provideFilterItems(category, onFilterItemsProvided, true);
	}

	@Override
	public void onBackPressed() {
		// Back from a list opened by the category list goes back to that list.
		if (goCatsOnBack && (menu == null || !menu.isMenuShowing())) {
			// Skipped while the side menu is showing. Otherwise the category list opens with this
			// category selected and the start-applist flag set. In both cases super.onBackPressed
			// still runs.
			Intent intent = new Intent(this, CategoryListActivity.class);
			intent.putExtra(CategoryListActivity.EXTRA_IN_SELECTED_CATEGORY, category);
			intent.putExtra(CategoryListActivity.EXTRA_IN_START_APPLIST, true);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	/**
	 * Pages are the AppGridView instances themselves. instantiateItem adds the grid at that
	 * position and returns it as the page key, and isViewFromObject compares by identity.
	 * destroyItem only detaches the view, so the same grid object is added again when its page
	 * returns. The count is 0 until the lists arrive.
	 */
	class AppListPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return listGrids.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return listTitles.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = listGrids.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
