/*
 * Keeps the fixed prefix "021 - " at the start of an EditText and converts between that display
 * form and a raw form. init writes the prefix and puts the cursor after it. beforeTextChanged
 * saves the whole text whenever an edit starts inside the first six characters, and
 * afterTextChanged puts that saved text back. getRawText and getFormattedText add or remove the "
 * - " separator.
 */
package com.lannedor.market.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ADSLTelNumberTextWatcher implements TextWatcher {
	
	EditText ed;
	
	public ADSLTelNumberTextWatcher(EditText ed)
	{
		this.ed = ed;
	}
	
	String validText;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		// Edits inside the fixed "021 - " prefix are reverted in afterTextChanged
		if(start < 6)
			validText = s.toString();
		else
			validText = null;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		
		if(validText != null)
		{
			// The watcher detaches itself so that clear and append do not call it again while the
			// text is being restored.
			ed.removeTextChangedListener(this);
			editable.clear();
			editable.append(validText);
			ed.addTextChangedListener(this);
			validText = null;
		}
	}
	
	public static void init(EditText ed)
	{
		ed.setText("021 - ");
		ed.setSelection(6);
	}
	
	public static String getRawText(EditText ed)
	{
		return getRawText(ed.getText().toString());
	}
	
	/**
	 * For example, "021 - 1234" becomes "0211234", "1234" becomes "0211234", and "0211234" is
	 * returned unchanged; a null text throws, which is caught, and the result is "021".
	 */
	public static String getRawText(String text)
	{
		String result = null;
		try {
			if(text.startsWith("021 - "))
				result = "021" + text.substring(6);
			else if(!text.startsWith("021"))
				result = "021" + text;
			else
				result = text;
		} catch (Exception e) {
			result = "021";
		}
		return result;
	}

	/**
	 * This is the reverse of getRawText: "0211234" becomes "021 - 1234", "1234" becomes "021 -
	 * 1234", and null gives "021 - ".
	 */
	public static String getFormattedText(String text)
	{
		String result = null;
		try {
			if(text.startsWith("021 - "))
				result = text;
			else if(text.startsWith("021"))
				result = "021 - " + text.substring(3);
			else 
				result = "021 - " + text;
		} catch (Exception e) {
			result = "021 - ";
		}
		return result;
	}
	
}
