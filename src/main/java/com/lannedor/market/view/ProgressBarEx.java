/*
 * Tints the progress bar's indeterminate drawable with the theme's main color using MULTIPLY, in
 * every constructor, so the spinner follows the app theme. A bar without an indeterminate drawable
 * is left as it is.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lannedor.market.R;
import com.lannedor.market.util.ViewUtil;

public class ProgressBarEx extends ProgressBar {
    public ProgressBarEx(Context context) {
        super(context);
        init(context);
    }

    public ProgressBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBarEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        Drawable drawable = getIndeterminateDrawable();
        if (drawable != null) {
            int backcolor = ViewUtil.getThemeColor(context, R.attr.themeColorMain);
            drawable.setColorFilter(backcolor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
