/*
 * Reports each image click in a FeaturedLinksView with the slot index that init stored under
 * R.id.index.
 */
package com.lannedor.market.view;

import android.view.View;

import com.lannedor.market.R;

class LinkClickForwarder implements View.OnClickListener {
	final FeaturedLinksView links;
	LinkClickForwarder(FeaturedLinksView links) {
		this.links = links;
	}

	@Override
	public void onClick(View v) {
		// Unboxing needs that tag to be set.
		int index = (Integer)v.getTag(R.id.index);
		if (links.onItemClickListener != null) {
			links.onItemClickListener.onItemClicked(v, index);
		}
	}
}
