/*
 * Fills in one app tile of one row per call to run, so a caller invokes it repeatedly to populate
 * a row in order. Each call reads the row's packages, price flag and item container from the
 * owning AppSlideView4, inflates the ViewStub at the current index, sets name, price, icon, tag
 * and click listener, then advances the index.
 */
package com.lannedor.market.view;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;

import java.util.List;

class AppInflater implements Runnable {
	/**
	 * Index of the next package and of the matching child in lytItems; an inflated ViewStub takes
	 * its own position in the parent, so both indices stay aligned.
	 */
	int nextAppId = 0;
	/**
	 * Position of the target row in slideView.listInfos.
	 */
	int catId = 1;
	final AppSlideView4 slideView;

	public AppInflater(AppSlideView4 slideView, int catId) {
		this.slideView = slideView;
		nextAppId = 0;
		this.catId = catId;
	}

	@Override
	public void run() {
		List<BaseModel> list = slideView.listInfos.get(catId).packages;
		boolean showPrice = slideView.listInfos.get(catId).showPrice;
		LinearLayout container = slideView.listInfos.get(catId).lytItems;
		// Once nextAppId passes the last package, further calls do nothing.
		if (nextAppId >= 0 && nextAppId < list.size()) {
			BaseModel item = list.get(nextAppId);
			if (item instanceof PackageModel) {
				PackageModel pack = (PackageModel) item;
				// getChildAt returns null when the container has fewer children than there are
				// packages; that package is skipped but the index still advances.
				ViewStub stub = (ViewStub) container.getChildAt(nextAppId);
				if (stub == null) {
					++nextAppId;
					return;
				}
				View view = stub.inflate();
				TextView txtName = (TextView) view.findViewById(R.id.vrlai_txtName);
				txtName.setTextColor(slideView.itemTextColor);
				txtName.setText(pack.getDisplayName());

				TextView txtPrice = (TextView) view.findViewById(R.id.vrlai_txtPrice);
				// Price shows when the row wants prices and nothing forces them hidden, or when
				// FORCE_VISIBLE overrides a row whose showPrice is false.
				if ((showPrice && slideView.forceShowPrice != AppSlideView4.FORCE_INVISIBLE && slideView.forceShowPrice != AppSlideView4.FORCE_GONE) ||
						slideView.forceShowPrice == AppSlideView4.FORCE_VISIBLE) {
					if (pack.price == 0) { // هزینه برنامه 0 است
						txtPrice.setText(slideView.mContext.getString(R.string.free));
						txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
						txtPrice.setTextColor(slideView.priceFreeColor);
						txtPrice.setPaintFlags(txtPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					} else if (pack.discountPercent > 0) { // تخفیف خورده دار
															// است
						txtPrice.setText(pack.price / 10 + " " + slideView.mContext.getString(R.string.toman));
						txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtPrice.setTextColor(slideView.priceDiscountColor);
						txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else { // 0 نیست تخفیف هم خورده دار نیست
						// Integer division of the stored price, e.g. 25000 shows as "2500"
						// followed by the toman string.
						txtPrice.setText(pack.price / 10 + " " + slideView.mContext.getString(R.string.toman));
						txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						txtPrice.setTextColor(slideView.priceTextColor);
						txtPrice.setPaintFlags(txtPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
				} else if (slideView.forceShowPrice == AppSlideView4.FORCE_INVISIBLE) {
					txtPrice.setVisibility(View.INVISIBLE);
				} else {
					txtPrice.setVisibility(View.GONE);
				}

				ImageView imgIcon = (ImageView) view.findViewById(R.id.vrlai_imgIcon);
				ImageLoaderUtil.displayImage(ImageLoaderUtil.iconUri(pack.id + "", pack.namespace, pack.versionCode + ""), imgIcon,
						ImageLoaderConfig.iconDisplayImageOptions, null);

				view.setTag(pack);
				view.setOnClickListener(slideView.onItemClicked);
			}

			// Non-PackageModel items get no view but still consume an index.
			++nextAppId;
		}
	}
}
