/*
 * Formats a card number EditText as groups of four digits joined by " - ", keeping at most 20
 * digits. beforeTextChanged saves the old text, and onTextChanged records whether the edit was a
 * single-character delete or insert and where it happened. afterTextChanged keeps only digits,
 * dashes and spaces, rebuilds the grouping, and rewrites the field while detached from it. It then
 * moves the cursor past any separator that was gained or lost.
 */
package com.lannedor.market.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNoTextWatcher implements TextWatcher {
	
	EditText ed;
	String lastText;
	
	boolean bDel = false;
	boolean bInsert = false;
	int pos;
	
	public CardNoTextWatcher(EditText ed)
	{
		this.ed = ed;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		bDel = false;
		bInsert = false;
		
		if(before == 1 && count == 0)
		{
			bDel = true;
			pos = start;
		}
		else if(before == 0 && count == 1)
		{
			bInsert = true;
			pos = start;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		lastText = s.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {
		ed.removeTextChangedListener(this);

		StringBuilder str = new StringBuilder();
		String localStr = s.toString();
		for(int i = 0; i < localStr.length(); i++)
			if((s.charAt(i) >= '0' && s.charAt(i) <= '9') || (s.charAt(i) == '-') || (s.charAt(i) == ' '))
				str.append(s.charAt(i));
		// If any other character was dropped, the cursor adjustment is skipped and the cursor
		// stays where the rewrite leaves it.
		if(!str.toString().equals(s.toString()))
		{
			bInsert = false;
			bDel = false;
		}
		String n = getFormattedString(str.toString());
		s.clear();
		s.append(n);
		
		ed.addTextChangedListener(this);
		
		// Move the cursor past the " - " separators that were added or removed
		if(bDel)
		{
			int newPos = pos;
			// A delete that also removed a separator shrinks the text by more than one character.
			// For example, deleting the last digit of "1234 - 5" (8 chars) at position 7 leaves
			// "1234"; 7 is greater than 4, so the cursor moves to 4.
			if((lastText.length() - 1) > n.length())
				newPos = pos - 3;
			if(newPos < 0)
				newPos = 0;
			ed.setSelection(newPos);
		}
		else if(bInsert)
		{
			// For example, typing a fifth digit at position 4 of "1234" gives "1234 - 5"; 5 is
			// less than 8, so the cursor goes to 5 + 3 = 8.
			int newPos = pos + 1;
			if((lastText.length() + 1) < n.length())
				newPos = newPos + 3;
			if(newPos > n.length())
				newPos = n.length();
			ed.setSelection(newPos);
		}
	}
	
	/**
	 * Existing separators are removed and the digits are cut to 20. Separators are then inserted
	 * from the highest index down, so the lower positions stay valid: 17 digits become "1234 -
	 * 5678 - 9012 - 3456 - 7".
	 */
	String getFormattedString(String s)
	{
		String result = "";
		try{
			StringBuilder str = new StringBuilder(s.replace("-", "").replace(" ", ""));
			if(str.length() > 20)
				str.delete(20, str.length());
			if(str.length() >= 17)
				str.insert(16, " - ");
			if(str.length() >= 13)
				str.insert(12, " - ");
			if(str.length() >= 9)
				str.insert(8, " - ");
			if(str.length() >= 5)
				str.insert(4, " - ");
			
			result = str.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
