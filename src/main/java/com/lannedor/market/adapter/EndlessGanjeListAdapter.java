/*
 * Pages a list from AppServiceProxy.getGanjeList into a wrapped GanjeListAdapter, ten items per
 * request, with size as the running offset. Each background fetch keeps its page in models until
 * appendCachedData adds it to the wrapped list. The pending row is inflated once and reused.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessGanjeListAdapter extends EndlessAdapter {

	private AppServiceProxy proxy;

	private List models;

	int size = 0;
	private View pendingView;

	public EndlessGanjeListAdapter(Context context, ListAdapter wrapped) {
		super(context, wrapped, 0);
	}

	@Override
	protected boolean cacheInBackground() {
		// The proxy is created on the first fetch and kept for later pages.
		if (proxy == null)
			proxy = AppServiceProxy.newInstance();

		// Requests 10 items starting at the count already appended.
		models = proxy.getGanjeList(size, 10);

		// A null or empty page returns false, signalling nothing more to append.
		return models != null && models.size() > 0;
	}

	@Override
	protected void appendCachedData() {
		if (models != null && models.size() > 0) {
			// size grows by the number of items received, so full pages start at 0, 10, 20, and so on.
			size += models.size();
			((GanjeListAdapter) getWrappedAdapter()).ganjeList.addAll(models);
		}
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		if (pendingView != null)
			return (pendingView);

		Context context = getContext();
		if (context == null)
			return (null);

		pendingView = LayoutInflater.from(context).inflate(R.layout.pending_ganje_list_item, parent, false);

		return (pendingView);
	}
}
