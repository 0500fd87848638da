/*
 * Gives payment screens their own action bar. The payment layout is inflated with home, logo and
 * title hidden, and returning true makes the base class skip its default bar. The title setters
 * write into this layout's text view, because the base class's title view is never created.
 */
package com.lannedor.market.activity.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lannedor.market.R;

public class BasePaymentActivity extends BaseResultHandlerActivity {
	TextView txtTitle;
	
	@Override
	protected boolean setupCustomActionbar() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View view = LayoutInflater.from(this).inflate(R.layout.view_actionbar_payment, null);
		txtTitle = (TextView) view.findViewById(R.id.txtActiobarTitle);
		
		getSupportActionBar().setCustomView(view, params);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// Returning true makes BaseActionbarActivity.setupActionbar skip its logo and title view.
		return true;
	}
	
	@Override
	protected void setActionbarTitle(final int labelRid) {
		// txtTitle is null until the base onCreate has run setupActionbar.
		if(txtTitle != null) {
			txtTitle.setText(labelRid);
		}
	}
	
	/**
	 * setActionbarTitle(String, boolean) is not overridden here, so that overload does nothing on
	 * payment screens.
	 */
	@Override
	public void setActionbarTitle(final String title) {
		if(txtTitle != null) {
			txtTitle.setText(title);
		}
	}
}
