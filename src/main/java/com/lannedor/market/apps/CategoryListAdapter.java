/*
 * Feeds category names and ids from two parallel arrays into a list of CategoryRow views, with the
 * name as the item and the id as the item id.
 */
package com.lannedor.market.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lannedor.market.R;
import com.lannedor.util.AppUtil;

public class CategoryListAdapter extends BaseAdapter {

	String[] titles;
	/**
	 * Must be at least as long as titles, since getItemId indexes it by any valid position.
	 */
	int[] catIds;
	int lineColor;
	Context context;
	LayoutInflater inflater;

	public CategoryListAdapter(Context context, String[]titles, int[] catIds) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.titles = titles;
		this.catIds = catIds;
	}
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public String getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return catIds[position];
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {

		CategoryRow row;
		// Shadow color and typeface are set only on new rows. setLineColor must be called before
		// the first getView, because recycled rows keep the color they were made with.
		if (convert == null) {
			row = (CategoryRow) inflater.inflate(R.layout.category_row, null);
			row.setShadowColor(lineColor);
			row.getTextView().setTypeface(AppUtil.blackFace());
		} else
			row = (CategoryRow) convert;

		row.getTextView().setText(getItem(position));
		// Gravity is reapplied on every bind, so recycled rows follow the current app gravity.
		row.getTextView().setGravity(AppUtil.appGravity);
		row.setLineGravity(AppUtil.appGravity);
		return row;
	}

	public void setLineColor(int i) {
		this.lineColor = i;
	}
}
