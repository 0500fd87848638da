/*
 * A LinearLayout that notifies its listener after every layout pass, once super.onLayout has sized
 * and placed the children, so callers can then draw those children.
 */
package com.lannedor.push.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class MyLinearLayout extends LinearLayout {

	MyLinearLayoutListener listener = null;

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (listener != null)
			listener.OnLayoutDone();
	}

	public void setDrawListener(MyLinearLayoutListener listener) {
		this.listener = listener;
	}
}
