/*
 * Adds a layout-finished hook to LinearLayout: one optional listener is called at the end of every
 * layout pass.
 */
package com.lannedor.persiantext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class MyLinearLayout extends LinearLayout {
    /**
     * Null means no callback. Both constructors start it as null.
     */
    MyLinearLayout.MyLinearLayoutListener listener;

    public MyLinearLayout(Context context) {
        super(context);
        this.listener = null;
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listener = null;
    }

    @Override // android.widget.LinearLayout, android.view.ViewGroup
    protected void onLayout(boolean changedSize, int left, int top, int right, int bottom) {
        // The listener runs after super.onLayout, so children already have their final sizes and
        // positions when it is called.
        super.onLayout(changedSize, left, top, right, bottom);
        if (this.listener != null) {
            this.listener.OnLayoutDone();
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns the callback off.
     */
    public void setDrawListener(MyLinearLayout.MyLinearLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Called on every layout pass, not only the first, so a caller that wants one run must guard
     * itself.
     */
    public interface MyLinearLayoutListener {
        void OnLayoutDone();
    }
}
