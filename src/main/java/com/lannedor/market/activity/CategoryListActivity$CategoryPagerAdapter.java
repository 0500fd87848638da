package com.lannedor.market.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

class CategoryListActivity$CategoryPagerAdapter extends PagerAdapter
{
	final CategoryListActivity activity;

	CategoryListActivity$CategoryPagerAdapter(CategoryListActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		// There are always exactly two pages, apps and games.
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		String str;
		// Right-to-left locales put games at position 0. This matches instantiateItem and
		// getTabIndex.
		if (LocaleUtil.RightToLeft)
			str = activity.getString(position == 0 ? R.string.tab_title_game : R.string.tab_title_app);
		else
			str = activity.getString(position == 0 ? R.string.tab_title_app : R.string.tab_title_game);
		
		return LocaleUtil.RightToLeft ? StringUtil.reshape(str) : str;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view;
		if (LocaleUtil.RightToLeft) {
			if (position == 0)
				view = activity.lstGameCats;
			else
				view = activity.lstAppCats;
		}
		else {
			if (position == 0)
				view = activity.lstAppCats;
			else
				view = activity.lstGameCats;
		}
		
		// The tag lets destroyItem find this view again, because the same ListView instances are
		// reused for every page.
		view.setTag("v" + position);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		if (container != null)
			container.addView(view);
		
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		View target = container.findViewWithTag("v" + position);
		if (target != null)
			container.removeView(target);
	}
	
	/**
	 * Maps a list index (0 apps, 1 games) to a pager position. For example, games is page 1
	 * normally and page 0 right-to-left. Any other index gives -1.
	 */
	public int getTabIndex(int listIndex)
	{
		if (LocaleUtil.RightToLeft) {
			if (listIndex == 0)
				return CategoryListActivity.TAB_GAME;
			if (listIndex == 1)
				return CategoryListActivity.TAB_APP;
		}
		else {
			if (listIndex == 0)
				return CategoryListActivity.TAB_APP;
			if (listIndex == 1)
				return CategoryListActivity.TAB_GAME;
		}
		
		return -1;
	}
}
