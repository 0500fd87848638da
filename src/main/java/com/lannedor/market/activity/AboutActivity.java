package com.lannedor.market.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;

/**
 * The about screen of both generations (the side menu and AndActivity's menu open it): the app's
 * name and version.
 */
public class AboutActivity extends BaseMarketActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle(R.string.about);
		setContentView(R.layout.act_about);

		try {
			((TextView) findViewById(R.id.about_txtVersion)).setText(
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
