/*
 * Shows one app category as two swipeable lists, new and top, under a title indicator with a
 * striped background. onCreate reads the category name and id from the launching Intent. It builds
 * each list through createAdapter and layoutList and hands both panes to an AppsPageAdapter. The
 * wrapped list adapters stay in fields so onDestroy can recycle their logo bitmaps and empty their
 * package lists, and onItemClick opens the detail screen for the tapped package.
 */
package com.lannedor.market.apps.subset;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.apps.AppListAdapter;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.apps.EndlessAppAdapter;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.seldevik.item.SpringyList;
import com.seldevik.util.ColorUtils;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;

public class AppCategoryActivity extends AndActivity implements
		AdapterView.OnItemClickListener {

	ViewPager pager;
	TitlePageIndicator indicator;
	int catId;

	/**
	 * These are the inner adapters behind the endless wrappers, held so onDestroy can reach their
	 * packages.
	 */
	AppListAdapter newAdapter;
	AppListAdapter topAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.item_list);

		addActionBarItem(getActionBar_2().newActionBarItem(
				NormalActionBarItem.class).setDrawable(
				new ActionBarDrawable(this, R.drawable.ic_action_search)),
				R.id.finder_item);

		getActionBar_2().setTypeface(
				AppUtil.regularFace(),
				(int) getResources().getDimension(R.dimen.text_title_size));

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		ArrayList<View> layouts = new ArrayList<View>();

		String category = getIntent().getStringExtra("category");
		getActionBar_2().setTitle(category);
		// catId defaults to 0 when the extra is absent, and it must be set before createAdapter
		// runs because each AppListAdapter receives it at construction.
		catId = getIntent().getIntExtra("category-id", 0);

		// Titles pair with layouts by index, so the new list comes first and the top list second.
		String[] titles = getResources().getStringArray(R.array.subset_category);

		ListView newList = new SpringyList(this);
		EndlessAppAdapter endless = createAdapter(newList, "NEW");
		newAdapter = endless.getWrappedAdapter();
		newList.setAdapter(endless);
		layouts.add(layoutList(newList));

		ListView topList = new SpringyList(this);
		endless = createAdapter(topList, "TOPS");
		topAdapter = endless.getWrappedAdapter();
		topList.setAdapter(endless);
		layouts.add(layoutList(topList));

		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);

		int color = ColorUtils.getColor(R.color.home_background);
		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(color);
		// Footer sizes are scaled by density, so a density of 2 gives a 2 px line and a 6 px
		// indicator.
		indicator.setFooterLineHeight(1 * density);
		indicator.setFooterIndicatorHeight(3 * density);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(getResources().getDimension(
				R.dimen.text_medium_size));

		indicator.setBackgroundDrawable(new PaintDrawable() {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);

				int w = canvas.getWidth();
				int h = canvas.getHeight();

				int c = Color.rgb(85, 179, 214);
				int c1 = Color.rgb(50, 165, 207);

				// The gradient runs diagonally from (0,0) to (5,5) and repeats, drawing thin
				// bands. Each band goes from c at its start to c1 at the halfway point, then stays
				// plain c1 until the next repeat.
				Shader shader = new LinearGradient(0, 0, 5, 5, new int[] { c,
						c1 }, new float[] { 0f, 0.5f }, Shader.TileMode.REPEAT);

				paint.setShader(shader);

				canvas.drawRect(new Rect(0, 0, w, h), paint);
			}
		});

	}

	/**
	 * Wraps an AppListAdapter for this category and order string in an EndlessAppAdapter and
	 * passes the list and this activity to the inner adapter's setListener. The list is given this
	 * wrapper, which is why onItemClick can cast the list's adapter back to EndlessAppAdapter.
	 */
	private EndlessAppAdapter createAdapter(ListView list, String title) {
		AppListAdapter adapter = new AppListAdapter(this, catId, title);
		adapter.setListener(list, this);
		EndlessAppAdapter endless = new EndlessAppAdapter(adapter, this);
		return endless;
	}

	/**
	 * Wraps a list in a full-size pane and strips its visual extras: a transparent selector, no
	 * dividers, no scrollbar, and a 40 px fading edge.
	 */
	private LinearLayout layoutList(ListView list) {
		LinearLayout pane = new LinearLayout(this);
		pane.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.topMargin = 0;

		list.setLayoutParams(params);
		list.setSelector(android.R.color.transparent);
		list.setSmoothScrollbarEnabled(true);
		list.setVerticalScrollBarEnabled(false);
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
		// Position is passed straight to the wrapped adapter, so it is read as an index into that
		// adapter's packages.
		EndlessAppAdapter endlessAdapter = (EndlessAppAdapter) adapterView
				.getAdapter();
		PackageModel packageModel = endlessAdapter
				.getWrappedAdapter().getItem(position);
		Intent appDetailIntent = new Intent(AppCategoryActivity.this,
				AppDetailActivity.class);
		appDetailIntent.putExtra("item-id", packageModel.getId());
		appDetailIntent.putExtra("namespace", packageModel.getNamespace());
		appDetailIntent.putExtra("CALLER", AppCategoryActivity.class.getName());
		startActivity(appDetailIntent);
	}

	@Override
	protected void onDestroy() {
		// Measures used heap in MB as total minus free, so 48 MB total with 20 MB free logs 28,
		// once before and once after the purge.
		long memory = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		memory = memory / (1024 * 1024);
		System.err.println("available memory is :" + memory);

		System.err.println("purge adapters");
		// Each logo bitmap is recycled and its reference nulled before the list is cleared, so no
		// package keeps pixel memory after the screen closes.
		for (PackageModel model : newAdapter.getPackages()) {
			if (model.getLogo() != null)
				model.getLogo().recycle();
			model.setLogo(null);
		}

		newAdapter.getPackages().clear();

		for (PackageModel model : topAdapter.getPackages()) {
			if (model.getLogo() != null)
				model.getLogo().recycle();
			model.setLogo(null);
		}

		topAdapter.getPackages().clear();

		// A collection is requested before the second reading so the logged figure can reflect
		// what the purge released.
		System.gc();
		memory = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		memory = memory / (1024 * 1024);
		System.err.println("available memory after purge :" + memory);

		super.onDestroy();
	}
}
