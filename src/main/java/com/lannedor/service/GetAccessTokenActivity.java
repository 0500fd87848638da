/*
 * Hands an access token to a calling app after checking its identity. onCreate decrypts the
 * signature sent in the intent, using the app id and item id as the key, and compares it with the
 * caller's signing certificate. It then gets an account and asks AccountManager for a token. Every
 * outcome ends in finish, and each reported outcome carries a status-code extra. A success also
 * carries the device id and the token, encrypted with keys cut from the caller's signature, so
 * signature must be set in onCreate before returnSuccess runs.
 */
package com.lannedor.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.lannedor.download.NotificationCenter;
import com.lannedor.market.local.Device;
import com.lannedor.market.util.TEA;
import com.lannedor.util.User;

import java.io.IOException;

public class GetAccessTokenActivity extends Activity {
	/**
	 * These values are sent back in the status-code extra; the caller tells success from failure
	 * by them, not by the result code, which is RESULT_OK in both cases.
	 */
	static final int ACTION_OK = 0;
	static final int ACTION_ERROR_INVALID_APPITEM_ID = 1;
	static final int ACTION_ERROR_INVALID_USER = 2;
	static final int ACTION_ERROR_INVALID_PASSWORD = 3;
	static final int ACTION_ERROR_UNKNOWN = 4;

	Handler handler = new Handler();
	String signature = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("GetAccessTokenActivity Started!");
		if (!getIntent().hasExtra("app-signature"))
			returnError(ACTION_ERROR_UNKNOWN);
		else if (!getIntent().hasExtra("app-id")
				|| !getIntent().hasExtra("item-id"))
			returnError(ACTION_ERROR_INVALID_APPITEM_ID);
		else {
			int appId = getIntent().getIntExtra("app-id", -1);
			int itemId = getIntent().getIntExtra("item-id", -1);
			String appSignature = getIntent().getStringExtra("app-signature");
			// With app 5 and item 7 the key string is "5-7".
			String recSignature = TEA.doDecrypt(appId + "-" + itemId,
					appSignature);
			// getCallingActivity names the caller only when the caller used
			// startActivityForResult.
			String orgSignature = getSignature(getCallingActivity()
					.getPackageName());
			// Whitespace and letter case are ignored in the comparison.
			if (!recSignature.trim().equalsIgnoreCase(orgSignature.trim()))
				returnError(ACTION_ERROR_UNKNOWN);
			else {
				signature = orgSignature;
				// 333 is the request code matched in onActivityResult; when the result is not an
				// Account, nothing more happens here.
				Object res = User.getAccount(this, 333);
				if (res instanceof Account)
					requestAccountToken((Account) res);
			}
		}
	}

	String getSignature(String packageName) {
		String res = "";
		try {
			// Only the first signing certificate is used, in the hex character form of
			// toCharsString; a package that is not found leaves an empty string.
			res = getPackageManager()
					.getPackageInfo(packageName,
							PackageManager.GET_SIGNATURES).signatures[0]
					.toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK finishes without setResult, so the caller receives
		// RESULT_CANCELED.
		if (requestCode == 333) {
			if (resultCode == Activity.RESULT_OK) {
				Account account = User.getAccountIfExist();
				requestAccountToken(account);
			} else
				finish();
		}
	}

	void requestAccountToken(Account account) {
		String authToken = User.getAccessToken(Services.SERVICE_PROTECTION);
		// Clearing the cached token first makes getAuthToken fetch a fresh one instead of
		// returning the cached value.
		AccountManager.get(this).invalidateAuthToken(
				"com.lannedor.account.authentication", authToken);
		AccountManager.get(this).getAuthToken(account,
				Services.SERVICE_PROTECTION, true,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Bundle resultBundle;
						try {
							resultBundle = future.getResult();
							// An intent in the result is treated as a failure, and its status-code
							// is mapped: 404 or missing gives invalid user, 401 gives invalid
							// password, anything else gives unknown.
							if (resultBundle.containsKey("intent")) {
								Intent intent = (Intent) resultBundle
										.get("intent");
								int code = intent.getIntExtra("status-code", -1);
								if (code == 404 || code == -1)
									returnError(ACTION_ERROR_INVALID_USER);
								else if (code == 401)
									returnError(ACTION_ERROR_INVALID_PASSWORD);
								else
									returnError(ACTION_ERROR_UNKNOWN);
							} else {
								String acToken = (String) resultBundle.get("authtoken");
								NotificationCenter.notify(
										"market.intent.action.LOGIN",
										new Intent(
												"market.intent.action.LOGIN"));
								returnSuccess(acToken);
							}
						} catch (OperationCanceledException e) {
							e.printStackTrace();
							returnError(ACTION_ERROR_UNKNOWN);
						} catch (AuthenticatorException e) {
							e.printStackTrace();
							returnError(ACTION_ERROR_UNKNOWN);
						} catch (IOException e) {
							e.printStackTrace();
							returnError(ACTION_ERROR_UNKNOWN);
						}
					}
				}, handler);
	}

	void returnError(int code) {
		Intent intent = new Intent();
		intent.putExtra("status-code", code);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	void returnSuccess(String token) {
		Intent intent = new Intent();
		intent.putExtra("status-code", ACTION_OK);

		// the two halves of the signature's first 32 chars are the keys
		String ku = signature.substring(0, 16);
		// The signature must have at least 32 characters, otherwise substring throws.
		String kt = signature.substring(16, 32);

		intent.putExtra("uuid", TEA.doEncrypt(ku, Device.uniqueId()));
		intent.putExtra("access-token", TEA.doEncrypt(kt, token));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
