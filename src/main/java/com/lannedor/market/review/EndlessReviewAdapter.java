/*
 * Wraps a ReviewListAdapter and feeds it more reviews in pages of five, showing a pending row with
 * a visible icon while a page loads.
 */
package com.lannedor.market.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.util.AppUtil;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.List;

public class EndlessReviewAdapter  extends EndlessAdapter{
	List<ReviewModel> result;
	InfoServiceProxy proxy;
	
	
	public EndlessReviewAdapter(ListAdapter wrapped, Context context) {
		super(wrapped);
		this.context = context;
		proxy = InfoServiceProxy.newInstance();
		
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		View row = LayoutInflater.from(getContext()).inflate(R.layout.pending_row, null);
	    row.findViewById(R.id.pending_icon).setVisibility(View.VISIBLE);
	    ((TextView)row.findViewById(R.id.pending_text)).setTypeface(AppUtil.blackFace());
		return (row);
	}
	@Override
	protected boolean cacheInBackground() throws Exception {
		// Cleared first so no earlier page survives into this round.
		result = null;
		ReviewListAdapter adapter = (ReviewListAdapter)getWrappedAdapter();
		// Asks for five reviews of the wrapped adapter's item, starting one past those already
		// held: with 10 loaded, the request starts at 11. True is returned only when at least one
		// review came back.
		result = proxy.reviewsOf(adapter.getItemId(), adapter.getCount() + 1, 5);
		return (result != null && result.size() > 0); 
	}
	@Override
	protected void appendCachedData() {
		((ReviewListAdapter)getWrappedAdapter()).append(result);
	}
	
}
