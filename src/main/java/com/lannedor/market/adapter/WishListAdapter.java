/*
 * Shows wish-listed packages as rows with an icon, name, price, version and rating. getView binds
 * only PackageModel entries from apps; every other entry is rendered as an empty View. Icons are
 * fetched by a URI built from the package's id, namespace and version code. They are drawn through
 * bmpDisplayer, which queues each draw on a main-looper SequentialTaskRunner and keeps the
 * returned token in the ImageView tag so a rebind can cancel it.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannedor.cando.common.task.SequentialTaskRunner;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class WishListAdapter extends BaseAdapter {

	/**
	 * Per-row cache of views and the bound PackageModel, stored in the row's tag.
	 */
	public static class AppItemHolder {
		public ImageView icon;
		public TextView name;
		public TextView price;
		public TextView version;
		public RatingBar rate;
		public Future iconLoadFuture;
		public PackageModel info;
	}

	/**
	 * Deferred icon draw: a positive resId draws that resource, otherwise bmp is drawn;
	 * bmpDisplayer passes -1 for bitmap draws.
	 */
	static class DisplayImageTask extends Task {
		ImageView imageView;
		Bitmap bmp;
		int resId = -1;

		public DisplayImageTask(ImageView imageView, int resId, Bitmap bmp) {
			this.imageView = imageView;
			this.resId = resId;
			this.bmp = bmp;
		}

		@Override
		public void onExecute() {
			if (resId > 0) {
				imageView.setImageResource(resId);
			} else {
				imageView.setImageBitmap(bmp);
			}
		}
	}

	Context mContext;
	LayoutInflater inflater;
	DisplayImageOptions iconDisplayOptions;
	SequentialTaskRunner iconSequentialDisplayer;
	int listRowOddColor, listRowEvenColor;
	/**
	 * May hold models that are not packages: getItemId gives -1 for them and getView gives a blank
	 * view.
	 */
	List<BaseModel> apps = new ArrayList<BaseModel>();

	public List<BaseModel> getAppList() {
		return apps;
	}

	public WishListAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);

		iconDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().handler(new Handler(Looper.getMainLooper()))
				.displayer(bmpDisplayer).showImageForEmptyUri(R.drawable.app_icon_loading).showImageOnFail(R.drawable.app_icon_loading)
				.build();
		iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);
		listRowEvenColor = ViewUtil.getThemeColor(mContext, R.attr.listRowEvenColor);
		listRowOddColor = ViewUtil.getThemeColor(mContext, R.attr.listRowOddColor);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int index) {
		if (index < apps.size())
			return apps.get(index);
		return null;
	}

	@Override
	public long getItemId(int index) {
		BaseModel item = (BaseModel) getItem(index);
		return item != null && item instanceof PackageModel ? ((PackageModel) item).id : -1;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		BaseModel item = apps.get(position);

		if (item instanceof PackageModel) {
			PackageModel pack = (PackageModel) item;
			AppItemHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof AppItemHolder) {
				holder = (AppItemHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_app_wishlist, null);
				holder = new AppItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon_imgview);
				holder.icon.setTag(-1);
				holder.name = (TextView) convertView.findViewById(R.id.app_name_txtview);
				holder.price = (TextView) convertView.findViewById(R.id.app_price_txtview);
				holder.version = (TextView) convertView.findViewById(R.id.app_version);
				holder.rate = (RatingBar) convertView.findViewById(R.id.rateBar_stars);
			}
			// Rebinds only when the row showed a different package id, so a row already showing
			// this package keeps its icon load.
			if (holder.info == null || holder.info.id != pack.id) {
				holder.info = pack;
				holder.name.setText(pack.getDisplayName());
				holder.price.setText(StringUtil.formatPrice(pack.price / 10));
				holder.version.setText(pack.versionName);
				holder.rate.setRating(pack.rateAverage);

				if (holder.iconLoadFuture != null) {
					holder.iconLoadFuture.cancel(true);
					holder.iconLoadFuture = null;
				}

				// Cancels the old package's load and queued draw so its icon cannot appear on this
				// reused row; -1 in the tag means nothing is queued.
				iconSequentialDisplayer.cancel((Integer) holder.icon.getTag());
				holder.icon.setTag(-1);
				holder.icon.setImageBitmap(null);

				holder.iconLoadFuture = ImageLoaderAsync.Instance.displayImage(ImageLoaderUtil.iconUri("" + holder.info.id, holder.info.namespace,
						"" + holder.info.versionCode), holder.icon, iconDisplayOptions, null);

				// A fresh holder has null info, so a newly inflated row always passes through this
				// branch and gets its holder tag here.
				convertView.setTag(holder);
			}

			int bkColor;
			if (position % 2 == 0)
				bkColor = listRowEvenColor;
			else
				bkColor = listRowOddColor;
			convertView.setBackgroundColor(bkColor);
		} else {
			// Entries that are not packages get a bare View with no holder tag, so the package
			// branch never reuses that view.
			convertView = new View(mContext);
		}
		return convertView;

	}

	/**
	 * The image loader calls this instead of setting the image; each draw is queued and its token
	 * stored in the view's tag so getView can cancel it. The bitmap overload returns bmp
	 * unchanged.
	 */
	BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
		@Override
		public Bitmap display(Bitmap bmp, ImageView imageView) {

			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, -1, bmp)));

			return bmp;
		}

		@Override
		public void display(int resId, ImageView imageView) {

			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, resId, null)));

		}
	};

}
