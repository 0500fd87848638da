/*
 * Adds an ad banner to screens whose subclass opts in through shouldShowAd, inflating it at most
 * once into the content frame. Back presses go first to AdView, and ad clicks are sent to
 * analytics with their placement.
 */
package com.lannedor.market.activity.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.admob.AdView;
import com.lannedor.admob.AdView.OnAdClickedListener;
import com.lannedor.admob.AdView.VisibilityChangedListener;
import com.lannedor.market.R;
import com.lannedor.market.util.GoogleAnalyticsHelper;

public class BaseAdmobActivity extends BaseUpdateActivity {
	@Override
	public void onBackPressed() {
		// AdView gets the first chance at the back press; when it reports the press as handled,
		// the normal back action is skipped.
		if (!AdView.onBackPressed(this)) {
			super.onBackPressed();
		}
	}
	
	protected boolean shouldShowAd() {
		return false;
	}
	
	private OnAdClickedListener onAdClicked = new OnAdClickedListener() {
		@Override
		public void onAdClicked(String placement) {
			GoogleAnalyticsHelper.Instance.addEvent("goal", "ad_click", placement);
		}
	};
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		if (shouldShowAd()) {
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			View adView = content.findViewById(R.id.adView);
			
			// onContentChanged runs after each setContentView, so this lookup stops a second
			// banner from being added.
			if (adView == null) {
				// Inflating with content as the root attaches the banner to it and returns content
				// itself, where the AdView is then found.
				ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.view_adview, content);
				AdView ad = (AdView) view.findViewById(R.id.adView);

				String unitId = "0";
				if (!TextUtils.isEmpty(unitId)) {
					ad.setUnitId(unitId);
				}
				
				ad.setEnable(true);
				ad.setOnAdClickedListener(onAdClicked);
				ad.setOnVisibilityChanged(new VisibilityChangedListener() {
					@Override
					public void OnShowed() {
						// mainLayout follows the ad: it becomes visible when the ad shows and gone
						// when it hides, and screens without that id are left alone.
						View view = findViewById(R.id.mainLayout);
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void OnHide() {
						View view = findViewById(R.id.mainLayout);
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}
}
