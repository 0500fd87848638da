/*
 * Wraps a dialog showing the Bluetooth enabling layout in the DialogBase style, with no buttons
 * wired here. show and dismiss check isShowing first, so repeated calls do nothing.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;

import com.lannedor.market.R;

public class BluetoothEnablingDialog {

	Dialog dlg;
	Context mContext;
	
	public BluetoothEnablingDialog(Context context) {
		mContext = context;

		dlg = new Dialog(mContext, R.style.DialogBase);
		dlg.setContentView(R.layout.enabling_bluetooth_dialog);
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
