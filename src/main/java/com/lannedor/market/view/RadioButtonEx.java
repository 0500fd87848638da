/*
 * Radio button that applies a font from XML, passes each text change through StringUtil.reshape,
 * and can link another view by id so that a click on it checks this button. The linked view is
 * looked up in onLayout, once the button has a parent to search, and its click is handled by
 * TextviewClickListener.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

public class RadioButtonEx extends RadioButton {

    View textview;
    int textviewResourceId;
    boolean flag_reshaping = false;

    public RadioButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RadioButtonEx(Context context) {
        // init is not called here, so no font, reshaping of initial text, or linked view is set
        // up.
        super(context);
    }

    public RadioButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            // In the layout editor no font is loaded and no linked view is configured.
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
        for (int i = 0; i < a.getIndexCount(); ++i) {
            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.MyControl_font:
                    String fontname = a.getString(attr);
                    setFontname(fontname);
                    break;
                case R.styleable.MyControl_textview:
                    textviewResourceId = a.getResourceId(attr, 0);
                    break;
            }
        }
        a.recycle();

        // Setting the same text again sends it through onTextChanged, so text given in XML is
        // reshaped as well.
        setText(getText());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Hook up the linked sibling text view once it can be found in the parent
        if (textviewResourceId > 0 && textview == null) {
            ViewGroup vg = (ViewGroup) getParent();
            if (vg != null) {
                // Only the parent's subtree is searched, so the linked view must be a sibling or
                // inside one.
                textview = vg.findViewById(textviewResourceId);
                if (textview != null) {
                    textview.setOnClickListener(onTextviewClicked);
                }
            }
        }
    }

    OnClickListener onTextviewClicked = new TextviewClickListener(this);

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The flag keeps the reshaping setText call from recursing
        if (!flag_reshaping) {
            flag_reshaping = true;
            setText(StringUtil.reshape(text.toString()));
            flag_reshaping = false;
        }
    }

    public void setFontname(String fName) {
        Typeface fTypeface = FontManager.getInstance().load(fName);
        if (fTypeface != null) {
            setTypeface(fTypeface);
        }
    }
}
