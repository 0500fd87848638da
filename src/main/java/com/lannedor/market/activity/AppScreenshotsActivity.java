package com.lannedor.market.activity;

import android.os.Bundle;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.view.ImagePager;

/**
 * An app's screenshots full screen, one page per image id, opened at the page the gallery was
 * tapped on.
 */
public class AppScreenshotsActivity extends BaseMarketActivity {

	public static final String EXTRA_IN_IMAGE_IDS = "ImageIds",
			EXTRA_IN_DEFAULT_PAGE = "DefPage";

	ImagePager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle("");
		setContentView(R.layout.act_appscreenshots);

		pager = (ImagePager) findViewById(R.id.screenshots_pager);
		pager.init(getIntent().getLongArrayExtra(EXTRA_IN_IMAGE_IDS));
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_IN_DEFAULT_PAGE, 0));
	}
}
