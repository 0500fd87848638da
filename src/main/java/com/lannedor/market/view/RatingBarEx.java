/*
 * Tints a rating bar's stars: the empty and partial layers with colorEmpty and the filled layer
 * with colorFull, each defaulting to a theme color unless the view's XML sets colorEmpty or
 * colorFull.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.RatingBar;

import com.lannedor.market.R;
import com.lannedor.market.util.ViewUtil;

public class RatingBarEx extends RatingBar {
    int colorEmpty, colorFull;

    public RatingBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatingBarEx(Context context) {
        // No tint is applied here; the bar keeps its default star colors.
        super(context);
    }

    public RatingBarEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        int backcolor = ViewUtil.getThemeColor(context, R.attr.colorRatingBarEmpty);
        int forecolor = ViewUtil.getThemeColor(context, R.attr.colorRatingBarFull);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
        colorEmpty = a.getColor(R.styleable.MyControl_colorEmpty, backcolor);
        colorFull = a.getColor(R.styleable.MyControl_colorFull, forecolor);
        a.recycle();

        // If the progress drawable is not a LayerDrawable with at least three layers, the cast or
        // getDrawable throws, the trace is printed and the stars stay untinted, though colorEmpty
        // and colorFull are already set.
        try {
            LayerDrawable stars = (LayerDrawable) this.getProgressDrawable();
            Drawable star1 = stars.getDrawable(0); // Empty star
            Drawable star2 = stars.getDrawable(1); // Partial star
            Drawable star3 = stars.getDrawable(2); // Filled star

            star1.setColorFilter(colorEmpty, PorterDuff.Mode.MULTIPLY);
            star2.setColorFilter(colorEmpty, PorterDuff.Mode.MULTIPLY);
            star3.setColorFilter(colorFull, PorterDuff.Mode.MULTIPLY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
