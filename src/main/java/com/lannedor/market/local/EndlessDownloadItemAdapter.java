/*
 * Feeds the downloads screen through an endless wrapper. It loads download history and current
 * downloads once, turns each entry into a package model, and hands the list to an inner adapter
 * whose rows are DownloadItem views. cacheInBackground loads the data, appendCachedData publishes
 * it, and clear empties the rows and allows one more load.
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

import com.lannedor.download.DownloadManager;
import com.lannedor.image.ImageLoader;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.seldevik.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EndlessDownloadItemAdapter extends EndlessStuffAdapter {

	/**
	 * Set after the single load; while it is true, cacheInBackground returns false without loading
	 * anything.
	 */
	boolean asked = false;
	DownloadManager manager = new DownloadManager();
	List<PackageModel> downloads;

	public EndlessDownloadItemAdapter(DownloadItemAdapter wrapped,
			Context context) {
		super(wrapped, context);

	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		if (!asked) {
			// Waits two seconds before reading the manager.
			SystemClock.sleep(2000);
			Set<DownloadManager.Download> histories = manager.history();
			// Current downloads join the history set, so equal entries appear only once.
			histories.addAll(manager.allDownloads());
			downloads = new ArrayList<PackageModel>();
			for (DownloadManager.Download download : histories) {
				// Resolves each download id to a package model through proxy.
				PackageModel item = proxy.infoOf(download.id);
				downloads.add(item);
			}
			asked = true;
			return true;
		}
		return false;
	}

	/**
	 * Shows the downloads cacheInBackground loaded, on the UI thread, as the other stuff lists do.
	 */
	@Override
	protected void appendCachedData() {
		((DownloadItemAdapter) getWrappedAdapter()).items = downloads;
	}

	@Override
	public void clear() {
		// Empties the rows the inner adapter shows and resets asked, so the next cacheInBackground
		// loads again.
		List<PackageModel> items = ((DownloadItemAdapter) getWrappedAdapter()).items;
		if (items != null)
			items.clear();
		asked = false;
	}


	public static class DownloadItemAdapter extends BaseAdapter {

		Context context;
		List<PackageModel> items = new ArrayList<PackageModel>();

		LayoutInflater inflater;

		ImageLoader imageLoader;

		public DownloadItemAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			// A null list, which appendCachedData sets if it runs before any load, counts as
			// empty.
			return items == null ? 0 : items.size();
		}

		@Override
		public PackageModel getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup viewGroup) {

			DownloadItem itemView;
			// New rows are inflated and prepared once; recycled rows skip prepare and are rebound
			// by initialize.
			if (convertView == null) {
				itemView = (DownloadItem) inflater.inflate(
						R.layout.download_item, null);
				itemView.prepare();
			} else
				itemView = (DownloadItem) convertView;

			int color = ColorUtils.getColor(R.color.home_background);
			itemView.setItemColor(color);
			final PackageModel item = getItem(position);
			itemView.initialize(item);
			// Uses the model's cached logo when it has one; otherwise it loads the icon, and the
			// listener stores it and refreshes the list.
			if (item.getLogo() == null)
				imageLoader.loadIcon(context, item.getId(),
						item.getNamespace(), item.getVersionCode(),
						new LoadListener(item, itemView) {
							@Override
							public void onLoadingComplete(Bitmap loadedImage) {
								super.onLoadingComplete(loadedImage);
								notifyDataSetChanged();
							}
						});
			else
				itemView.setLogo(item.getLogo());
			// Row clicks are forwarded to the ListView's item click listener with the position as
			// both position and id, so viewGroup must be that ListView.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) viewGroup).getOnItemClickListener()
							.onItemClick((ListView) viewGroup, itemView,
									position, position);
				}
			});
			return itemView;
		}
	}
	
	/**
	 * Stores a loaded icon on the model, and on the row that requested it if the row still shows
	 * that package.
	 */
	static class LoadListener extends ImageLoadingListener {
		PackageModel model;
		DownloadItem item;
		LoadListener(PackageModel model, DownloadItem item) {
			this.model = model;
			this.item = item;
		}
		@Override
		public void onLoadingComplete(Bitmap loadedImage) {
			model.setLogo(loadedImage);
			// The row may have been rebound to another package while the icon loaded; comparing
			// models by identity keeps the icon off that row.
			if (item.item == model)
				item.setLogo(loadedImage);
		}
	}
}
