/*
 * Presents the inherited layouts and titles to a ViewPager as a run of pages repeated ten times.
 * getCount, instantiateItem and getTitle all map a pager position back to a layout through
 * positionFrom.
 */
package com.lannedor.market.apps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class IndefinitePagesAdapter extends AppsPageAdapter  {
	
	public IndefinitePagesAdapter(String[] titles, List<View> layouts, Context context) {
		super(titles, layouts, context);
	}
	
	@Override
	public int getCount() {
		return layouts.size()*10;
	}
	
	@Override
	public Object instantiateItem(View pager, int position) {
		position = positionFrom(position);
		
		View v = layouts.get(position);
		((ViewPager) pager).addView(v, 0);
		return v;
	}
	
	@Override
	public String getTitle(int position) {
		position = positionFrom(position);
		return titles[position];
	}
	
	public int positionFrom(int pos) {
		// Removes whole cycles, giving pos mod size: with 3 layouts, pos 7 gives page 2 and 7 - 6
		// = 1.
		int page = pos/layouts.size();
		pos =  pos - layouts.size()*page;
		return pos;
	}

}
