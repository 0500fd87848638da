/*
 * Feeds the user's installed packages into an endless list. cacheInBackground waits for MarketUtil
 * to finish loading them, appendCachedData hands that list to the inner InstalledStuffAdapter
 * sorted by name, and the inner adapter turns each PackageModel into a StuffItem row. From
 * construction until finalize the object observes two NotificationCenter actions; on a removal it
 * drops the matching package and redraws on the UI thread. clear empties the list so the next load
 * starts over.
 */
package com.lannedor.market.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannedor.download.NotificationCenter;
import com.lannedor.download.NotificationObserver;
import com.lannedor.image.ImageLoader;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.MarketUtil;
import com.seldevik.item.StuffItem;
import com.seldevik.util.ColorUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EndlessInstalledStuffAdapter extends EndlessStuffAdapter implements NotificationObserver
{
	public EndlessInstalledStuffAdapter(InstalledStuffAdapter baseAdapter, Context ctx) 
	{
		super(baseAdapter,ctx);
		NotificationCenter.registerObserver(this, "market.intent.action.ADD_ITEM");
		NotificationCenter.registerObserver(this, "market.intent.action.REMOVE_ITEM");
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception 
	{
		if (getWrappedAdapter().getCount()==0)
		{
			// Because && binds tighter than ||, a null list starts a lazy load regardless of
			// MarketUtil.loading, while an empty list starts one only when no load is running.
			if (MarketUtil.getUserPackages()==null || MarketUtil.getUserPackages().size()==0 && !MarketUtil.loading)
			{
				MarketUtil.lazyLoadAllApps(context);
			}				
			// Polls every 3 seconds, blocking this thread until the load ends; true is returned
			// even if the load produced nothing.
			while (MarketUtil.loading)
			{				
				SystemClock.sleep(3000);
			}
			return true;
		}
		else		
			return false;
	}
	
	@Override
	protected void appendCachedData() 
	{		
		((InstalledStuffAdapter)getWrappedAdapter()).items = MarketUtil.getUserPackages();
		// Sorts in place the list taken from MarketUtil; String.compareTo is case-sensitive, so
		// "Zoo" sorts before "apple".
		Collections.sort(((InstalledStuffAdapter)getWrappedAdapter()).items, new Comparator<PackageModel>(){			
			@Override
			public int compare(PackageModel one, PackageModel two) {
				return one.getName().compareTo(two.getName());
			}
		});
	}

	public static  class InstalledStuffAdapter extends BaseAdapter
	{
		Context       context;		
		LayoutInflater inflater;
		ImageLoader   imageLoader;
		List<PackageModel> items;
		
		public InstalledStuffAdapter(Context ctx)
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
				v =  (StuffItem) inflater.inflate(R.layout.stuff_item, null);
				v.prepare();
			}
			else 
			  v = (StuffItem) convertView;	
	
			v.setItemColor(ColorUtils.getColor(R.color.home_background));
			final PackageModel model = getItem(pos);		
			v.initialize(model, 1);		
			// LoadListener stores the loaded logo on the model, so only a package's first display
			// starts an icon load.
			if (model.getLogo()==null)
			{
				imageLoader.loadInstalledIcon(context, model, new LoadListener(model,v));			
			}
			else
			{
				v.setLogo(model.getLogo());
			}

			// Forwards clicks to the parent ListView's item click listener, passing the position
			// as both position and id; parent must be a ListView with that listener set.
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					((ListView)parent).getOnItemClickListener().onItemClick((ListView)parent, v, pos, pos);
				}				
			});

			return v;
		}
	}

	/**
	 * Either registered action ends up here. For a removal, the first item whose namespace
	 * matches, ignoring case, is removed; an added package is already in the shared list.
	 */
	@Override
	public void onReceiveAction(Intent intent) 
	{
		String namespace  = intent.getStringExtra("namespace");
		List<PackageModel> items = ((InstalledStuffAdapter)getWrappedAdapter()).items;
		
		PackageModel remove = null;
		//linear search !!!
		if (items != null && NotificationCenter.MARKET_ACTION_REMOVE_ITEM.equals(intent.getAction()))
		for (PackageModel item : items)
		{
			if (item.getNamespace().equalsIgnoreCase(namespace))
			{
				remove = item;
				break;
			}
		}
		if (remove != null)
		  items.remove(remove);
		
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				notifyDataSetChanged(); 
			}			
		});
	}
	
	@Override
	public void clear() 
	{		
		List<PackageModel> items = ((InstalledStuffAdapter)getWrappedAdapter()).items;
		// An emptied list makes getCount return 0, so the next cacheInBackground call loads again.
		if (items != null)
		   items.clear();
		System.gc();
	}
		
	@Override
	protected void finalize() throws Throwable 
	{
		// Unregistering happens only when the collector finalizes this object, so it keeps
		// receiving actions until then.
		NotificationCenter.removeObserver(this);
		super.finalize();
	}

}
