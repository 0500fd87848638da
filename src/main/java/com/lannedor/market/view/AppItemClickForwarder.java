/*
 * Turns a grid cell click into an AppItemClickListener callback with the adapter's item, reading
 * the grid's listener at click time.
 */
package com.lannedor.market.view;

import android.view.View;
import android.widget.AdapterView;

import com.lannedor.market.model.BaseModel;

class AppItemClickForwarder implements AdapterView.OnItemClickListener {
	final CustomAppGridView grid;
	AppItemClickForwarder(CustomAppGridView grid) {
		this.grid = grid;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int positon, long id) {
		if (grid.itemClickListener != null) {
			Object item = grid.getAdapter().getItem(positon);
			// Items that are not BaseModel instances, null included, are ignored.
			if (item != null && item instanceof BaseModel)
				grid.itemClickListener.onAppItemClicked((BaseModel)item);
		}
	}

}
