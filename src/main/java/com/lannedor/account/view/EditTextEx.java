/*
 * An EditText that reshapes its hint through PersianText once, in the attribute-taking
 * constructors. Typed text is left unchanged.
 */
package com.lannedor.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lannedor.persiantext.PersianText;

public class EditTextEx extends EditText {
	

	/**
	 * This constructor skips init, so the hint is not reshaped here.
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
    
    
    
	void init(Context context, AttributeSet attrs){
		// Skipped in a layout editor preview, where isInEditMode is true.
		if(!isInEditMode()){
			if(getHint() != null){
				setHint(PersianText.Instance.getText(getHint().toString()));
			}
		}
	}
	
}
