/*
 * Vertical scroll view that stops intercepting touch events while any descendant implementing
 * ScrollViewY.HorizontalScroller reports horizontal scrolling, and reports its visible vertical
 * range to an optional listener. Those descendants are collected once after inflation; views added
 * later count only after detectHorizontalScrollers is called again.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ScrollViewEx extends ScrollView {
    /**
     * Raw list holding only ScrollViewY.HorizontalScroller instances, which isScrollersScrolling
     * casts back to that type.
     */
    private List hScrollers = new ArrayList();

    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Leave the gesture to a child that is scrolling horizontally
        return super.onInterceptTouchEvent(ev) && !isScrollersScrolling();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detectHorizontalScrollers();
    }

    public void detectHorizontalScrollers() {
        hScrollers.clear();
        // Clearing first keeps repeated calls from registering the same scroller twice.
        getHorizontalScrollers(this);
    }

    void getHorizontalScrollers(ViewGroup vg) {
        int c = vg.getChildCount();
        for (int i = 0; i < c; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ScrollViewY.HorizontalScroller) {
                hScrollers.add((ScrollViewY.HorizontalScroller) v);
            }
            // Recursion continues inside a scroller that is itself a ViewGroup, so nested
            // scrollers are found too.
            if (v instanceof ViewGroup) {
                getHorizontalScrollers((ViewGroup) v);
            }
        }
    }

    boolean isScrollersScrolling() {
        for (ScrollViewY.HorizontalScroller scroller : (List<ScrollViewY.HorizontalScroller>) hScrollers) {
            if (scroller.isScrollingHorizontally())
                return true;
        }
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScrollChangedListener != null) {
            // Reports the visible band as top and bottom scroll offsets: with t 400 and a measured
            // height of 800 the listener receives 400 and 1200.
            onScrollChangedListener.onScrollChanged(t, t + getMeasuredHeight());
        }
    }

    OnScrollChangeListener onScrollChangedListener;

    public void setOnScrollChangedListener(OnScrollChangeListener listener) {
        onScrollChangedListener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int top, int bottom);
    }
}
