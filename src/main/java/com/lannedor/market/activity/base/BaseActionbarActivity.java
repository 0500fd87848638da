/*
 * Applies the saved language and theme before the framework builds the activity, then styles the
 * action bar with a tiled background from the theme. The bar is either left to a subclass through
 * setupCustomActionbar or built here with a logo and an inflated title view, which the title
 * setters write into. Start, stop and search events go to analytics. A static field holds the
 * resumed instance so other code can reach the foreground activity.
 */
package com.lannedor.market.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LayoutDirection;
import android.view.LayoutInflater;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lannedor.market.R;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.TextViewEx;

public class BaseActionbarActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Language and theme must be set before super.onCreate so that the window and its views
		// are built with them.
		LocaleUtil.updateLang(this);
		setTheme(ViewUtil.CURRENT_THEME_RES_ID);

		super.onCreate(savedInstanceState);
		
		setupActionbar();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// On a configuration change, the language and theme are reapplied and the bar is rebuilt
		// so its labels and background match the new settings.
		LocaleUtil.updateLang(this);
		setTheme(ViewUtil.CURRENT_THEME_RES_ID);
		super.onConfigurationChanged(newConfig);
		setupActionbar();
	}
	
	private TextViewEx txtActiobarTitle;

	@SuppressLint("NewApi")
	void setupActionbar(){

		// The theme attribute resolves to a drawable id, and the cast requires a bitmap drawable
		// there; any other drawable type throws ClassCastException.
		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(ViewUtil.getThemeResourceId(R.attr.myAppActionbarBg));
		bg.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setSplitBackgroundDrawable(bg);

		// When a subclass returns true, it owns the bar, txtActiobarTitle stays null and the
		// setters below do nothing.
		if (!setupCustomActionbar()) {
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_launcher);
			getSupportActionBar().setHomeButtonEnabled(true);

			// setLayoutDirection exists only from API 17; forcing LTR keeps the bar from mirroring
			// under right-to-left languages.
			if (Build.VERSION.SDK_INT >= 17)
		    {
		    	getWindow().getDecorView().setLayoutDirection(LayoutDirection.LTR);
		    }
			
			txtActiobarTitle = (TextViewEx) LayoutInflater.from(this).inflate(R.layout.view_actionbar_title, null);
	
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setCustomView(txtActiobarTitle);
		}
	}
	
	protected void setActionbarTitle(final String title, boolean animateChangedTex) {
		if(txtActiobarTitle != null) {
			txtActiobarTitle.setText(title, animateChangedTex);
		}
	}
	
	public void setActionbarTitle(final String title) {
		if(txtActiobarTitle != null) {
			txtActiobarTitle.setText(title);
		}
	}
	
	protected void setActionbarTitle(final int labelRid) {
		if(txtActiobarTitle != null) {
			txtActiobarTitle.setText(labelRid);
		}
	}
	
	protected boolean setupCustomActionbar() {
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalyticsHelper.Instance.addOnStartActivityEvent(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalyticsHelper.Instance.addOnStopActivityEvent(this);
	}

	@Override
	protected void onPause() {        
        // The field is cleared only while it still points here, so a reference already set by
        // another resumed activity is kept.
        if (topBaseActivity==this) {
            topBaseActivity = null;
        }
        
        super.onPause();
	} 

	
	@Override
	public boolean onSearchRequested() {
		GoogleAnalyticsHelper.Instance.addEvent("ui", "button_click", "search");
		return super.onSearchRequested();
	}
    
	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static and shared by every subclass; it is null from a pause until the next resume.
     */
    static Activity topBaseActivity;
    @Override
    protected void onResume() {
        topBaseActivity = this;
        super.onResume();
    }
    /**
     * Returns null when no instance of this class is resumed.
     */
    public static Activity getTopActivity(){
        return topBaseActivity;
    }
	
}
