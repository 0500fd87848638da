/*
 * Scroll view with no fading edge that, like ScrollViewEx, declines to intercept touches while a
 * collected HorizontalScroller descendant is scrolling horizontally. It defines the
 * HorizontalScroller interface that both classes search their child tree for, and YScrollDetector,
 * a gesture listener that classifies a scroll by its dominant direction.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ScrollViewY extends ScrollView {
    List hScrollers = new ArrayList();
    View.OnTouchListener mGestureListener;

    public ScrollViewY(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the only constructor, so the view is always built with attributes, as when
        // inflated from XML.
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Leave the gesture to a child that is scrolling horizontally
        return super.onInterceptTouchEvent(ev) && !isScrollersScrolling();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detectHorizontalScrollers();
    }

    public void detectHorizontalScrollers() {
        // Clearing avoids duplicate entries when the scan is repeated after the children change.
        hScrollers.clear();
        getHorizontalScrollers(this);
    }

    void getHorizontalScrollers(ViewGroup vg) {
        int c = vg.getChildCount();
        for (int i = 0; i < c; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof HorizontalScroller) {
                hScrollers.add((HorizontalScroller) v);
            }
            if (v instanceof ViewGroup) {
                getHorizontalScrollers((ViewGroup) v);
            }
        }
    }

    boolean isScrollersScrolling() {
        for (HorizontalScroller scroller : (List<HorizontalScroller>) hScrollers) {
            if (scroller.isScrollingHorizontally())
                return true;
        }
        return false;
    }

    public interface HorizontalScroller {
        /**
         * Implementations return true while handling a horizontal drag; a single true makes the
         * parent stop intercepting.
         */
        public boolean isScrollingHorizontally();
    }

    // Reports a scroll as vertical when its vertical distance dominates
    static class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        final ScrollViewY scrollView;

        YScrollDetector(ScrollViewY scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For distanceX 3 and distanceY -10 the absolute values give 10 > 3, so the scroll
            // counts as vertical; equal distances count as not vertical.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
