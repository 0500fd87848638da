package com.lannedor.market.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannedor.market.model.CategoryModel;

/**
 * One holder per inflated row. It remembers the bound model so getView can skip rebinding the same
 * category.
 */
class CategoryListActivity$CategoryListAdapter$CategoryItemHolder
{
	public CategoryModel model;
	public View rootView, arrow;
	public TextView txtTitle;
	public CheckBox chkSelected;
	final CategoryListActivity$CategoryListAdapter adapter;

	CategoryListActivity$CategoryListAdapter$CategoryItemHolder(CategoryListActivity$CategoryListAdapter adapter)
	{
		super();
		
		this.adapter = adapter;
	}
}
