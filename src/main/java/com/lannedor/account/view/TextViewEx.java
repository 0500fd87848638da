/*
 * A TextView that reshapes its text through PersianText on each change, as ButtonEx does. Its
 * attribute constructors also re-set the inflated text so that text goes through the same path.
 */
package com.lannedor.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannedor.persiantext.PersianText;

public class TextViewEx extends TextView {


	/**
	 * Blocks the nested onTextChanged that setText fires during reshaping, so the text is
	 * converted once per change.
	 */
	boolean flag_reshaping = false;
    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    
    
	/**
	 * Not called by the context-only constructor.
	 */
	void init(Context context, AttributeSet attrs){
		if(!isInEditMode()){
			CharSequence tempText = getText();
			// Setting the text back to itself fires onTextChanged, which reshapes text that came
			// from XML attributes.
			setText(tempText);
		}
	}

    @Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
    	
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	if(!flag_reshaping){
    		flag_reshaping = true;
    		setText(PersianText.Instance.getText(text.toString()));
    		flag_reshaping = false;
    	}
	}
    
    
}
