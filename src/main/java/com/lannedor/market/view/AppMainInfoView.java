/*
 * Shows one package's details in a RelativeLayout: it moves the children of a layout resource into
 * itself, binds them to fields, and fills them from a PackageModel in setPackage. That method
 * decides which of the buy, update or remove buttons shows by comparing against the installed
 * copy, and whether the compatible or incompatible panel shows. showDownloadProgress swaps those
 * panels with the download panel and reads the package stored by setPackage, so setPackage must
 * run first. Clicks and rating touches are forwarded to one optional ActionListener together with
 * the stored package.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.user.Device;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppMainInfoView extends RelativeLayout {
	/**
	 * Passed to setDownloadPercent to switch the progress bar to indeterminate mode instead of a
	 * fixed value.
	 */
	public static final int DOWNLOAD_PERCENT_INDETERMINATE = -1;
	PackageModel pack;
	View
		demover,
		discount,
		compatibleVer,
		update,
		lytIncompatible,
		lytCompatible,
		lytCompatVer,
		lytDownload,
		freeSpace,
		btnCancelDownload;
	ImageView icon;
	TextViewEx
		name,
		publisher,
		version,
		downloadCount,
		publishDate,
		rateCount,
		size,
		discountText,
		price;
	
	IconButton buy, remove;
	
	RatingBar rate;
	ProgressBar downloadProgress;
	
	TextViewEx
		inAppPurchase,
		txtCompatVer,
		txtReportApp;
	
	View downloads;
	ActionListener actionListener;
	
	/**
	 * Icon display options built from the shared icon builder with the simple bitmap displayer and
	 * resource id 0 for the empty-URI, failure and stub images.
	 */
	DisplayImageOptions displayOptions =
	        ImageLoaderConfig.iconDisplayImageOptionsBuilder
	        .displayer(ImageLoaderConfig.simpleBitmapDisplayer)
	        .showImageForEmptyUri(0)
	        .showImageOnFail(0)
	        .showStubImage(0)
	        .build();
	
	Context mContext;
	public AppMainInfoView(Context context) {
		super(context);
		// mContext must be set before prepare, because inflate reads it to get the LayoutInflater.
		this.mContext = context;
		prepare();
	}
	public AppMainInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		prepare();
	}
	public AppMainInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		prepare();
	}

	/**
	 * Shared by all three constructors, so every instance binds the same layout.
	 */
	void prepare() {
		inflate(R.layout.view_app_main_info);
	}
	// Moves the inflated layout's children and background into this view, then binds the child views.
	void inflate(int layoutResID) {
		// Inflated with no parent, so the root is only a temporary holder whose children are moved
		// into this view.
		ViewGroup view = (ViewGroup)LayoutInflater.from(mContext).inflate(layoutResID, null);
		if(view != null) {
			int childCount = view.getChildCount();
			List<View> views = new ArrayList<>();
			for(int i = 0; i < childCount; i++) {
				views.add(view.getChildAt(i));
			}
			// The children are detached from the temporary root first, because addView refuses a
			// view that still has a parent.
			view.removeAllViews();
			int size = views.size();
			for(int i = 0; i < size; i++) {
				View child = views.get(i);
				if(child != null) {
					addView(child);
				}
			}
			views.clear();
			// setBackground exists from API 16; older devices use the deprecated
			// setBackgroundDrawable to copy the root's background.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(view.getBackground());
			} else {
				setBackgroundDrawable(view.getBackground());
			}
		
		
			// Lookups now search the moved children; each cast assumes the layout uses these ids
			// with these view types.
			icon = (ImageView)findViewById(R.id.imgIcon);
			name = (TextViewEx)findViewById(R.id.txtAppName);
			publisher = (TextViewEx)findViewById(R.id.txtPublisher);

			version = (TextViewEx)findViewById(R.id.txtVersion);
			txtReportApp = (TextViewEx)findViewById(R.id.txtReportApp);
			// The report link starts hidden; setPackage attaches its click listener but never
			// changes its visibility.
			txtReportApp.setVisibility(View.GONE);

			downloadCount = (TextViewEx)findViewById(R.id.txtDownloadCount);
			downloads = findViewById(R.id.lytDownloads);
			
			publishDate = (TextViewEx)findViewById(R.id.txtDate);
			

			rateCount = (TextViewEx)findViewById(R.id.txtRateCount);
			rate = (RatingBar)findViewById(R.id.rate);
			this.size = (TextViewEx)findViewById(R.id.txtSize);
			
			lytCompatible = findViewById(R.id.lytCompatible);
			lytIncompatible = findViewById(R.id.lytIncompatible);
			
			buy = (IconButton)findViewById(R.id.btnBuy);
			demover = findViewById(R.id.btnDemo);
			update = findViewById(R.id.btnUpdate);
			
			price = (TextViewEx)findViewById(R.id.txtPrice);
			inAppPurchase = (TextViewEx)findViewById(R.id.txtInAppPurchase);
			freeSpace = findViewById(R.id.txtFreeSpace);
			discount = findViewById(R.id.btnDiscount);
			discountText = (TextViewEx)findViewById(R.id.txtDiscount);
			
			compatibleVer = findViewById(R.id.btnCompatibleVersion);
			
			remove = (IconButton)findViewById(R.id.btnRemove);
			
			txtCompatVer = (TextViewEx)findViewById(R.id.txtVersionCode);
			lytCompatVer = findViewById(R.id.lytCompatibleVersion);
			
			lytDownload = findViewById(R.id.lytDownload);
			btnCancelDownload = findViewById(R.id.btnCancelDownload);
			downloadProgress = (ProgressBar)findViewById(R.id.prgDownload);
		}
	}
	/**
	 * Requires a non-null package and a completed inflate; the package is kept for the click
	 * callbacks and for showDownloadProgress.
	 */
	public void setPackage(PackageModel pack) {
		this.pack = pack;
		name.setText(pack.getDisplayName());
		publisher.setText(pack.publisherName);
		publisher.setOnClickListener(buttonClicked);
		txtReportApp.setOnClickListener(buttonClicked);
		
		version.setText(pack.versionName);
		// installCount is a string, so both an empty value and "0" hide the count and its
		// container.
		if(TextUtils.isEmpty(pack.installCount) || "0".equals(pack.installCount)) {
			downloadCount.setVisibility(View.GONE);
			downloads.setVisibility(View.GONE);
		} else {
			downloadCount.setVisibility(View.VISIBLE);
			downloads.setVisibility(View.VISIBLE);
			downloadCount.setText(pack.installCount);
		}

		publishDate.setText(StringUtil.formatDate(pack.publishDate));
		
		rateCount.setText(pack.rateCount +"");
		rate.setRating(pack.rateAverage);
		rate.setOnTouchListener(onRatingTouched);
		// Converts bytes to MiB with two decimals; for example, 5242880 bytes gives "5.00".
		// Locale.US keeps the decimal point as a dot.
		size.setText(String.format(Locale.US, "%.2f", ((float)pack.size) / (1024 * 1024)));
		
		// The icon URI is built from the package id, namespace and versionCode as strings.
		ImageLoaderAsync.Instance.displayImage(ImageLoaderUtil.iconUri(this.pack.id +"", this.pack.namespace, this.pack.versionCode +""), icon, displayOptions, null);
		icon.setOnClickListener(buttonClicked);
		
		if(pack.discountPercent > 0) {
			discount.setVisibility(View.VISIBLE);
			discountText.setVisibility(View.VISIBLE);
			discountText.setText(StringUtil.formatPercent((int)pack.discountPercent));
		} else {
			discount.setVisibility(View.GONE);
			discountText.setVisibility(View.GONE);
		}

		// For example, a price of 25000 with a 20 percent discount gives 80 * 25000 / 100 = 20000,
		// truncated to an int. Dividing by 10 then passes 2000 to formatPrice.
		int priceAfterDiscount = (int)((100.0F - pack.discountPercent) * pack.price / 100.0F);
		price.setText(StringUtil.formatPrice(priceAfterDiscount / 10));
		if(pack.inAppPurchase) {
			inAppPurchase.setVisibility(View.VISIBLE);
			freeSpace.setVisibility(View.GONE);
		} else {
			freeSpace.setVisibility(View.VISIBLE);
		}
		
		// A null result means no package with this namespace is installed, so only the buy button
		// shows.
		PackageModel instPack = AppUtil.getInstalledPackage(mContext, pack.namespace);
		if(instPack != null) {
			// For example, an installed versionCode of 15 against a store versionCode of 15 shows
			// remove, while 12 against 15 shows update.
			if(instPack.versionCode >= pack.versionCode) {
				buy.setVisibility(View.GONE);
				update.setVisibility(View.GONE);
				remove.setVisibility(View.VISIBLE);
				remove.setOnClickListener(buttonClicked);
			} else {
				buy.setVisibility(View.GONE);
				remove.setVisibility(View.GONE);
				update.setVisibility(View.VISIBLE);
				update.setOnClickListener(buttonClicked);
			}
		} else {
			update.setVisibility(View.GONE);
			remove.setVisibility(View.GONE);
			buy.setVisibility(View.VISIBLE);
			buy.setOnClickListener(buttonClicked);
		}
		
		btnCancelDownload.setOnClickListener(buttonClicked);
		
		// Shows the incompatible panel only when the device SDK is below minSdk and there is
		// either no alternative version (code <= 0) or that alternative is already installed. For
		// example, with SDK 15, minSdk 21 and compatibleVersionCode 40, an installed 40 gives
		// incompatible, but no install shows the compatible panel with the alternative's version
		// name.
		if(Device.SDK < pack.minSdk &&
				(pack.compatibleVersionCode <= 0 || 
					
					(instPack != null && pack.compatibleVersionCode == instPack.versionCode))) {
			
			lytCompatible.setVisibility(View.GONE);
			lytIncompatible.setVisibility(View.VISIBLE);
		} else {
			lytCompatible.setVisibility(View.VISIBLE);
			lytIncompatible.setVisibility(View.GONE);
			lytCompatVer.setVisibility(pack.compatibleVersionCode <= 0 ? View.GONE : View.VISIBLE);
			if(pack.compatibleVersionCode > 0)
				txtCompatVer.setText(pack.compatibleVersionName);
			
		}
		// The download panel starts hidden until showDownloadProgress(true) is called.
		lytDownload.setVisibility(View.GONE);
	}
	public void showDownloadProgress(boolean show) {
		if(show) {
			lytCompatible.setVisibility(View.GONE);
			lytIncompatible.setVisibility(View.GONE);
			lytDownload.setVisibility(View.VISIBLE);
		} else {
			// Unlike setPackage, this check does not look at the installed version.
			if(Device.SDK < pack.minSdk && 
					pack.compatibleVersionCode <= 0) {
				lytCompatible.setVisibility(View.GONE);
				lytIncompatible.setVisibility(View.VISIBLE);
			} else {
				lytCompatible.setVisibility(View.VISIBLE);
				lytIncompatible.setVisibility(View.GONE);
				lytCompatVer.setVisibility(pack.compatibleVersionCode <= 0 ? View.GONE : View.VISIBLE);
				if(pack.compatibleVersionCode > 0)
					txtCompatVer.setText(pack.compatibleVersionName);
			}
			lytDownload.setVisibility(View.GONE);
			// Turns the cancel button back on after the click handler turned it off.
			btnCancelDownload.setEnabled(true);
		}
	}
	
	/**
	 * Any value other than the sentinel is passed to setProgress, which keeps it within the bar's
	 * range.
	 */
	public void setDownloadPercent(int percent) {
		if(percent == DOWNLOAD_PERCENT_INDETERMINATE) {
			downloadProgress.setIndeterminate(true);
		} else {
			downloadProgress.setIndeterminate(false);
			downloadProgress.setProgress(percent);
		}
	}
	
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	/**
	 * One listener serves every button and identifies the source by reference. Clicks are ignored
	 * while no ActionListener is set.
	 */
	OnClickListener buttonClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(actionListener != null) {
				if(v == buy) {
					actionListener.OnBuyClicked(pack);
				} else if(v == update) {
					actionListener.OnUpdateClicked(pack);
				} else if(v == btnCancelDownload) {
					// Disabled so repeated taps send only one cancel, until
					// showDownloadProgress(false) enables it again.
					v.setEnabled(false);
					actionListener.OnCancelClicked();
				} else if(v == publisher) {
					actionListener.OnPublisherClicked(pack);
				} else if(v == remove) {
					actionListener.OnRemoveClicked(pack);
				} else if(v == icon) {
					actionListener.OnIconClicked(pack);
				} else if(v == txtReportApp) {
					actionListener.OnReportClicked(pack);
				}
			}
		}
	};
	
	OnTouchListener onRatingTouched = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(actionListener != null)
					actionListener.OnRateClicked(pack);
			}
			// Returning true consumes every touch, so the RatingBar never changes its rating from
			// input. Only the finger lift reports a rate request.
			return true;
		}
	};
	
	/**
	 * Callbacks for the user's actions; each receives the package last passed to setPackage,
	 * except cancel, which takes no argument.
	 */
	public interface ActionListener {
		public void OnIconClicked(PackageModel pack);
		public void OnBuyClicked(PackageModel pack);
		public void OnUpdateClicked(PackageModel pack);
		public void OnRemoveClicked(PackageModel pack);
		public void OnCancelClicked();
		public void OnPublisherClicked(PackageModel pack);
		public void OnRateClicked(PackageModel pack);
		public void OnReportClicked(PackageModel pack);
	}
}
