/*
 * Caps the width of a RelativeLayout on large and extra-large screens. A positive maxWidth from
 * the maxWidth attribute turns the width spec into an at-most spec of that size there, so content
 * narrower than the cap keeps its own width; on other screen sizes, or without the attribute,
 * measuring is left unchanged.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lannedor.market.R;

public class BoundedRelativeLayout extends RelativeLayout {
    int maxWidth = -1;

    /**
     * This constructor skips init, so maxWidth stays -1 and the cap never applies.
     */
    public BoundedRelativeLayout(Context context) {
        super(context);
    }
    public BoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public BoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // AT_MOST lets the layout be narrower than maxWidth, unlike BoundedLinearLayout, which
        // forces exactly maxWidth.
        if (maxWidth > 0 && (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE))
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
