/*
 * Holds the process-wide Persian rendering mode and applies it to strings. init does its work only
 * while initialized is false. Before API level 11 it turns answers stored in Prefs into reshape
 * and reorder flags and prepares PersianReshaper, or starts PersianChecker from an Activity when
 * no answers are stored. On later levels it only prepares digit conversion. The getText methods
 * then route text through PersianReshaper according to those flags.
 */
package com.lannedor.persiantext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public class PersianText {
	
	public static PersianText Instance=new PersianText();
	public boolean isInitialized(){
		return initialized;
	}
	boolean initialized = false;	
	boolean reshape = false;						
	boolean reverse_letters = false;
	boolean reverse_numbers = false;
	boolean reorder_words = false;
	boolean RTL = true;
	Context mContext;
	public boolean init(Context context, Typeface mTypeface, boolean RTL) {
		if (!initialized) {
			
			mContext = context.getApplicationContext();
			this.RTL = RTL;
			if (Build.VERSION.SDK_INT < 11){
				// old versions: rendering mode comes from the stored checker answers
					
					Prefs.Instance.init(mContext);
					if (Prefs.Instance.isPersianChecked()) {
	
						// Text shown normally ordered and connected needs no reshaping; otherwise
						// letters are reshaped, and also reversed when reshaped text was not shown
						// in order.
						if (Prefs.Instance.isNormalOrdered() && Prefs.Instance.isNormalConnected()) {
							reshape = false;
						}
						else {
							if (Prefs.Instance.isReshapeOrdered()) {
								reshape = true;
							} else {
								reshape = true;
								reverse_letters = true;
							}
						}
						reverse_numbers = !Prefs.Instance.isNumberOrdered();
						reorder_words = !Prefs.Instance.isWordOrdered();
						PersianReshaper.init(false);
						initialized = true;

					} else if (context instanceof Activity) {
						// Returns false without setting initialized, so a later init call checks
						// the stored answers again.
						new PersianChecker().check((Activity)context, mTypeface);
						return false;
					}
				}

				else {
					reshape = false;
					PersianReshaper.init(true); // only the digit pattern is needed
				}
		}
		return true;
	}	
	
	public String getText(String text){
		return reshape? PersianReshaper.reshapeString(text, reverse_letters, reverse_numbers, reorder_words): text ;
	}
	
	public String getTextForDraw(String text){
		// Always requests letter reordering, which in reshapeString takes precedence over the
		// number and word options.
		return reshape? PersianReshaper.reshapeString(text, true, false, false ): text ;
	}
	
	public String getText(String text,boolean dummy){
		// The boolean only selects this overload and is never read; when not reshaping, RTL mode
		// still turns ASCII digits into Persian ones.
		return (!reshape) ? (RTL?PersianReshaper.reshapeNumbers(text):text) : PersianReshaper.reshapeString(text, reverse_letters, reverse_numbers, reorder_words);
	}

}
