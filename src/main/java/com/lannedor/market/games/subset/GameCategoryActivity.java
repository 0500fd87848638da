/*
 * Shows one game category as two swipeable pages, each an endlessly loading list of packages, one
 * built with the "NEW" title and one with "TOPS", both limited to the category id taken from the
 * launching intent. onCreate builds each list through createAdapter and layoutList, keeps the
 * inner adapters in newAdapter and topAdapter, and hands the panes to a pager whose title
 * indicator is styled here. A tapped row opens the detail screen for that package. onDestroy
 * recycles every loaded logo bitmap and empties both package lists before the activity is torn
 * down.
 */
package com.lannedor.market.games.subset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppListAdapter;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.apps.EndlessAppAdapter;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.games.GamesPagesActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.seldevik.item.SpringyList;
import com.seldevik.util.ColorUtils;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;

public class GameCategoryActivity extends AndActivity implements
		AdapterView.OnItemClickListener {

	ViewPager pager;
	TitlePageIndicator indicator;
	/**
	 * Category id from the intent extra "category-id", 0 when absent; createAdapter reads it, so
	 * it must be set before either list is built.
	 */
	int catId;
	/**
	 * Inner adapters are kept here so onDestroy can still reach their package lists after the
	 * pager owns the views.
	 */
	AppListAdapter newAdapter;
	AppListAdapter topAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.item_list);
		// Adds a search button to the action bar under R.id.finder_item, so its clicks can be told
		// apart by that id.
		addActionBarItem(getActionBar_2().newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				new ActionBarDrawable(this, R.drawable.ic_action_search)),
				R.id.finder_item);
		getActionBar_2().setTypeface(AppUtil.regularFace(),
				(int) getResources().getDimension(R.dimen.text_title_size));
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		ArrayList<View> layouts = new ArrayList<View>();
		String category = getIntent().getStringExtra("category");
		getActionBar_2().setTitle(category);
		catId = getIntent().getIntExtra("category-id", 0);
		// Page titles are matched by position to the panes in layouts: first the NEW list, then
		// TOPS.
		String[] titles = getResources().getStringArray(
				R.array.subset_category);

		// Each page gets its own list, and createAdapter passes that list and this activity to the
		// inner adapter's setListener.
		ListView list = new SpringyList(this);
		EndlessAppAdapter endless = createAdapter(list, "NEW");
		newAdapter = endless.getWrappedAdapter();
		// The list holds the endless wrapper, not the inner adapter, and onItemClick relies on
		// that when it casts.
		list.setAdapter(endless);
		layouts.add(layoutList(list));
		
		list = new SpringyList(this);
		endless = createAdapter(list, "TOPS");
		topAdapter = endless.getWrappedAdapter();
		list.setAdapter(endless);
		layouts.add(layoutList(list));
		
		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);

		int color = ColorUtils.getColor(R.color.home_background);
		// Density turns the dp sizes below into pixels; at density 2 the 1dp footer line is 2px
		// and the 3dp underline is 6px.
		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(color);
		indicator.setFooterLineHeight(1 * density); // 1dp
		indicator.setFooterIndicatorHeight(3 * density); // 3dp
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(getResources().getDimension(R.dimen.text_medium_size));
		indicator.setBackgroundDrawable(GamesPagesActivity.titleDrawable());
	}
	
	/**
	 * Builds an inner AppListAdapter for catId and the given list title, lets it attach to the
	 * list with this activity as listener, and wraps it in an EndlessAppAdapter.
	 */
	private EndlessAppAdapter createAdapter(ListView list, String title){
		AppListAdapter wrapped = new AppListAdapter(this, catId, title);
		wrapped.setListener(list, this);
		return new EndlessAppAdapter(wrapped, this);
	}
	
	/**
	 * Wraps a list in a full-size pane for the pager and strips the list's decoration: a
	 * transparent selector, no dividers, no scroll bar and a 40px fading edge.
	 */
	private LinearLayout layoutList(ListView list){
		LinearLayout pane = new LinearLayout(this);
		pane.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.topMargin = 0;
		list.setLayoutParams(params);
		list.setSelector(android.R.color.transparent);
		list.setSmoothScrollbarEnabled(true);
		list.setVerticalScrollBarEnabled(false);
		// A zero cache color hint turns off the list's opaque scrolling cache, so the pane
		// background stays visible while scrolling.
		list.setCacheColorHint(0);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(true);
		list.setFadingEdgeLength(40);
		pane.addView(list);
		return pane;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The clicked view's adapter is the endless wrapper set in onCreate, and position is
		// passed straight to the inner adapter's getItem.
		EndlessAppAdapter adapter = (EndlessAppAdapter) adapterView.getAdapter();
		PackageModel packageModel = adapter.getWrappedAdapter()
				.getItem(position);
		Intent intent = new Intent(this, GameDetailActivity.class);
		intent.putExtra("item-id", packageModel.getId());
		intent.putExtra("namespace", packageModel.getNamespace());
		intent.putExtra("CALLER", GameCategoryActivity.class.getName());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Used heap in whole megabytes, total minus free, truncated by integer division; for
		// example 25,165,824 bytes in use prints 24.
		long t = Runtime.getRuntime().totalMemory();
		long f = Runtime.getRuntime().freeMemory();
		System.err.println("available memory is :" + (t - f) / (1024 * 1024));

		System.err.println("purge adapters");
		// Each logo is recycled and then nulled, so later getLogo() checks no longer see a
		// recycled bitmap; the list is cleared afterwards.
		for (PackageModel pack : newAdapter.getPackages()) {
			if (pack.getLogo() != null)
				pack.getLogo().recycle();
			pack.setLogo(null);
		}
		newAdapter.getPackages().clear();

		for (PackageModel pack : topAdapter.getPackages()) {
			if (pack.getLogo() != null)
				pack.getLogo().recycle();
			pack.setLogo(null);
		}
		topAdapter.getPackages().clear();
		System.gc();
		t = Runtime.getRuntime().totalMemory();
		f = Runtime.getRuntime().freeMemory();
		System.err.println("available memory after purge :"
				+ (t - f) / (1024 * 1024));

		// super.onDestroy runs last, after both adapters have been emptied.
		super.onDestroy();

	}
}
