/*
 * Wraps a PopupWindow whose touch interceptor dismisses it on ACTION_OUTSIDE. Content is set
 * through setContentView, and preShow must run before the window is shown: it throws
 * IllegalStateException when no content has been set, then applies the size, focus and touch
 * settings and sets the content again.
 */
package com.seldevik.v4.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups: a PopupWindow holding one content view, closed by a touch outside it.
 */
public class Popup {

	protected Context mContext;
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	/**
	 * Kept apart from the window so that preShow can check it was set and apply it again.
	 */
	private View mContent;

	public Popup(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					// Returning true marks the outside touch as handled once the window is
					// dismissed.
					return true;
				}
				return false;
			}
		});
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Readies the window before it is shown: content, size and outside touches.
	 */
	protected void preShow() {
		if (mContent == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// Colour 0 is fully transparent, so only the content view's own drawing shows.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Together with setOutsideTouchable, this is the setting under which a touch outside the
		// window can arrive as the ACTION_OUTSIDE that the interceptor handles.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mContent);
	}

	public void setContentView(View root) {
		mContent = root;
		mWindow.setContentView(root);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
