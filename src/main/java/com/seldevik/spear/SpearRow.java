/*
 * A row that pairs a LeftSpear and a RightSpear found among its children and passes calls through
 * to them. It reads a shadow color from the Spear attribute set. prepare() wires up the children
 * and hands that color to both. prepare() must run before any other method, because all of them
 * use the child fields.
 */
package com.seldevik.spear;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannedor.market.R;

public class SpearRow extends LinearLayout {
    TextView title;
    TextView msg;
    int shadowColor;
    LeftSpear left;
    RightSpear right;

    public SpearRow(Context context) {
        super(context);
    }

    public SpearRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.Spear,
                    0, 0);
            // The zero-alpha default leaves the children's shadow transparent when the attribute
            // is missing.
            this.shadowColor = a.getColor(R.styleable.Spear_spearShadowColor, 0x000000);
            a.recycle();
        }
    }


    /**
     * The views with ids spear_left and spear_right must be a LeftSpear and a RightSpear, or the
     * casts throw ClassCastException. A missing id gives null, which throws a NullPointerException
     * at the prepare() calls.
     */
    public void prepare() {
        View leftView = findViewById(R.id.spear_left);
        View rightView = findViewById(R.id.spear_right);
        left = (LeftSpear) leftView;
        right = (RightSpear) rightView;
        left.prepare();
        right.prepare();
        right.setShadowColor(shadowColor);
        left.setShadowColor(shadowColor);

    }

    public void setLeftTitle(String title, String message) {
        left.setTitle(title, message);
    }

    public void setRightImage(Bitmap bitmap) {
        right.setBitmap(bitmap);
    }

    public void setTypeface(Typeface type1, Typeface type2) {
        left.setTypeface(type1, type2);
    }

    /**
     * Sets the color on both children without updating this row's shadowColor field.
     */
    public void setShadowColor(int color) {
        right.setShadowColor(color);
        left.setShadowColor(color);
    }

    public RightSpear getRightView() {
        return right;
    }

    public LeftSpear getLeftView() {
        return left;
    }


}
