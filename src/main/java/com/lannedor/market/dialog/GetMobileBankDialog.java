/*
 * Shows the get mobile bank layout as an information dialog whose OK button only closes it. show
 * and dismiss do nothing when the dialog is already in the requested state.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lannedor.market.R;

public class GetMobileBankDialog {

	Dialog dlg;
	Context mContext;

	public GetMobileBankDialog(Context context) {
		mContext = context;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.get_mobile_bank_dialog);

		dlg.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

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
