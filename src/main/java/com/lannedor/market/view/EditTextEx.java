/*
 * Text field that applies the font named by the MyControl_font attribute and passes its XML hint
 * through StringUtil.reshape.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

public class EditTextEx extends EditText {

	/**
	 * Skips init, so a field built in code gets no font and keeps its hint unchanged.
	 */
	public EditTextEx(Context context) {
		super(context);
	}

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {
		// In the layout editor no attributes are read and the hint is kept as it is.
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
	
			for (int i = 0; i < a.getIndexCount(); i++) { 
				int attr = a.getIndex(i);
				switch (attr) {
				case R.styleable.MyControl_font: 
					setFontname(a.getString(attr));
					break;
				}
			}
			a.recycle();

			if (getHint() != null)
				setHint(StringUtil.reshape(getHint().toString()));
		}
	}
	
	public void setFontname(String name) {
		// A null Typeface from FontManager leaves the current typeface in place.
		Typeface tf = FontManager.getInstance().load(name);
		if (tf != null)
			setTypeface(tf);
	}
}
