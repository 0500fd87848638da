/*
 * Shared base for the endless package lists. It keeps the context and an InfoServiceProxy,
 * supplies the loading row shown while data is fetched, and offers a LoadListener that writes a
 * finished icon to both the PackageModel and its row.
 */
package com.lannedor.market.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.market.util.endless.EndlessAdapter;
import com.seldevik.item.StuffItem;

public abstract class EndlessStuffAdapter extends EndlessAdapter
{	
	protected InfoServiceProxy proxy;
	
	public EndlessStuffAdapter(ListAdapter adapter, Context ctx) 
	{
		super(adapter);
		context  = ctx;
		proxy    = InfoServiceProxy.newInstance();
	}

	@Override
	protected View getPendingView(ViewGroup parent) 
	{	
		View row = LayoutInflater.from(getContext()).inflate(R.layout.pending_row, null);
		
		row.findViewById(R.id.pending_icon).setVisibility(View.VISIBLE);
		TextView t = (TextView)row.findViewById(R.id.pending_text);
		t.setTypeface(AppUtil.blackFace());
		return row;
	}
	
	@Override
	public ListAdapter getWrappedAdapter() {		
		return super.getWrappedAdapter();
	}
	
	/**
	 * Does nothing here; each subclass overrides it to empty its list.
	 */
	public void clear() {}
			
	public static class LoadListener extends ImageLoadingListener
	{
		PackageModel model;
		StuffItem item;
		
		LoadListener(PackageModel model, StuffItem item)
		{
			this.model = model;
			this.item  = item;
		}
		
		@Override
		public void onLoadingComplete(Bitmap logo) {
			// Keeping the logo on the model lets later getView calls set it directly instead of
			// loading it again.
			model.setLogo(logo);
			item.setLogo(logo);
		}		
	}
	
	
}
