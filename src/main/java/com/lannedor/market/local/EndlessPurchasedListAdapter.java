/*
 * Shows the packages the current user has bought. cacheInBackground fetches them once from
 * AccountServiceProxy after a one-second pause, appendCachedData gives the result to the inner
 * PurchasedStuffAdapter, and that adapter builds a StuffItem row for each PackageModel. The asked
 * flag limits fetching to one per clear.
 */
package com.lannedor.market.local;

import android.text.TextUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.image.ImageLoader;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.User;
import com.seldevik.item.StuffItem;
import com.seldevik.util.ColorUtils;

import java.util.List;

public class EndlessPurchasedListAdapter extends   EndlessStuffAdapter
{
	List<PackageModel> purchased;
	/**
	 * Set after the first fetch attempt so cacheInBackground then reports no more data; clear
	 * resets it to allow one new fetch.
	 */
	boolean asked = false;

	public EndlessPurchasedListAdapter (PurchasedStuffAdapter baseAdapter, Context ctx) 
	{
		super(baseAdapter,ctx);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		
		if (!asked)
		{
			SystemClock.sleep(1000);
			// With no user id, purchased keeps its old value: null before any fetch, or after a
			// clear the list object that clear emptied, since appendCachedData makes items and
			// purchased the same list.
			if (!TextUtils.isEmpty(User.getUserId()))
				purchased = AccountServiceProxy.instance().getPurchased(User.getUserId());
			asked = true;
			return true;
		}
		else		
			return false;
	}

	@Override
	protected void appendCachedData() {	
		((PurchasedStuffAdapter)getWrappedAdapter()).items = purchased;
	}

	@Override
	public void clear() 
	{		
		List<PackageModel> items = ((PurchasedStuffAdapter)getWrappedAdapter()).items;
		if (items != null)
			items.clear();
		asked = false;
	}
		
	public static  class PurchasedStuffAdapter extends BaseAdapter
	{
		Context       context;		
		LayoutInflater inflater;
		ImageLoader   imageLoader;
		List<PackageModel> items;
		
		public PurchasedStuffAdapter(Context ctx)
		{
			context     = ctx;
			inflater    = LayoutInflater.from(ctx);
			imageLoader = ImageLoader.getInstance();		
		}
						
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public PackageModel getItem(int pos) {			
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent) 
		{
			final StuffItem v;
			if (convertView == null)
			{
				v = (StuffItem) inflater.inflate(R.layout.stuff_item, null);
				v.prepare();
			}
			else 
			  v = (StuffItem) convertView;	
	
			v.setItemColor(ColorUtils.getColor(R.color.home_background));
			final PackageModel model = getItem(pos);		
			v.initialize(model, 3);		
			if (model.getLogo()==null)
			{
				// Icons are fetched by id, namespace and version code; once one is loaded, the
				// listener stores it on the model and redraws the whole list.
				imageLoader.loadIcon(context, model.getId(), model.getNamespace(), model.getVersionCode(), 
						new LoadListener(model,v){
					@Override
					public void onLoadingComplete(Bitmap logo) 
					{
						super.onLoadingComplete(logo);
						notifyDataSetChanged();
					}
				});			
			}
			else
			{
				v.setLogo(model.getLogo());
			}

			// Forwards clicks to the parent ListView's item click listener, using the position as
			// the id.
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					((ListView)parent).getOnItemClickListener().onItemClick((ListView)parent, v, pos, pos);
				}				
			});

			return v;
		}
	}
}
