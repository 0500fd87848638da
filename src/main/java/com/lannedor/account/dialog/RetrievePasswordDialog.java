/*
 * Builds the forgotten-password dialog and passes its two buttons on to a
 * RetrievePasswordActionListener; the dialog itself sends nothing to a server. The user name is
 * fixed at construction and decides, through isMobile, whether the listener is told the request
 * goes by SMS. Send closes the dialog before notifying the listener. Reset leaves the dialog open,
 * so the listener decides when to call dismiss.
 */
package com.lannedor.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lannedor.account.R;
import com.lannedor.market.util.MiscUtil;

import java.util.Locale;

/**
 * Forgotten password: "send" asks the server for a reset (by e-mail, or by SMS for a mobile
 * number); "reset" sets a new password with the code the user received. A new password that is
 * empty or differs from its repetition is passed as null, an empty user or code as null.
 */
public class RetrievePasswordDialog {

	Dialog dlg;
	Context mContext;
	Locale locale;
	String username;
	EditText edtVerificationCode, edtNewPassword, edtNewPasswordRepeat;
	RetrievePasswordActionListener actionListener;

	/**
	 * password only prefills the new-password field; the repeat field starts empty, so Reset
	 * yields null until the user types the password again.
	 */
	public RetrievePasswordDialog(Context context, String username, String password, RetrievePasswordActionListener l, Locale locale) {
		mContext = context;
		this.username = username;
		this.locale = locale;
		actionListener = l;

		dlg = new Dialog(mContext);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dlg_forget_password);
		((TextView) dlg.findViewById(R.id.txtUsername)).setText(username);
		edtVerificationCode = (EditText) dlg.findViewById(R.id.edtVerificationCode);
		edtNewPassword = (EditText) dlg.findViewById(R.id.edtNewPassword);
		edtNewPasswordRepeat = (EditText) dlg.findViewById(R.id.edtNewPasswordRepeat);
		edtNewPassword.setText(password);

		dlg.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (actionListener != null)
					actionListener.onSend(isMobile());
			}
		});

		dlg.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPassword = edtNewPassword.getText().toString();
				// Example: "abc" with the repeat "abd" gives null, and so does an empty field; the
				// password is not trimmed, unlike the code below.
				if (TextUtils.isEmpty(newPassword) || !newPassword.equals(edtNewPasswordRepeat.getText().toString()))
					newPassword = null;
				String code = edtVerificationCode.getText().toString().trim();
				if (actionListener != null)
					actionListener.onReset(TextUtils.isEmpty(RetrievePasswordDialog.this.username) ? null : RetrievePasswordDialog.this.username,
							newPassword, TextUtils.isEmpty(code) ? null : code, isMobile());
			}
		});
	}

	/**
	 * Decided by the format of the user name alone, not by anything typed into the dialog.
	 */
	boolean isMobile() {
		return MiscUtil.isValidMobileNumberFormat(username);
	}

	/**
	 * Guarded so that repeated calls do not show the dialog twice.
	 */
	public void show() {
		if (!dlg.isShowing())
			dlg.show();
	}

	/**
	 * Likewise a no-op when the dialog is already hidden.
	 */
	public void dismiss() {
		if (dlg.isShowing())
			dlg.dismiss();
	}

	public interface RetrievePasswordActionListener {

		public void onSend(boolean isMobile);

		public void onReset(String username, String newPassword, String verificationCode, boolean isMobile);
	}
}
