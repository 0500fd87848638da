/*
 * A dialog in the custom progress theme that shows a message from a string resource. Its view is
 * built only when create_2 is called, which applies an optional typeface and text size.
 */
package com.seldevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannedor.market.R;

public class CustomProgressDialog extends Dialog {
	private Context context = null;
	String message;
	Typeface typeface;
	int textSize;
	
	public CustomProgressDialog(Context context, int message) {
		super(context, R.style.Theme_CustomProgressDialog);
		this.context = context;
		// The resource id is turned into text at once, so an invalid id fails in the constructor.
		this.message = this.context.getString(message);
	}
	
	public CustomProgressDialog create_2() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the dialog box from xml
		View layout = inflater.inflate(R.layout.progress_dialog, null);
		this.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView txtmsg = (TextView) layout.findViewById(R.id.message);
		txtmsg.setText(message);
		// The size is applied only together with a typeface, so setTextSize alone has no effect.
		// Both setters must be called before create_2, and the size is in scaled pixels.
		if (typeface != null) {
			txtmsg.setTypeface(typeface);
			txtmsg.setTextSize(textSize);
		}
		setContentView(layout);
		return this;
	}
	public void setTypeface(Typeface typeface) {
	   this.typeface = typeface;
	}
	public void setTextSize(int textSize) {
	   this.textSize = textSize;
	}	
}
