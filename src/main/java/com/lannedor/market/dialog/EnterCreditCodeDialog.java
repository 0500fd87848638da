/*
 * Collects a credit code in a styled dialog and passes the entered text to onEnterClicked when
 * submit is pressed with a non-empty field. The field is cleared on every show, so an earlier code
 * does not reappear.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lannedor.market.R;

public class EnterCreditCodeDialog {

	Dialog dlg;
	Context mContext;
	EditText edtCreditCode;
	OnEnterCreditCodeListener actionListener;
	
	public EnterCreditCodeDialog(Context context, OnEnterCreditCodeListener l) {
		mContext = context;
		actionListener = l;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.enter_credit_code_dialog);
		edtCreditCode = (EditText)dlg.findViewById(R.id.edtCreditCode);
		
		dlg.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String creditCode = edtCreditCode.getText().toString();
				// Blank submissions are ignored; the dialog stays open and no callback runs.
				if (!TextUtils.isEmpty(creditCode)) {
					dlg.dismiss();
					if (actionListener != null)
						actionListener.onEnterClicked(creditCode);
				}
			}
		});
	}
	
	public void show() {
		if (!dlg.isShowing()) {
			edtCreditCode.setText("");
			dlg.show();
		}
	}
	
	public void dismiss() {
		if (dlg.isShowing()) {
			dlg.dismiss();
		}
	}
	
	public void setOnActionListener(OnEnterCreditCodeListener l) {
		actionListener = l;
	}

	public interface OnEnterCreditCodeListener {

		public void onEnterClicked(String nickname);
	}
}
