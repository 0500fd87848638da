/*
 * Builds a left-side sliding navigation drawer for activities that extend this class, and handles
 * its navigation and theme choices. onCreate calls setupSlidingMenu, which configures the
 * SlidingMenu, fills slidingMenuItems through the overridable onSlidingMenuItemsPrepared, and
 * inflates one row per item into the drawer layout. Each row is tagged with its item so the shared
 * click listener can dispatch on the item id. Theme buttons carry integer tags that are written to
 * SystemPrefs on click and re-read to mark the selected button each time the drawer opens. The
 * action-bar home button, the back key and the menu key open, close or toggle the drawer.
 */
package com.lannedor.market.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lannedor.market.MainActivity4;
import com.lannedor.market.R;
import com.lannedor.market.activity.AboutActivity;
import com.lannedor.market.activity.CategoryListActivity;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.activity.ProfileActivity;
import com.lannedor.market.activity.SettingsActivity;
import com.lannedor.market.dialog.SetReviewDialog;
import com.lannedor.market.user.User;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.FeedbackUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.pref.SystemPrefs;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.util.ArrayList;
import java.util.List;

public class BaseSlidingMenuActivity extends BaseNetworkErrorActivity
{
	protected SlidingMenu menu;
	
	/**
	 * Item ids that onSmClicked switches on; they travel in SlidingMenuItem.id, so they need not
	 * match positions in the list.
	 */
	protected static final int SM_HOME = 0;
	protected static final int SM_CATS = 1;
	protected static final int SM_MYSTUFF = 2;
	protected static final int SM_PROFILE = 3;
	protected static final int SM_SETTINGS = 4;	
	protected static final int SM_ABOUT = 5;
	protected static final int SM_FEEDBACK = 6;
	
	/**
	 * Holds SlidingMenuItem entries; rows are inflated from it once in setupSlidingMenu, so
	 * entries added afterwards never appear.
	 */
	protected List slidingMenuItems = new ArrayList();
	protected View.OnClickListener onSmClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Views without a SlidingMenuItem tag are ignored.
			if (v.getTag() instanceof SlidingMenuItem == false)
				return;
			
			int id = ((SlidingMenuItem)v.getTag()).id;
			Intent intent;
			switch(id)
			{
			case BaseSlidingMenuActivity.SM_ABOUT:
				intent = new Intent(BaseSlidingMenuActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
			case BaseSlidingMenuActivity.SM_CATS:				
				intent = new Intent(BaseSlidingMenuActivity.this, CategoryListActivity.class);
				// With CLEAR_TOP, an existing category list in the task is brought forward and the
				// activities above it are finished, instead of stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("StartAppList", true);
				startActivity(intent);
				break;
			case BaseSlidingMenuActivity.SM_HOME:
				intent = new Intent(BaseSlidingMenuActivity.this, MainActivity4.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;				
			case BaseSlidingMenuActivity.SM_MYSTUFF:
				intent = new Intent(BaseSlidingMenuActivity.this, MyStuffActivity.class);
				startActivity(intent);	
				break;
			case BaseSlidingMenuActivity.SM_PROFILE:
				// Without an account, account creation starts under REQID_LOGIN, which
				// onActivityResult turns into a login; otherwise the profile opens for a result
				// under REQID_PROFILE.
				if (User.getAccountIfExist() == null)
					User.addAccount(BaseSlidingMenuActivity.this, REQID_LOGIN);
				else
				{
					intent = new Intent(BaseSlidingMenuActivity.this, ProfileActivity.class);
					startActivityForResult(intent, REQID_PROFILE);
				}
				break;			
			case BaseSlidingMenuActivity.SM_SETTINGS:
				intent = new Intent(BaseSlidingMenuActivity.this, SettingsActivity.class);
				startActivity(intent);	
				break;
			case BaseSlidingMenuActivity.SM_FEEDBACK:
				// Feedback needs an account; without one only a toast is shown. Confirming the
				// dialog hands the star rating and message to FeedbackUtil.
				if (User.hasAccount() == false)
					MessageToast.makeText(BaseSlidingMenuActivity.this, getString(R.string.setreview_noaccount)).show(0);
				else
					new SetReviewDialog(BaseSlidingMenuActivity.this, getString(R.string.progress_sending_msg), new SetReviewDialog.ReviewActionListener(){
						@Override
						public void onOK(float stars, String message) 
						{
							FeedbackUtil.Instance.send(stars, message);
						}
						@Override
						public void onCancel(){}
					}).show("", 0);				
				break;
			}
		}		
	};
	/**
	 * Subclasses may override this to change the drawer entries; the list is cleared first so
	 * repeated calls do not duplicate rows, and every default entry uses onSmClicked.
	 */
	protected void onSlidingMenuItemsPrepared(List menuItems)
	{
		menuItems.clear();
		menuItems.add(new SlidingMenuItem(SM_HOME, R.drawable.ic_menu_myapps, BaseSlidingMenuActivity.this.getString(R.string.menu_home), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_CATS, R.drawable.ic_menu_categories, BaseSlidingMenuActivity.this.getString(R.string.menu_categories), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_MYSTUFF, R.drawable.ic_menu_mystuff, BaseSlidingMenuActivity.this.getString(R.string.menu_mystuff), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_PROFILE, R.drawable.ic_menu_profile, BaseSlidingMenuActivity.this.getString(R.string.menu_profile), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_SETTINGS, R.drawable.ic_menu_settings, BaseSlidingMenuActivity.this.getString(R.string.menu_settings), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_ABOUT, R.drawable.ic_menu_about, BaseSlidingMenuActivity.this.getString(R.string.menu_about), onSmClicked));
		menuItems.add(new SlidingMenuItem(SM_FEEDBACK, R.drawable.ic_menu_feedback, BaseSlidingMenuActivity.this.getString(R.string.menu_feedback), onSmClicked));
	}
	static class SlidingMenuItem
	{
		public SlidingMenuItem(){}
		public SlidingMenuItem(int id, int iconResourceId, String title, View.OnClickListener onClickListener)
		{
			this.id = id;
			this.iconResourceId = iconResourceId;
			this.title = title;
			this.onClickListener = onClickListener;
		}
		public int id;
		public int iconResourceId;
		public String title;		
		View.OnClickListener onClickListener;
	}
	
	/**
	 * Drawer width in dp; it is converted to pixels and subtracted from the screen width to get
	 * the behind offset.
	 */
	static final int SLIDING_MENU_WIDTH = 240;
	protected void setupSlidingMenu()
	{
		Point screenSize = DimenUtil.getScreenSize(this); 
		LayoutInflater inflater = null;
        menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth((int)DimenUtil.dp2px(this, 15));
		menu.setShadowDrawable(R.drawable.side_menu_shadow);
		// The behind offset is the part of the content left visible while the drawer is open: if
		// 240 dp converts to 720 px, a 1080 px wide screen keeps 360 px of content showing.
		menu.setBehindOffset(screenSize.x-(int)DimenUtil.dp2px(this, SLIDING_MENU_WIDTH));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// Items must be prepared before the loop below, which inflates one row per entry.
		onSlidingMenuItemsPrepared(BaseSlidingMenuActivity.this.slidingMenuItems);
		
		inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.activity3_menu, null);
		LinearLayout linearLayout1 = (LinearLayout) v.findViewById(R.id.theme_layout);
	    btnThemeDark = v.findViewById(R.id.btn_theme_dark);
	    // Each tag is the theme value stored in SystemPrefs: 2 for this button, 1, 0 and 3 for the
	    // next three. onMenuOpening and onButtonThemeClicked compare against the same values.
	    btnThemeDark.setTag(2);
	    btnThemeDark.setOnClickListener(onButtonThemeClicked);
	    btnThemeLight = v.findViewById(R.id.btn_theme_light);
	    btnThemeLight.setTag(1);
	    btnThemeLight.setOnClickListener(onButtonThemeClicked);
	    btnThemeMixed = v.findViewById(R.id.btn_theme_mixed);
	    btnThemeMixed.setTag(0);
	    btnThemeMixed.setOnClickListener(onButtonThemeClicked);
	    btnThemePink = v.findViewById(R.id.btn_theme_pink);
	    btnThemePink.setTag(3);
	    btnThemePink.setOnClickListener(onButtonThemeClicked);
	    
		// Sizes are converted from dp to whole pixels once, outside the loop.
		final int dividerHeightPX =  Math.round(DimenUtil.dp2px(this, 1));
		final int dividerMarginPX = Math.round(DimenUtil.dp2px(this, 10));
		final int itemHeightPX = Math.round(DimenUtil.dp2px(this, 50));
		final int itemVMarginPX = Math.round(DimenUtil.dp2px(this, 3));
		for(int i=0;i<slidingMenuItems.size();++i)
		{
			SlidingMenuItem curr = (SlidingMenuItem)slidingMenuItems.get(i);
			View itemView = inflater.inflate(R.layout.sm_item, null);
			// The tag is how onSmClicked recovers the item id from the clicked view.
			itemView.setTag(curr);
			ImageView img = (ImageView)itemView.findViewById(R.id.sm_img);
			img.setImageResource(curr.iconResourceId);
			TextView mainText = (TextView)itemView.findViewById(R.id.sm_text1);
			mainText.setText(curr.title);
			// Items built without a listener produce rows that do not react to clicks.
			if (curr.onClickListener != null)
				itemView.setOnClickListener(curr.onClickListener);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeightPX);
			params.setMargins(itemVMarginPX, 0, itemVMarginPX, 0);			
			linearLayout1.addView(itemView, params);
			
			// thin divider line below each item
			View dividerView = new View(this);
			dividerView.setBackgroundColor(this.getResources().getColor(R.color.sm_divider));
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeightPX);
			params.setMargins(dividerMarginPX, 0, dividerMarginPX, 0);
			dividerView.setLayoutParams(params);
			linearLayout1.addView(dividerView);
		}
	   // The filled layout becomes the drawer content, and the open listener refreshes the theme
	   // selection each time it opens.
	   menu.setMenu(v);
	   menu.setOnOpenListener(onMenuOpening);
	}
	
	
	OnOpenListener onMenuOpening = new OnOpenListener(){
		@Override
		public void onOpen() 
		{
			// Re-reads the stored theme on every open, so the highlighted button follows the
			// preference even if it changed elsewhere.
			int theme = SystemPrefs.getInstance().getTheme(); 
			if (btnThemeDark != null)
				btnThemeDark.setSelected(theme == 2);
			btnThemeLight.setSelected(theme == 1);
			btnThemeMixed.setSelected(theme == 0);
			btnThemePink.setSelected(theme == 3);
		}		
	};
	
	
	View btnThemeDark;
	View btnThemeLight;
	View btnThemeMixed;
	View btnThemePink;
    View.OnClickListener onButtonThemeClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			Object tag = v.getTag();
			if (tag == null)
				return;
			
			// Clicking the theme that is already stored does nothing. Otherwise the new value is
			// saved, every button is deselected and only the clicked one selected, the post-info
			// flag is cleared and a toast is shown. The cast works because setTag received an
			// autoboxed int.
			if (SystemPrefs.getInstance().getTheme() != (Integer)tag)
			{
				SystemPrefs.getInstance().setTheme((Integer)tag);
				btnThemeLight.setSelected(false);
				btnThemeMixed.setSelected(false);
				if (btnThemeDark != null)
					btnThemeDark.setSelected(false);
				btnThemePink.setSelected(false);
				v.setSelected(true);
				SystemPrefs.getInstance().setPostInfoDone(false);
				MessageToast.makeText(BaseSlidingMenuActivity.this, getString(R.string.pref_theme_applyed_message)).show(1);
			}
		}    	
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Runs after super.onCreate, so a subclass's overridden onSlidingMenuItemsPrepared is
	    // called from here, before the rest of the subclass's onCreate body.
	    setupSlidingMenu();
	}
	/**
	 * A successful REQID_LOGIN result triggers a login in onActivityResult; REQID_PROFILE results
	 * are passed only to the superclass.
	 */
	protected static final int REQID_LOGIN = 1100;
	protected static final int REQID_PROFILE = 1101;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		   switch (item.getItemId()) {
		   case android.R.id.home:
			    // The home button only opens the drawer; the event is still handed to the
			    // superclass afterwards.
			    if (menu != null)
			    	menu.showMenu(true);
		       break;		   
		   }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only when the drawer is closed or absent does the
		// default handling run.
		if (menu != null && menu.isMenuShowing())
			menu.showContent();
		else
			super.onBackPressed();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		boolean handled = false; 
			if (keyCode == KeyEvent.KEYCODE_MENU) 
			{ 
				// the menu key toggles the sliding menu
				if ( menu != null )
				{
		
					if (menu.isMenuShowing() )
					{
						menu.showContent();
					}	
					else
					{
						menu.showMenu();
					}
				}
				
				// The menu key is reported as handled even when no drawer exists.
				handled = true; 
			} 
			else 
			{ 
				handled = super.onKeyDown(keyCode, event); 
			} 
		
			return handled; 
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result of the login request logs in, using User.loginResultFullDesc.
		if ( requestCode == REQID_LOGIN && resultCode == Activity.RESULT_OK)
		{
			User.login(User.loginResultFullDesc);
		}
	}
}
