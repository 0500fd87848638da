/*
 * Reuses the app list adapter for books. The category constructor sets the inherited itemColor to
 * book_color lightened by 0.8, while the context-only constructor leaves itemColor to the parent.
 */
package com.lannedor.market.books;

import android.content.Context;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppListAdapter;
import com.seldevik.util.ColorUtils;

public class BooksListAdapter extends AppListAdapter {

	public BooksListAdapter(Context context) {
		super(context);
	}
	
	public BooksListAdapter(Context context, int category, String order) {
		super(context, category, order);
		itemColor = ColorUtils.getColor(R.color.book_color);
		itemColor = ColorUtils.lightenColor(itemColor,0.8f);
	}
}
