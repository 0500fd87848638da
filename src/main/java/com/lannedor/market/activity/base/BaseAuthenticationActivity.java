/*
 * Sets the saved language and theme before creation, then always replaces the action bar content
 * with a full-width custom layout over a tiled theme background. The title setters write into that
 * layout's title view, which each rebuild of the bar replaces.
 */
package com.lannedor.market.activity.base;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockAuthenticationActivity;
import com.lannedor.market.R;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.TextViewEx;

public class BaseAuthenticationActivity extends SherlockAuthenticationActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate so the theme is in effect when the window is built.
		LocaleUtil.updateLang(this);
		setTheme(ViewUtil.CURRENT_THEME_RES_ID);

		super.onCreate(savedInstanceState);
		
		setupActionbar();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		LocaleUtil.updateLang(this);
		setTheme(ViewUtil.CURRENT_THEME_RES_ID);

		super.onConfigurationChanged(newConfig);
		setupActionbar();
	}
	
	private TextViewEx txtActiobarTitle;
	
	@SuppressLint("NewApi")
	void setupActionbar(){
		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(ViewUtil.getThemeResourceId(R.attr.myAppActionbarBg));
		bg.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		
		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setSplitBackgroundDrawable(bg);
		
		// Home, logo and built-in title are hidden so that the custom view alone fills the bar.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View view = LayoutInflater.from(this).inflate(R.layout.view_actionbar, null);
		// Reassigned on every rebuild, including after a configuration change, so the setters
		// always reach the view currently shown.
		txtActiobarTitle = (TextViewEx) view.findViewById(R.id.txtActiobarTitle);
		
		getSupportActionBar().setCustomView(view, params);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// setLayoutDirection exists only from API 17, and forcing LTR stops the bar from
		// mirroring.
		if (Build.VERSION.SDK_INT >= 17)
	    {
	    	getWindow().getDecorView().setLayoutDirection(LayoutDirection.LTR);
	    }

	}
	
	protected void setActionbarTitle(final String title) {
		// There is no null check, so this throws NullPointerException if called before onCreate
		// has run setupActionbar.
		txtActiobarTitle.setText(title);
	}
	
	protected void setActionbarTitle(final int labelRid) {
		txtActiobarTitle.setText(labelRid);
	}
}
