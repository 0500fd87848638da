/*
 * Loads packages for one AppListAdapter in batches from InfoServiceProxy and shows a pending row
 * while a batch loads. cacheInBackground fetches a batch into result, and appendCachedData appends
 * that field to the wrapped adapter, so for each batch the two must run in that order. The wrapped
 * adapter must be an AppListAdapter, since getWrappedAdapter casts to it.
 */
package com.lannedor.market.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessAppAdapter extends EndlessAdapter {

	List<PackageModel> result;
	InfoServiceProxy proxy;

	public EndlessAppAdapter(ListAdapter wrapped, Context context) {
		super(wrapped);
		this.context = context;
		proxy = InfoServiceProxy.newInstance();
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View row = LayoutInflater.from(getContext()).inflate(
				R.layout.pending_row, null);
		row.findViewById(R.id.pending_icon).setVisibility(View.VISIBLE);
		TextView text = ((TextView) row.findViewById(R.id.pending_text));
		text.setTypeface(AppUtil.blackFace());

		return row;
	}

	@Override
	protected boolean cacheInBackground() {

		// Cleared first so a failed request does not leave the previous batch to be appended
		// again.
		result = null;

		AppListAdapter adapter = getWrappedAdapter();
		// The next request starts at got + 1: an empty list asks from 1 for 9 items, and after 9
		// it asks from 10 for 19.
		int got = adapter.getPackages().size();

		// first page loads 9 items, later pages 19
		if (adapter.getTitle().equalsIgnoreCase("RECOMMENDATION")) {
			result = proxy.loadRecommendation(adapter.getTitle(),
					adapter.getCategory(), got + 1,
					got != 0 ? 19 : 9);
		} else {
			result = proxy.loadByTitle(adapter.getTitle(),
					adapter.getCategory(), got + 1,
					got != 0 ? 19 : 9);
		}

		// false for a null or empty batch.
		return result != null && result.size() > 0;
	}

	@Override
	protected void appendCachedData() {
		getWrappedAdapter().append(result);
	}

	@Override
	public AppListAdapter getWrappedAdapter() {
		return (AppListAdapter) super.getWrappedAdapter();
	}
}
