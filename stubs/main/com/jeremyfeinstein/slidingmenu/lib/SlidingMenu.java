package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for Jeremy Feinstein's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu,
 * not served): only the members the app calls. The menu is kept detached from the activity's window;
 * the menu view is held as this layout's child and only the showing state is tracked. Opening the
 * menu calls the OnOpenListener, as the library does.
 */
public class SlidingMenu extends RelativeLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		public void onOpen();
	}

	private boolean menuShowing;
	private OnOpenListener openListener;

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
	}

	public void setFadeDegree(float degree) {
	}

	/**
	 * The library re-parents the window's decor here; the stand-in leaves the window as it is.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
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
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent() {
		menuShowing = false;
	}
}
