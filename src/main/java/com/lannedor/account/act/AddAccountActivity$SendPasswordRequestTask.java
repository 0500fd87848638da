package com.lannedor.account.act;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.lannedor.account.R;
import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.MiscUtil;

import java.util.Locale;

/**
 * Requests a password reset. Email usernames get an emailed reset; any other username goes through
 * the mobile reset, which also sends the password.
 */
class AddAccountActivity$SendPasswordRequestTask extends AsyncTask<Void, Void, Bundle> {
	String username, password;
	AddAccountActivity activity;
	Bundle result;

	public AddAccountActivity$SendPasswordRequestTask(
			AddAccountActivity activity, String username, String password) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.lytLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		if (activity.proxy == null)
			activity.proxy = new AccountServiceProxy();
		return MiscUtil.isValidEmailFormat(username) ? activity.proxy
				.requestResetPassword(username) : activity.proxy
				.requestResetPasswordMobile(username, password);
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		super.onPostExecute(bundle);
		// getInt defaults to 0 here, so a missing "Code" takes the success path. Network error is
		// 2 here, while LoginTask uses 1.
		switch (bundle.getInt("Code")) {
		case -1: // server error
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.Server_Error)).show(
					Toast.LENGTH_LONG);
			break;
		case 0:
			activity.lytLoading.setVisibility(View.GONE);
			// Email: a toast only. Mobile: switches to the verification screen. A username in
			// neither format only hides the overlay.
			if (MiscUtil.isValidEmailFormat(username)) {
				MessageToast.makeText(activity,
						activity.getString(R.string.reset_request_sent_success))
						.show(Toast.LENGTH_LONG);
			} else if (MiscUtil.isValidMobileNumberFormat(username)) {
				activity.lytMain.setVisibility(View.GONE);
				activity.lytLoading.setVisibility(View.GONE);
				activity.lytMessage.setVisibility(View.GONE);
				// Kept on the activity so onSendSMSClicked can send it later.
				activity.verificationCode = bundle
						.getString("VerificationCode");
				activity.lytVerify.setVisibility(View.VISIBLE);
				activity.txtMessageVerify
						.setText(String
								.format(Locale.US,
										activity.getString(R.string.password_changed_send_verification),
										AccountPrefs.Instance.getSMSGateway()));
				activity.txtVerificationCode
						.setText(activity.verificationCode);
				TelephonyManager manager = (TelephonyManager) activity
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null) {
					// The SMS button appears only when a SIM is ready, matching the check in
					// onSendSMSClicked.
					activity.btnSendVerify
							.setVisibility(manager.getSimState() == TelephonyManager.SIM_STATE_READY ? View.VISIBLE
									: View.GONE);
				} else {
					activity.btnSendVerify.setVisibility(View.GONE);
				}
			}
			break;
		case 1:
			MessageToast
					.makeText(activity,
							activity.getString(R.string.invalid_or_disabled_username))
					.show(Toast.LENGTH_LONG);
			activity.lytLoading.setVisibility(View.GONE);
			break;
		case 2: // network error
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.Network_Error)).show(
					Toast.LENGTH_LONG);
			break;
		default: // unknown
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.Unknown_Error)).show(
					Toast.LENGTH_LONG);
			break;
		}
	}
}
