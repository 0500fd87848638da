/*
 * A check box whose text is passed through StringUtil.reshape on every change, whose font and
 * normal and selected tint colors come from the MyControl attributes, and whose checked state can
 * also be toggled by tapping a separate view found by ID in the parent. Its own internal check
 * listener stays registered with the superclass; that listener retints the background and then
 * forwards to whatever listener a caller set through setOnCheckedChangeListener. The label view is
 * looked up during layout rather than at construction.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;

public class CheckBoxEx extends CheckBox {

    /**
     * This constructor registers the internal listener but skips init, so no colors are set and
     * tuneColor leaves the background untouched.
     */
    public CheckBoxEx(Context context) {
        super(context);
        super.setOnCheckedChangeListener(onCheckChanged);
    }

    public CheckBoxEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Guards onTextChanged against reentry: the setText it calls would otherwise trigger
     * onTextChanged again without end.
     */
    boolean flag_reshaping= false;
    /**
     * Both stay null unless the attributes supply them; tinting happens only when both are set.
     */
    Integer colorNormal = null, colorSelected=null;

    void init(Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.MyControl_font:
                    setFontname(a.getString(attr));
                    break;
                case R.styleable.MyControl_colorNormal:
                    colorNormal = a.getColor(attr, 0);
                    break;
                case R.styleable.MyControl_colorSelected:
                    colorSelected = a.getColor(attr, 0);
                    break;
                case R.styleable.MyControl_textview:
                    textviewResourceId = a.getResourceId(attr, 0);
                    break;
            }
        }
        a.recycle();


        // Sets the current text again so it passes through onTextChanged and is reshaped after the
        // font attribute has been applied.
        setText(getText());

        super.setOnCheckedChangeListener(onCheckChanged);

        // Replaces a bitmap background with a new BitmapDrawable over the same bitmap, so the
        // color filter that tuneColor sets is held by this view's own drawable.
        Drawable bckgnd = getBackground();
        if (bckgnd != null && bckgnd instanceof BitmapDrawable) {
            BitmapDrawable b = (BitmapDrawable) bckgnd;
            Drawable d = new BitmapDrawable(getResources(), b.getBitmap());
            ViewUtil.setBackgroundDrawable(this, d);
        }
        tuneColor();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // ID 0 means no label is configured; once the label is found it stays cached and the
        // lookup is not repeated on later layouts.
        if (textviewResourceId>0 && textview==null){
            ViewGroup vg= (ViewGroup)getParent();
            if (vg!=null) {
                textview = vg.findViewById(textviewResourceId);
                if (textview!=null)
                    textview.setOnClickListener(onTextviewClicked);
            }
        }
    }

    View.OnClickListener onTextviewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Toggling through setChecked fires onCheckChanged, so a label tap retints and
            // notifies just like a direct tap.
            if (isEnabled())
                setChecked(!isChecked());
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckChanged= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            tuneColor();
            if (onCheckedChangeListener!=null)
                onCheckedChangeListener.onCheckedChanged(compoundButton, b);
            }
    };


    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        if (!flag_reshaping) {
            flag_reshaping = true;
            setText(StringUtil.reshape(text.toString()));
            flag_reshaping = false;
        }
    }


    public void setFontname(String fontname) {

        Typeface tf = FontManager.getInstance().load(fontname);
        if (tf != null)
            setTypeface(tf);
    }

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
           onCheckedChangeListener=listener;
    }

    void tuneColor() {
        if (colorNormal!=null && colorSelected!=null){
            Drawable bckgnd = getBackground();
            // MULTIPLY scales each background channel by the chosen color, so the selected color
            // shows when checked and the normal one otherwise.
            bckgnd.setColorFilter(this.isChecked()?colorSelected:colorNormal, PorterDuff.Mode.MULTIPLY);
        }
    }

    int textviewResourceId;
    View textview;

}
