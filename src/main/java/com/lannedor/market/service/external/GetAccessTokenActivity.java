/*
 * Returns an encrypted access token to another app that proves who it is. The caller passes
 * app-id, item-id and app-signature. The signature is TEA-decrypted with key "app-id-item-id" and
 * must equal the calling package's signing certificate text, ignoring case and outer spaces. The
 * existing account is then logged in, the user id is fetched, and the result carries the device id
 * and auth token, each TEA-encrypted with a half of that certificate text. The signature,
 * authToken and userId fields carry state across these asynchronous callbacks, so returnSuccess
 * runs only after all three are set.
 */
package com.lannedor.market.service.external;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lannedor.account.LoginResult;
import com.lannedor.account.OnLoginResultReceivedListener;
import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.TEA;

public class GetAccessTokenActivity extends Activity {
	
	static final String LOG_TAG = "Cando2";
	
	/**
	 * These values are sent back in the status-code extra, not as the activity result code.
	 */
	static final int ACTION_OK                    = 0;
	static final int ACTION_ERROR_INVALID_APPITEM_ID = 1;
	static final int ACTION_ERROR_INVALID_USER    = 2;
	static final int ACTION_ERROR_INVALID_PASSWORD= 3;
	static final int ACTION_ERROR_UNKNOWN         = 4;


	Handler handler = new Handler();

	String signature = "";
	String authToken;
	String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra("app-signature")) {
			Log.i(LOG_TAG, "Getting Access Token missing application signature");
			returnError(ACTION_ERROR_UNKNOWN);
		}
		else
		if (!getIntent().hasExtra("app-id")  || !getIntent().hasExtra("item-id")) {
			returnError(ACTION_ERROR_INVALID_APPITEM_ID);
		} else {

			final String callerAppId 	= getIntent().getStringExtra("app-id");
			final String callerItemId 	= getIntent().getStringExtra("item-id");
			final String callerAppSign 	= getIntent().getStringExtra("app-signature");

			// For app-id "a" and item-id "7" the decryption key is "a-7".
			String peerPartialSignature = TEA.doDecrypt(callerAppId +"-" + callerItemId, callerAppSign);
			final String mySignature = getSignature(getCallingActivity().getPackageName());
			if (!peerPartialSignature.trim().equalsIgnoreCase(mySignature.trim())) {
				Log.i(LOG_TAG, "Getting Access Token signatures don't match");
				returnError(ACTION_ERROR_UNKNOWN);
				
			} else {

				// find account and activate it
				signature = mySignature;
				Account account = User.getAccountIfExist();
				if (account != null) {
					requestAccountToken(account);
				} else {
					returnError(ACTION_ERROR_INVALID_USER);
				}
			}
		}
	}

	/**
	 * Returns the hex text of the package's first signing certificate, or an empty string when the
	 * package is not installed.
	 */
	String getSignature(String appId) {
		String signature = "";
		try {
			PackageInfo paks = getPackageManager()
					.getPackageInfo(appId, PackageManager.GET_SIGNATURES);

			signature = paks.signatures[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signature;
	}

	void requestAccountToken(Account account) {
		User.login(new OnLoginResultReceivedListener() {
			@Override
			public void OnLoginResult(LoginResult result) {
				switch (result.resultCode) {
				case 0:
					authToken = result.authToken;
					// authToken is stored before the user id request, so returnSuccess can read it
					// when the callback fires.
					User.getUserId(onUserIdReceived);
					break;
					
				case 1:
					returnError(ACTION_ERROR_INVALID_USER);
					break;
					
				case 2:
					returnError(ACTION_ERROR_INVALID_PASSWORD);
					break;

				default:
					Log.i(LOG_TAG, "Getting Access Token Unknown login error");
					returnError(ACTION_ERROR_UNKNOWN);
				}
			}
		});
	}

	OnResultReceivedListener onUserIdReceived = new OnResultReceivedListener() {

		@Override
		public void onResult(Object o) {
			onResult((String) o);
		}

		public void onResult(String userId) {
			GetAccessTokenActivity.this.userId = userId;
			returnSuccess();
		}

		@Override
		public void onFail() {
			returnError(ACTION_ERROR_INVALID_USER);
		}

	};
	
	/**
	 * The activity result is RESULT_OK even on failure, so callers must read status-code.
	 */
	void returnError(int errCode) {
		Intent i = new Intent();
		i.putExtra("status-code", errCode);
		setResult(Activity.RESULT_OK, i);
		finish();
		Log.i(LOG_TAG, "GetAccessToken error-code="+errCode);
	}

	void returnSuccess() {
		Intent i = new Intent();
		i.putExtra("status-code", ACTION_OK);
		// Characters 0-15 and 16-31 of the certificate text key the two encryptions, so the text
		// must be at least 32 characters long.
		String uuid = TEA.doEncrypt(signature.substring(0, 16), Device.DEVICE_ID);
		String token= TEA.doEncrypt(signature.substring(16, 32), authToken);
		i.putExtra("uuid"         , uuid);
		i.putExtra("access-token" , token);
		i.putExtra("user-id"      , userId);
		setResult(Activity.RESULT_OK, i);
		finish();
		Log.i(LOG_TAG, "GetAccessToken token return success!");
	}
}
