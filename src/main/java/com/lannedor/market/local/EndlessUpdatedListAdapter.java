/*
 * Lists installed packages that have updates. cacheInBackground asks UpdateManager once after a
 * 700 ms pause, appendCachedData hands the result to the inner UpdatedStuffAdapter, and that
 * adapter renders each PackageModel as a StuffItem row. clear resets both the list and the asked
 * flag so the check runs again, and reloadData performs the check directly.
 */
package com.lannedor.market.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannedor.download.UpdateManager;
import com.lannedor.image.ImageLoader;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.seldevik.item.StuffItem;
import com.seldevik.util.ColorUtils;

import java.util.List;

public class EndlessUpdatedListAdapter extends EndlessStuffAdapter
{
	List<PackageModel> updates;
	/**
	 * True once a check has run, so later cacheInBackground calls return false until clear resets
	 * it.
	 */
	boolean asked = false;

	public EndlessUpdatedListAdapter(UpdatedStuffAdapter adapter, Context ctx) {
		super(adapter,ctx);
	}


	@Override
	protected boolean cacheInBackground() throws Exception {
		
		if (!asked)
		{
			SystemClock.sleep(700);
			updates  = UpdateManager.checkForUpdates(context, false, false, true, true);			
			asked = true;
			return true;
		}
		else		
			return false;
	}

	@Override
	protected void appendCachedData() {
		((UpdatedStuffAdapter)getWrappedAdapter()).items  = updates;
	}

	@Override
	public void clear() 
	{
		// Also resets UpdateManager's static lastUpdates to null along with this adapter's list.
		UpdateManager.lastUpdates = null;
		
		List<PackageModel> items = ((UpdatedStuffAdapter)getWrappedAdapter()).items;
		// After appendCachedData, items and updates are the same list object, so this empties
		// both.
		if (items != null)
		   items.clear();
		asked = false;
	}
	
	/**
	 * Runs the update check on the caller's thread. items is null while the list has never
	 * loaded, and no change notification is sent here.
	 */
	public void reloadData() {
		// Clearing before reassigning also empties updates while it is still the same list object.
		if (((UpdatedStuffAdapter)getWrappedAdapter()).items != null)
			((UpdatedStuffAdapter)getWrappedAdapter()).items.clear();
		((UpdatedStuffAdapter)getWrappedAdapter()).items = UpdateManager.checkForUpdates(context, false, false, true, true);
	}
	
	public static  class UpdatedStuffAdapter extends BaseAdapter
	{
		Context       context;		
		LayoutInflater inflater;
		ImageLoader   imageLoader;
		List<PackageModel> items;
		
		public UpdatedStuffAdapter(Context ctx)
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
			v.initialize(model, 2);
			
			if (model.getLogo() == null) {
				// After the installed icon loads, the listener caches it on the model and redraws
				// the list, so this row then takes the setLogo branch.
				imageLoader.loadInstalledIcon(context, model,
						new LoadListener(model, v) {
							@Override
							public void onLoadingComplete(Bitmap logo) {
								super.onLoadingComplete(logo);
								notifyDataSetChanged();
							}
						});
			}
			else
			{
				v.setLogo(model.getLogo());
			}

			// Clicks go to the parent ListView's item click listener, with the position as the id.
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
