/*
 * Shows a title and message, set once at construction, in the message layout; the submit button
 * only closes it. Nothing changes the text afterwards, so different text needs a new instance.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannedor.market.R;

public class MessageDialog {

	Dialog dlg;
	Context mContext;

	public MessageDialog(Context context, String title, String message) {
		mContext = context;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.message_dialog);
		((TextView)dlg.findViewById(R.id.title)).setText(title);
		((TextView)dlg.findViewById(R.id.message)).setText(message);

		dlg.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	
	public void show() {
		if (!dlg.isShowing()) {
			dlg.show();
		}
	}
	
	public void dismiss() {
		if (dlg.isShowing()) {
			dlg.dismiss();
		}
	}
}
