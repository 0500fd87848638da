/*
 * A book variant of EndlessAppAdapter whose cacheInBackground loads nothing and returns false and
 * whose appendCachedData adds nothing. The constructor also stores the context in the inherited
 * field.
 */
package com.lannedor.market.books;

import android.content.Context;
import android.widget.ListAdapter;

import com.lannedor.market.apps.EndlessAppAdapter;

public class EndlessBookAdapter extends EndlessAppAdapter {

	public EndlessBookAdapter(ListAdapter wrapped, Context context) {
		super(wrapped, context);
		this.context = context;
	}

	@Override
	protected boolean cacheInBackground() {
		return false;		
	}

	@Override
	protected void appendCachedData() {
		
		
	}

}
