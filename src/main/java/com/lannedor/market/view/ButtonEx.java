/*
 * A button that runs every text change through StringUtil.reshape and can take its typeface from
 * the font attribute. onTextChanged replaces the text with the reshaped text, which triggers
 * onTextChanged again, so flag_reshaping lets that nested call pass without reshaping again. Fonts
 * load through FontManager.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

public class ButtonEx extends Button {

    /**
     * True only while onTextChanged is inside its own setText call, which stops the nested
     * callback from reshaping again and looping.
     */
    boolean flag_reshaping = false;

    /**
     * This constructor skips init, so no font attribute is read.
     */
    public ButtonEx(Context context) {
        super(context);
    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Skipped in edit mode, so layout previews use the default typeface; font is the only
     * attribute handled.
     */
    void init(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
            for (int i=0; i<a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.MyControl_font:
                        setFontname(a.getString(attr));
                        break;
                }
            }
            a.recycle();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (!flag_reshaping) {
            flag_reshaping = true;
            // The reshaped text replaces what was just set, so getText returns the reshaped form,
            // not the caller's string.
            setText(StringUtil.reshape(text.toString()));
            flag_reshaping = false;
        }
    }

    public void setFontname(String name) {
        // If no typeface loads for the name, the current typeface is kept.
        Typeface f = FontManager.getInstance().load(name);
        if (f != null) {
            setTypeface(f);
        }
    }

}
