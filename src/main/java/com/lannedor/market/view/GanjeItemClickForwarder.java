/*
 * Passes each grid item click, with the clicked cell view, to the CustomGanjeView's
 * View.OnClickListener, read at click time; with no listener set, nothing happens.
 */
package com.lannedor.market.view;

import android.view.View;
import android.widget.AdapterView;

class GanjeItemClickForwarder implements AdapterView.OnItemClickListener {
	final CustomGanjeView ganje;
	GanjeItemClickForwarder(CustomGanjeView ganje) {
		this.ganje = ganje;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int positon, long id) {
		if (ganje.itemClickListener != null) {
			ganje.itemClickListener.onClick(view);
		}
	}

}
