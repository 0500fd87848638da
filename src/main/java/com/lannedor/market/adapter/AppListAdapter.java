/*
 * Shows app packages as list rows with name, price, discount badge, rating and icon, and reuses
 * row views through a holder stored as each view's tag. Icons load asynchronously with memory and
 * disk caching. Each finished bitmap or fallback resource is not set on the view directly: it is
 * pushed as a task onto a runner on the main thread, and the returned id is kept as the
 * ImageView's tag. When a recycled row is bound to a different package, the pending load and any
 * queued display task are cancelled before the new load starts, so an old icon cannot land on a
 * reused row.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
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

public class AppListAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views, the package currently bound and the icon load in flight, so
	 * getView can skip rebinding when the same package comes back.
	 */
	public static class AppItemHolder {
		public ImageView logo;
		public TextView name;
		public TextView price;
		public TextView discount;
		public ImageView discountImage;
		public RatingBar rate;
		public PackageModel info;
		public Future iconLoadFuture;

		/**
		 * Zero or a negative percent hides both the text and the sticker; any positive value shows
		 * both, with the text formatted by StringUtil.formatPercent.
		 */
		public void setDiscount(int value) {
			if (value <= 0) {
				discount.setVisibility(TextView.GONE);
				discountImage.setVisibility(ImageView.GONE);
			} else {
				discountImage.setVisibility(ImageView.VISIBLE);
				discount.setVisibility(TextView.VISIBLE);
				discount.setText(StringUtil.formatPercent(value));
			}
		}
	}

	public static class LinkItemHolder {
	}

	/**
	 * When the runner executes it, the task sets either a drawable resource or a bitmap on the
	 * view; a resId above 0 wins, so the bitmap path passes -1.
	 */
	static class DisplayImageTask extends Task {

		ImageView imageView;
		int resId = -1;
		Bitmap bmp;

		public DisplayImageTask(ImageView imageView, int resId, Bitmap bmp) {
			super();
			this.imageView = imageView;
			this.resId = resId;
			this.bmp = bmp;
		}

		@Override
		public void onExecute() {
			if (resId > 0)
				imageView.setImageResource(resId);
			else
				imageView.setImageBitmap(bmp);
		}
	}

	LayoutInflater inflater;
	Context mContext;

	DisplayImageOptions iconDisplayOptions;
	// Icons are shown one after another on the main thread; the task id is kept as the view's tag so it can be cancelled
	BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
		@Override
		public Bitmap display(Bitmap bitmap, ImageView imageView) {
			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, -1, bitmap)));
			return bitmap;
		}

		@Override
		public void display(int resId, ImageView imageView) {
			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, resId, null)));
		}
	};

	int priceColor;
	int priceDiscountColor;

	SequentialTaskRunner iconSequentialDisplayer;

	/**
	 * Raw list filled from outside (EndlessAppListAdapter adds fetched pages here); entries are
	 * cast to BaseModel on read.
	 */
	List apps = new ArrayList();

	public AppListAdapter(Context context) {
		super();

		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);

		// Icons are shown through the displayer above, callbacks are delivered on the main looper,
		// and the default app icon is used for an empty URI or a failed load.
		iconDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.handler(new Handler(Looper.getMainLooper())).displayer(bmpDisplayer)
				.showImageForEmptyUri(R.drawable.app_icon_default).showImageOnFail(R.drawable.app_icon_default).build();

		iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);

		priceColor = ViewUtil.getThemeColor(mContext, R.attr.colorPrice);
		priceDiscountColor = ViewUtil.getThemeColor(mContext, R.attr.colorPriceDiscount);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return position < apps.size() ? (BaseModel) apps.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		BaseModel item = (BaseModel) getItem(position);
		// Entries that are not PackageModel report id -1.
		return item != null && item instanceof PackageModel ? ((PackageModel) item).id : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseModel item = (BaseModel) apps.get(position);

		View view = null;
		if (item instanceof PackageModel) {
			final PackageModel app = (PackageModel) item;

			AppItemHolder viewHolder = null;

			// Only a view whose tag is an AppItemHolder can be reused; anything else gets a
			// freshly inflated row.
			if (convertView != null && convertView.getTag() instanceof AppItemHolder) {
				viewHolder = (AppItemHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.listitem_app, null);
				viewHolder = new AppItemHolder();
				viewHolder.logo = (ImageView) view.findViewById(R.id.item_logo);
				// Starts at -1 so the cancel call below always finds an Integer tag, even before
				// any icon task was queued.
				viewHolder.logo.setTag(-1);

				viewHolder.name = (TextView) view.findViewById(R.id.txtName);
				viewHolder.price = (TextView) view.findViewById(R.id.txtPrice);
				viewHolder.discount = (TextView) view.findViewById(R.id.txtDiscount);
				viewHolder.rate = (RatingBar) view.findViewById(R.id.rateBar);
				viewHolder.discountImage = (ImageView) view.findViewById(R.id.discountSticker);
			}

			// Rebinding happens only when the holder is new (info null) or now shows a package
			// with another id, so a row handed back for the same package keeps its icon and text.
			if (viewHolder.info == null || viewHolder.info.id != app.id) {
				viewHolder.info = app;
				viewHolder.name.setText(app.getDisplayName());

				// The stored price is integer-divided by 10 before formatting, e.g. 12345 becomes
				// 1234.
				viewHolder.price.setText(StringUtil.formatPrice(app.price / 10));

				// A discounted package shows its price struck through in the discount colour; the
				// flag is cleared otherwise because a recycled row may still carry it.
				if (app.discountPercent > 0) {
					viewHolder.price.setTextColor(priceDiscountColor);
					viewHolder.price.setPaintFlags(viewHolder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					viewHolder.price.setTextColor(priceColor);
					viewHolder.price.setPaintFlags(viewHolder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
				viewHolder.setDiscount((int) app.discountPercent);

				viewHolder.rate.setRating(app.rateAverage);

				// Cancels a load still running for the previously bound package.
				if (viewHolder.iconLoadFuture != null) {
					viewHolder.iconLoadFuture.cancel(true);
					viewHolder.iconLoadFuture = null;
				}
				
				// Drops any display task still queued for this ImageView, then resets the tag and
				// blanks the image until the new icon arrives.
				iconSequentialDisplayer.cancel((Integer) viewHolder.logo.getTag());
				viewHolder.logo.setTag(-1);
				viewHolder.logo.setImageBitmap(null);

				// The icon URI is built from the package id, namespace and versionCode, each as a
				// string.
				String appId = new StringBuilder().append(viewHolder.info.id).toString();
				viewHolder.iconLoadFuture = ImageLoaderAsync.Instance.displayImage(ImageLoaderUtil.iconUri(appId, viewHolder.info.namespace, "" + viewHolder.info.versionCode), viewHolder.logo, iconDisplayOptions, null);

				view.setTag(viewHolder);
			}

		}
		return view;
	}
}
