/*
 * Shows a header with a title and a "more" button above up to six horizontally scrolling rows of
 * app tiles, each tile inflated later from a ViewStub. The calls run in order: construction
 * inflates the layout and reads XML attributes, setListCount creates the rows, and the rows are
 * then set up through setListTitle and setShowPrice and filled through getListPackages.
 * notifyListsChanged comes last and inflates every tile on the main thread through AppInflater.
 * Per-row state lives in the ListInfo objects in listInfos, which AppInflater reads directly, and
 * tile clicks come back through onItemClicked.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class AppSlideView4 extends RelativeLayout {

	Context						mContext;
	Drawable					headerBgColor;
	OnClickListener				moreClickListener;

	TextViewEx					txtTitle;
	int							headerTextColor;
	int							dividerColor;
	View						more;
	DisplayImageOptions			displayImageOptions	= ImageLoaderConfig.iconDisplayImageOptionsBuilder.displayer(ImageLoaderConfig.simpleBitmapDisplayer).build();
	/**
	 * Row stubs in layout order; setListCount empties this list after inflating them.
	 */
	List<ViewStub>				listStubs			= new ArrayList<ViewStub>();
	/**
	 * One entry per inflated row, indexed by the listIndex of the public setters and by
	 * AppInflater's catId.
	 */
	List<ListInfo>				listInfos			= new ArrayList<ListInfo>();
	int							iBgColor;
	int							iCatBgColor;
	int							catTextColor;
	/**
	 * One of the FORCE_ values from the forceShowPrice attribute; any value other than FORCE_NONE
	 * overrides each row's showPrice, both for the tile price text and for the row height.
	 */
	int							forceShowPrice		= 0;
	static final int			FORCE_NONE			= 0;
	static final int			FORCE_VISIBLE		= 1;
	static final int			FORCE_INVISIBLE		= 2;
	static final int			FORCE_GONE			= 3;
	/**
	 * ARGB defaults, replaced only when the matching attribute is present.
	 */
	int							itemTextColor		= 0xff404040;
	int							priceTextColor		= 0xff404040;
	int							priceFreeColor		= 0xff999999;
	int							priceDiscountColor	= 0xfff54b32;

	public AppSlideView4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs);
	}

	public AppSlideView4(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	public AppSlideView4(Context context) {
		super(context);
		mContext = context;
		init(null);
	}

	/**
	 * Shared by all constructors; without attrs, as from the context-only constructor,
	 * forceShowPrice and every color keep their field defaults.
	 */
	void init(AttributeSet attrs) {
		View mainView = LayoutInflater.from(mContext).inflate(R.layout.view_apps_slide4, this, true);
		txtTitle = (TextViewEx) mainView.findViewById(R.id.vas_txtTitle);
		more = mainView.findViewById(R.id.vas_btnMore);
		// These six stubs cap the number of rows setListCount can create.
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat0));
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat1));
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat2));
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat3));
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat4));
		listStubs.add((ViewStub) findViewById(R.id.vas_lstAppsCat5));

		if (attrs != null) {
			TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);
			{
				// A missing attribute yields 0, which is FORCE_NONE.
				forceShowPrice = typedArray.getInt(R.styleable.MyControl_forceShowPrice, 0);
				if (typedArray.hasValue(R.styleable.MyControl_appslide_bgColor)) {
					iBgColor = typedArray.getColor(R.styleable.MyControl_appslide_bgColor, 0);
				}
				if (typedArray.hasValue(R.styleable.MyControl_appslide_catBgColor)) {
					iCatBgColor = typedArray.getColor(R.styleable.MyControl_appslide_catBgColor, 0);
				}
				if (typedArray.hasValue(R.styleable.MyControl_appslide_catTextColor)) {
					catTextColor = typedArray.getColor(R.styleable.MyControl_appslide_catTextColor, 0xff000000);
				}
				if (typedArray.hasValue(R.styleable.MyControl_appslide_headerBgColor)) {
					headerBgColor = typedArray.getDrawable(R.styleable.MyControl_appslide_headerBgColor);
					ViewUtil.setBackgroundDrawable(txtTitle, headerBgColor);
				}
				if (typedArray.hasValue(R.styleable.MyControl_appslide_headerTextColor)) {
					headerTextColor = typedArray.getColor(R.styleable.MyControl_appslide_headerTextColor, 0xff000000);
					txtTitle.setTextColor(headerTextColor);

					TextView txtmore = (TextView) findViewById(R.id.vas_txtMore);
					if (txtmore != null) {
						txtmore.setTextColor(headerTextColor);
					}
				}
				if (typedArray.hasValue(R.styleable.MyControl_appslide_dividerColor)) {
					dividerColor = typedArray.getColor(R.styleable.MyControl_appslide_dividerColor, 0xff000000);
					mainView.findViewById(R.id.vas_divider1).setBackgroundColor(dividerColor);
					mainView.findViewById(R.id.vas_divider2).setBackgroundColor(dividerColor);
				}

				if (typedArray.hasValue(R.styleable.MyControl_appslide_more_icon)) {
					Drawable headerIcon = typedArray.getDrawable(R.styleable.MyControl_appslide_more_icon);
					ImageView i = (ImageView) findViewById(R.id.vas_imgIcon);
					if (i != null) {
						i.setImageDrawable(headerIcon);
					}
				}

				if (typedArray.hasValue(R.styleable.MyControl_appslide_itemTextColor)) {
					itemTextColor = typedArray.getColor(R.styleable.MyControl_appslide_itemTextColor, itemTextColor);
				}

				if (typedArray.hasValue(R.styleable.MyControl_appslide_priceTextColor)) {
					priceTextColor = typedArray.getColor(R.styleable.MyControl_appslide_priceTextColor, priceTextColor);
				}

				if (typedArray.hasValue(R.styleable.MyControl_appslide_priceFreeColor)) {
					priceFreeColor = typedArray.getColor(R.styleable.MyControl_appslide_priceFreeColor, priceFreeColor);
				}

				if (typedArray.hasValue(R.styleable.MyControl_appslide_priceDiscountColor)) {
					priceDiscountColor = typedArray.getColor(R.styleable.MyControl_appslide_priceDiscountColor, priceDiscountColor);
				}
			}
			// Returns the TypedArray for reuse; it must not be read after this.
			typedArray.recycle();

		}
	}

	/**
	 * Inflates min(setCount, 6) row stubs, so 8 gives 6 rows and 0 gives none, and records each
	 * row's views in a ListInfo. It must run before the per-row setters, which ignore indices
	 * outside listInfos.
	 */
	public void setListCount(int setCount) {
		if (setCount > 0) {
			int max = Math.min(setCount, 6);
			for (int idx = 0; idx < max; ++idx) {
				ViewStub stubLst = listStubs.get(idx);
				ViewGroup root = (ViewGroup) stubLst.inflate();

				// divider above each list; hidden for the first one
				View divider = root.findViewById(R.id.vrlaat_divider);
				if (idx == 0) {
					divider.setVisibility(View.GONE);
				} else {
					divider.setBackgroundColor(iCatBgColor);
				}

				ListInfo listInfo = new ListInfo();
				listInfo.lytText = root.findViewById(R.id.vrlaat_lytText);
				// Uses the background and text colors read in init.
				listInfo.lytText.setBackgroundColor(iCatBgColor);
				listInfo.txtTitle = (VerticalTextView) root.findViewById(R.id.vrlaat_txtTitle);
				listInfo.txtTitle.setTextColor(catTextColor);
				listInfo.scrollItems = (HorizontalScrollView) root.findViewById(R.id.vrlaat_scrollItems);
				listInfo.lytItems = (LinearLayout) root.findViewById(R.id.vrlaat_lytItems);

				listInfo.scrollItems.setBackgroundColor(iBgColor);

				listInfos.add(listInfo);
			}

			// A ViewStub can be inflated only once; from here the rows are reached through
			// listInfos.
			listStubs.clear();
		}
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	public void setListTitle(int listIndex, String title) {
		if (listIndex >= 0 && listIndex < listInfos.size()) {
			// An empty or null title hides the whole title strip rather than showing blank text.
			if (!TextUtils.isEmpty(title))
				listInfos.get(listIndex).txtTitle.setText(title);
			else
				listInfos.get(listIndex).lytText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the row's own list, not a copy, so callers fill it in place before
	 * notifyListsChanged; gives null for an unknown index.
	 */
	public List<BaseModel> getListPackages(int listIndex) {
		if (listIndex >= 0 && listIndex < listInfos.size()) {
			return listInfos.get(listIndex).packages;
		}

		return null;
	}

	public void setShowPrice(int listIndex, boolean showPrice) {
		if (listIndex >= 0 && listIndex < listInfos.size()) {
			listInfos.get(listIndex).showPrice = showPrice;

			int expandHeight = (int) DimenUtil.dp2px(mContext, 102);
			int initHeight = (int) DimenUtil.dp2px(mContext, 81);

			LayoutParams params = (LayoutParams) listInfos.get(listIndex).scrollItems.getLayoutParams();
			// The taller 102dp height is used when a price line takes space: prices wanted under
			// FORCE_NONE, FORCE_VISIBLE, or FORCE_INVISIBLE, whose hidden text still occupies
			// room. For example, showPrice true with FORCE_GONE gives 81dp.
			params.height = (showPrice && forceShowPrice == FORCE_NONE) || forceShowPrice == FORCE_VISIBLE || forceShowPrice == FORCE_INVISIBLE ? expandHeight : initHeight;
			listInfos.get(listIndex).scrollItems.setLayoutParams(params);
		}
	}

	public void setOnMoreButtonClickedListener(OnClickListener clickListener) {
		if (more != null) {
			more.setOnClickListener(clickListener);
		}
	}

	public View getMoreButtonView() {
		return more;
	}

	Handler	handler;
	/**
	 * Builds a new AppInflater per row, starting at index 0, and calls run once per package, so
	 * each call inflates the next tile up to the end of the row.
	 */
	Runnable startInflatingApps = new Runnable() {

									@Override
									public void run() {
										for (int idx = 0; idx < listInfos.size(); ++idx) {
											AppInflater inflater = new AppInflater(AppSlideView4.this, idx);
											List<BaseModel> items = listInfos.get(idx).packages;
											for (int idx2 = 0; idx2 < items.size(); ++idx2) {
												inflater.run();
											}
										}
									}
								};

	/**
	 * Schedules startInflatingApps on the main looper about 100 ms later; the Handler is created
	 * on first use.
	 */
	public void notifyListsChanged() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}

		handler.postDelayed(startInflatingApps, 100);
	}

	/**
	 * Receives clicks from every tile, whose tag AppInflater set to its PackageModel. A click is
	 * dropped when no listener is registered or the tag is not a PackageModel.
	 */
	OnClickListener		onItemClicked			= new OnClickListener() {

													@Override
													public void onClick(View v) {
														if (onAppItemClickListener != null) {
															Object tag = v.getTag();
															if (tag instanceof PackageModel) {
																onAppItemClickListener.onItemClicked((PackageModel) tag);
															}
														}
													}
												};
	OnAppItemClickListener	onAppItemClickListener;

	public void setOnAppItemClickListener(OnAppItemClickListener onAppItemClickListener) {
		this.onAppItemClickListener = onAppItemClickListener;
	}

	/**
	 * Callback for a tapped app tile, given the package it shows.
	 */
	public interface OnAppItemClickListener {
		public void onItemClicked(PackageModel model);
	}
}
