/*
 * Asks for a new nickname in a styled dialog and hands it to a listener. show fills the field with
 * the current nickname, and the send button closes the dialog and calls onSendClicked only when
 * the field is not empty.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lannedor.market.R;

public class ChangeNicknameDialog {

	Dialog dlg;
	Context mContext;
	EditText edtNickname;
	ChangeNicknameActionListener actionListener;
	
	public ChangeNicknameDialog(Context context, ChangeNicknameActionListener l) {
		mContext = context;
		actionListener = l;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.change_nickname_dialog);
		edtNickname = (EditText)dlg.findViewById(R.id.edtNickname);
		
		dlg.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newNickname = edtNickname.getText().toString();
				// Empty input is ignored and the dialog stays open.
				if (!TextUtils.isEmpty(newNickname)) {
					dlg.dismiss();
					// The listener is optional; with none set, send only closes the dialog.
					if (actionListener != null)
						actionListener.onSendClicked(newNickname);
				}
			}
		});
	}
	
	public void show(String currentNickname) {
		if (!dlg.isShowing()) {
			edtNickname.setText(currentNickname);
			// Moves the cursor to the end of the filled-in text, for example to position 5 for a
			// five-letter nickname.
			edtNickname.setSelection(edtNickname.getText().length());
			dlg.show();
		}
	}
	
	public void dismiss() {
		if (dlg.isShowing()) {
			dlg.dismiss();
		}
	}
	
	public String getNickname() {
		// Returns an empty string when the field could not be found in the layout.
		return edtNickname != null ? edtNickname.getText().toString() : "";
	}
	
	public void setOnActionListener(ChangeNicknameActionListener l) {
		actionListener = l;
	}

	public interface ChangeNicknameActionListener {

		public void onSendClicked(String nickname);
	}
}
