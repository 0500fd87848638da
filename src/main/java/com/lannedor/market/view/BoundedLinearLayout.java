/*
 * Caps the width of a LinearLayout on large and extra-large screens. A positive maxWidth from the
 * maxWidth attribute replaces the parent's width spec with an exact one of that size there; on
 * other screen sizes, or without the attribute, measuring is left unchanged.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lannedor.market.R;

public class BoundedLinearLayout extends LinearLayout {
    /**
     * -1 means no cap; init replaces it with the attribute value when one is set.
     */
    int maxWidth = -1;

    /**
     * This constructor skips init, so maxWidth stays -1 and the cap never applies.
     */
    public BoundedLinearLayout(Context context) {
        super(context);
    }
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
        maxWidth = a.getDimensionPixelSize(R.styleable.MyControl_maxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // An EXACTLY spec makes the width equal maxWidth even when the parent offers less or more.
        if (maxWidth > 0 && (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE))
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
