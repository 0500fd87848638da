package com.lannedor.market.apps;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pager adapter over ready-made page views, one title per page. The title indicator reads the
 * titles through getPageTitle.
 */
public class AppsPageAdapter extends PagerAdapter {

	protected String[] titles;
	protected List<View> layouts;
	protected Context context;

	public AppsPageAdapter(String[] titles, List<View> layouts, Context context) {
		this.titles = titles;
		this.layouts = layouts;
		this.context = context;
	}

	@Override
	public int getCount() {
		return layouts.size();
	}

	@Override
	public Object instantiateItem(View pager, int position) {
		View v = layouts.get(position);
		((ViewPager) pager).addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** A page without a title of its own gets an empty one. */
	public String getTitle(int position) {
		if (position < 0 || position >= titles.length)
			return "";
		return titles[position];
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getTitle(position);
	}
}
