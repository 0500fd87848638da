package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Stand-in for Jeremy Feinstein's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu,
 * not served): only the members the app calls. The menu view is held as this layout's child; while
 * the menu shows, this layout lies over the left of the activity's window, as wide as the window less
 * the behind offset (no sliding, no touch modes). Opening the menu calls the OnOpenListener, as the
 * library does.
 */
public class SlidingMenu extends RelativeLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		public void onOpen();
	}

	private boolean menuShowing;
	private OnOpenListener openListener;
	private Activity activity;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidth(int pixels) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
	}

	public void setFadeDegree(float degree) {
	}

	/**
	 * The library re-parents the window's decor here; the stand-in leaves the window as it is.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
	}

	public void setMenu(View view) {
		removeAllViews();
		addView(view);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		menuShowing = true;
		if (activity != null && getParent() == null) {
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			decor.addView(this, new FrameLayout.LayoutParams(Math.max(0, decor.getWidth() - behindOffset),
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent() {
		menuShowing = false;
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
