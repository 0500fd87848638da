package com.lannedor.account.act;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lannedor.account.R;
import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.util.MessageToast;

/**
 * Logs in off the UI thread. On success the overlay stays up because the activity finishes.
 */
class AddAccountActivity$LoginTask extends AsyncTask<Void, Void, Bundle> {
	String username, password;
	AddAccountActivity activity;

	public AddAccountActivity$LoginTask(AddAccountActivity activity,
			String username, String password) {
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

		// Created lazily and kept on the activity, so later tasks reuse the same proxy.
		if (activity.proxy == null)
			activity.proxy = new AccountServiceProxy();
		return activity.proxy.login(username, password);
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		super.onPostExecute(bundle);
		// A missing "Code" counts as -1, a server error.
		switch (bundle.getInt("Code", -1)) {
		case -1: // server error
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.Server_Error)).show(
					Toast.LENGTH_LONG);
			break;
		case 0:

			// Cleared so the next launch does not prefill the signup username over the device
			// account.
			AccountPrefs.Instance.setLastSignupUsername("");
			MessageToast.makeText(activity,
					activity.getString(R.string.Logged_In)).show(
					Toast.LENGTH_SHORT);
			String token = bundle.getString("Token");
			String nickname = bundle.getString("Nickname");
			String _id = bundle.getString("UserId");
			String systemUserId = bundle.getString("SystemUserId");
			activity.addAccount(username, password, nickname, _id, systemUserId,
					token);
			break;
		case 1: // network error
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.Network_Error)).show(
					Toast.LENGTH_LONG);
			break;
		case 401:
			activity.lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(activity,
					activity.getString(R.string.invalid_user_pass))
					.show(Toast.LENGTH_LONG);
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
