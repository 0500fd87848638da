/*
 * Builds a swipeable set of pages: a category list first, then four package lists, plus a fifth
 * when a user id is set. Each package list is backed by an AppListAdapter wrapped in an
 * EndlessAppAdapter that loads packages in batches, and adapters holds these in creation order.
 * With right gravity the pages and their titles are reversed, and the first page shown, the
 * navigation popup and reloadActivity mirror their indexes to match. One onItemClick opens either
 * a package's detail screen or a category screen. onDestroy recycles every loaded logo and empties
 * the lists.
 */
package com.lannedor.market.apps;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.apps.subset.AppCategoryActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.item.SpringyList;
import com.seldevik.util.BiDiString;
import com.seldevik.util.ColorUtils;
import com.seldevik.v4.menu.MenuRow;
import com.seldevik.v4.menu.PopupMenu;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppsPagesActivity extends AndActivity implements AdapterView.OnItemClickListener {


	ViewPager pager;
	TitlePageIndicator indicator;
	/**
	 * One entry per package list, in creation order before any reversal; the category page has
	 * none.
	 */
	List<EndlessAppAdapter> adapters;
	PopupMenu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.item_list);
		addActionBarItem(
				getActionBar_2().newActionBarItem(NormalActionBarItem.class)
						.setDrawable(
								new ActionBarDrawable(this,
										R.drawable.ic_action_search)),
				R.id.finder_item);

		// The overflow item is matched by R.id.nav_item in onHandleActionBarItemClick, which opens
		// the popup menu.
		addActionBarItem(
				getActionBar_2().newActionBarItem(NormalActionBarItem.class)
						.setDrawable(
								new ActionBarDrawable(this,
										R.drawable.ic_action_overflow)),
				R.id.nav_item);

		getActionBar_2().setTypeface(AppUtil.regularFace(),
				(int) this.getResources().getDimension(R.dimen.text_title_size));
		getActionBar_2().setTitle(getString(R.string.applications));

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		final ArrayList<View> layouts = new ArrayList<View>();
		adapters = new ArrayList<EndlessAppAdapter>();

		// installing categories
		final String[] categories = getResources().getStringArray(
				R.array.app_categories);
		// Parallel to categories: CategoryListAdapter reports catIDs[position] as the item id for
		// categories[position].
		final int[] catIDs = getResources().getIntArray(
				R.array.app_categories_id);

		final ListView catList = new ListView(this);
		CategoryListAdapter catAdapter = new CategoryListAdapter(this, categories, catIDs);
		// Same lightened color AppListAdapter uses for its cells.
		int color = ColorUtils.getColor(R.color.app_color);
		color = ColorUtils.lightenColor(color, .7f);
		catAdapter.setLineColor(color);
		catList.setAdapter(catAdapter);
		catList.setOnItemClickListener(this);
		layouts.add(layoutList(catList));

		// titles label the pager tabs, while page_titles[1..5] become each list adapter's title,
		// which EndlessAppAdapter sends with its load requests.
		String[] titles = getResources().getStringArray(R.array.app_titles);
		final String[] page_titles = getResources().getStringArray(
				R.array.app_page_titles);

		ListView popular = new SpringyList(this);
		popular.setAdapter(createAdapter(popular, page_titles[1]));
		layouts.add(layoutList(popular));

		ListView newest = new SpringyList(this);
		newest.setAdapter(createAdapter(newest, page_titles[2]));
		layouts.add(layoutList(newest));

		ListView updates = new SpringyList(this);
		updates.setAdapter(createAdapter(updates, page_titles[3]));
		layouts.add(layoutList(updates));

		ListView suggestions = new SpringyList(this);
		suggestions.setAdapter(createAdapter(suggestions, page_titles[4]));
		layouts.add(layoutList(suggestions));

		if (!TextUtils.isEmpty(User.getUserId())) {
			ListView myApps = new SpringyList(this);
			myApps.setAdapter(createAdapter(myApps, page_titles[5]));
			layouts.add(layoutList(myApps));
		} else {
			// Without a user id the last tab title is dropped, so the title count keeps matching
			// the page count.
			String[] t = new String[titles.length - 1];
			System.arraycopy(titles, 0, t, 0, titles.length - 1);
			titles = t;
		}

		if (AppUtil.appGravity == Gravity.RIGHT) {
			Collections.reverse(layouts);
			// Arrays.asList is backed by titles, so reversing lst reverses titles in place, and
			// toArray into an array of the same length fills and returns that array.
			List<String> lst = Arrays.asList(titles);
			Collections.reverse(lst);
			titles = lst.toArray(titles);
		}

		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// Starts on the popular list. Left to right it is page 1; reversed, with 6 pages, it sits
		// at 6 - 2 = 4.
		indicator.setCurrentItem(AppUtil.appGravity == Gravity.RIGHT ? layouts
				.size() - 2 : 1);
		color = ColorUtils.getColor(R.color.home_background);
		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(color);
		// Density turns dp into pixels: at density 2, 1dp is 2 pixels.
		indicator.setFooterLineHeight(1 * density); // 1dp
		indicator.setFooterIndicatorHeight(3 * density); // 3dp
		indicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(
				this.getResources().getDimension(R.dimen.text_medium_size));
		
		// Paints the tab strip with diagonal bands of two blues; the gradient runs from (0,0) to
		// (5,5) and repeats, so the pattern repeats every 5 pixels along the diagonal.
		indicator.setBackgroundDrawable(new PaintDrawable() {
			
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				
				Paint mPaint = new Paint();

				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
						
				int width = canvas.getWidth();
				int height = canvas.getHeight();
				LinearGradient mGradient = new LinearGradient(0, 0, 5, 5,
						new int[] { Color.rgb(85, 179, 214), Color.rgb(50, 165, 207) }, new float[] { 0, 0.5f },
						Shader.TileMode.REPEAT);
				mPaint.setShader(mGradient);
				Rect mRect = new Rect(0, 0, width, height);
				canvas.drawRect(mRect, mPaint);
			}
			
		});

		menu = new PopupMenu(this);
		menu.setAdapter(navAdapter);
		menu.setListener(navListener);
	}

	/**
	 * items is loaded on the first getCount call; getItem relies on getCount having run first.
	 * Without a user id the last entry is hidden, as the My Apps page is.
	 */
	private BaseAdapter navAdapter = new BaseAdapter() {

		String[] items;

		@Override
		public int getCount() {
			if (items == null)
				items = getResources().getStringArray(R.array.nav_titles);
			int rowCount = TextUtils.isEmpty(User.getUserId()) ? items.length - 1
					: items.length;
			return rowCount;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {

			String item = getItem(position);

			View row = LayoutInflater.from(AppsPagesActivity.this).inflate(
					R.layout.combo_row, null);
			MenuRow menuRow = ((MenuRow) row.findViewById(R.id.row));
			// The last visible row is marked BOTTOM and all others MIDDLE.
			menuRow
					.setPosition(position < getCount() - 1 ? MenuRow.RowPosition.MIDDLE
							: MenuRow.RowPosition.BOTTOM);
			TextView text = ((TextView) menuRow.findViewById(R.id.item_text));
			text.setTypeface(AppUtil.regularFace(), Typeface.BOLD);
			text.setGravity(AppUtil.appGravity);
			text.setSingleLine(true);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setText(BiDiString.codeBidi(item));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			return row;
		}
	};

	private AdapterView.OnItemSelectedListener navListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				final int position, long id) {

			// With right gravity the index is mirrored: 6 entries and position 0 give page 5.
			final int page = AppUtil.appGravity == Gravity.RIGHT ? navAdapter
					.getCount()
					- position - 1 : position;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(page, true);

				}
			});

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Every list is created with category 1. Cell taps go to this activity, and the
	 * EndlessAppAdapter is added to adapters in creation order.
	 */
	private EndlessAppAdapter createAdapter(ListView popular, String title) {

		AppListAdapter wrapped = new AppListAdapter(AppsPagesActivity.this, 1,
				title);
		wrapped.setListener(popular, this);

		EndlessAppAdapter adapter = new EndlessAppAdapter(wrapped, this);
		adapters.add(adapter);
		return adapter;
	}

	private LinearLayout layoutList(ListView list) {
		LinearLayout pane = new LinearLayout(this);
		pane.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.leftMargin = 0;
		lp.rightMargin = 0;
		lp.topMargin = 0;

		list.setLayoutParams(lp);
		list.setSelector(android.R.color.transparent);
		list.setSmoothScrollbarEnabled(true);
		list.setVerticalScrollBarEnabled(false);
		// A cache color hint of 0 is transparent.
		list.setCacheColorHint(0);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(true);
		list.setFadingEdgeLength(40);

		pane.addView(list);
		return pane;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Package lists carry an EndlessAppAdapter and the category list does not. position is
		// already a package index because AppListAdapter.onClick passes the cell index, so it goes
		// straight to the wrapped adapter.
		if (adapter.getAdapter() instanceof EndlessAppAdapter) {
			EndlessAppAdapter subAdapter = (EndlessAppAdapter) adapter
					.getAdapter();
			PackageModel pkg = subAdapter.getWrappedAdapter().getItem(
					position);
			Intent intent = new Intent(AppsPagesActivity.this,
					AppDetailActivity.class);
			intent.putExtra("item-id", pkg.getId());
			intent.putExtra("namespace", pkg.getNamespace());
			intent.putExtra("CALLER", AppsPagesActivity.class.getName());
			startActivity(intent);
		} else {
			CategoryListAdapter subAdapter = (CategoryListAdapter) adapter
					.getAdapter();
			// The category id comes from catIDs, not from the position.
			int catId = (int) subAdapter.getItemId(position);
			String cat = subAdapter.getItem(position);
			Intent intent = new Intent(AppsPagesActivity.this,
					AppCategoryActivity.class);
			intent.putExtra("category", cat);
			intent.putExtra("category-id", catId);
			intent.putExtra("CALLER", AppsPagesActivity.class.getName());
			startActivity(intent);
		}

	}

	@Override
	protected void onDestroy() {

		// print available memory to see what's happening
		long t = Runtime.getRuntime().totalMemory();
		long f = Runtime.getRuntime().freeMemory();
		long availableMegs = (t - f) / 1048576;
		System.err.println("available memory is :" + availableMegs);

		System.err.println("purge adapters");
		// Each logo bitmap is recycled and its reference cleared on the model, then each package
		// list is emptied.
		for (EndlessAppAdapter endless : adapters) {
			AppListAdapter adapter = endless.getWrappedAdapter();

			for (PackageModel model : adapter.getPackages()) {

				if (model.getLogo() != null)
					model.getLogo().recycle();
				model.setLogo(null);
			}
			adapter.getPackages().clear();
		}
		adapters.clear();
		System.gc();

		// print again the memory to compare
		t = Runtime.getRuntime().totalMemory();
		f = Runtime.getRuntime().freeMemory();
		availableMegs = (t - f) / 1048576;
		System.err.println("available memory after purge :" + availableMegs);

		super.onDestroy();
	}

	@Override
	public void reloadActivity() {
		super.reloadActivity();
		// Page 0 is the category list, which has no endless adapter, so list page n is adapters[n
		// - 1]. Right-to-left reverses the pages, so the pager index is turned back to that order.
		int page = pager.getCurrentItem();
		if (AppUtil.appGravity == Gravity.RIGHT)
			page = adapters.size() - page;
		// Page 0 is the category list and has nothing to reload. Right to left with 5 adapters,
		// pager index 4 gives page 1, which is adapters[0].
		if (page > 0) {
			EndlessAppAdapter endlessAppAdapter = adapters.get(page - 1);
			AppListAdapter adapter = endlessAppAdapter.getWrappedAdapter();
			adapter.clear();
			endlessAppAdapter.reset();
			// Also clears the list after the current one in unreversed order; the last list has no
			// next one.
			if (page < adapters.size()) {// preload next active page
				endlessAppAdapter = adapters.get(page);// -1(array index
														// offset)+1(current
														// page)
				endlessAppAdapter.getWrappedAdapter().clear();
				endlessAppAdapter.reset();
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// The popup is anchored to the overflow item's view.
		if (item.getItemId() == R.id.nav_item) {
			menu.show(item.getItemView());
			return true;
		} else
			return super.onHandleActionBarItemClick(item, position);
	}
}
