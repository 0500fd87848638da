/*
 * A Button that passes every new text through PersianText.Instance.getText before showing it.
 */
package com.lannedor.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lannedor.persiantext.PersianText;

public class ButtonEx extends Button {

	/**
	 * setText inside onTextChanged fires onTextChanged again. This flag makes that nested call
	 * skip the reshaping, which stops endless recursion.
	 */
	boolean flag_reshaping = false;
    public ButtonEx(Context context) {
        super(context);
    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
    	
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	if(!flag_reshaping){
    		flag_reshaping = true;
    		// The reshaped text replaces the original, so getText returns the converted string.
    		setText(PersianText.Instance.getText(text.toString()));
    		flag_reshaping = false;
    	}
	}
    
    
}
