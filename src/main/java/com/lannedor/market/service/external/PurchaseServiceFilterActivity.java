/*
 * Runs an in-app purchase for another app after the same caller check: app-id and item-id form the
 * TEA key that must decrypt app-signature into the calling package's certificate text. If no
 * account exists, it launches account creation and resumes in onActivityResult. After a successful
 * login it opens PaymentActivity with the app and item ids. A payment result-code of 3 or 5 ends
 * in success and anything else in ACTION_ERROR_UNKNOWN; every outcome comes back with RESULT_OK
 * and a status-code extra.
 */
package com.lannedor.market.service.external;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.lannedor.account.LoginResult;
import com.lannedor.account.OnLoginResultReceivedListener;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.TEA;

public class PurchaseServiceFilterActivity extends Activity {
	
	static final int ACTION_OK                    = 0;
	static final int ACTION_ERROR_INVALID_APPITEM_ID = 1;
	static final int ACTION_ERROR_INVALID_USER    = 2;
	static final int ACTION_ERROR_INVALID_PASSWORD= 3;
	static final int ACTION_ERROR_UNKNOWN         = 4;

	/**
	 * These request codes let onActivityResult tell the account flow from the payment flow.
	 */
	static final int REQID_GET_ACCOUNT            = 1000;
	static final int REQID_PAY					  = 1001;

	Handler handler = new Handler();

	/**
	 * Kept as fields because the login callback builds the payment intent after onCreate returns.
	 */
	String appId;
	String itemId;
	String signature = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra("app-signature")) {
			returnError(ACTION_ERROR_UNKNOWN);
		}
		else
		if (!getIntent().hasExtra("app-id")  || !getIntent().hasExtra("item-id")) {
			returnError(ACTION_ERROR_INVALID_APPITEM_ID);
		} else {

			appId 		= getIntent().getStringExtra("app-id");
			itemId 	= getIntent().getStringExtra("item-id");
			final String callerAppSign 	= getIntent().getStringExtra("app-signature");

			String peerPartialSignature = TEA.doDecrypt(appId +"-" + itemId, callerAppSign);
			final String mySignature = getSignature(getCallingActivity().getPackageName());
			if (!peerPartialSignature.trim().equalsIgnoreCase(mySignature.trim())) {
				returnError(ACTION_ERROR_UNKNOWN);
			} else {

				signature = mySignature;
				Account account = User.getAccountIfExist();
				if (account != null) {
					requestAccountToken(account);
				} else {
					User.addAccount(this, REQID_GET_ACCOUNT);
				}
			}
		}
	}

	String getSignature(String appId) {
		// This string is returned unchanged when the package lookup fails.
		String signature = "00000000111111110000000099999999...";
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
					Intent i = new Intent(PurchaseServiceFilterActivity.this, PaymentActivity.class);
					i.putExtra("app-id"  , appId);
					i.putExtra("item-id", itemId);
					startActivityForResult(i, REQID_PAY);
					break;
					
				case 1:
					returnError(ACTION_ERROR_INVALID_USER);
					break;
					
				case 2:
					returnError(ACTION_ERROR_INVALID_PASSWORD);
					break;

				default:
					returnError(ACTION_ERROR_UNKNOWN);
				}
			}
		});
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Even after RESULT_OK the account is looked up again, and a missing account ends as
		// invalid user.
		if (requestCode == REQID_GET_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				Account account = User.getAccountIfExist();
				if (account != null) {
					requestAccountToken(account);
					return;
				}
			}
			returnError(ACTION_ERROR_INVALID_USER);
			
		} else if (requestCode == REQID_PAY) {
			if (resultCode == RESULT_OK) {
				// A missing result-code reads as 0, which falls to the error branch.
				int status = data.getIntExtra("result-code", 0);
				if (status == 3
						|| status == 5)
					returnSuccess(data.getStringExtra("invoice-id"));
				else
					returnError(ACTION_ERROR_UNKNOWN);
			} else
				returnError(ACTION_ERROR_UNKNOWN);
		}
	}


	void returnError(int errCode) {
		Intent i = new Intent();
		i.putExtra("status-code", errCode);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	void returnSuccess(String invoiceId) {
		Intent i = new Intent();
		i.putExtra("status-code", ACTION_OK);
		// The signature is encrypted with its own characters 16-31 as key, and username comes from
		// the current account. invoice-id is added only when PaymentActivity supplied one,
		// encrypted with the same key.
		String uuid = TEA.doEncrypt(signature.substring(0, 16), Device.DEVICE_ID);
		String sign = TEA.doEncrypt(signature.substring(16, 32), signature);
		i.putExtra("uuid"     , uuid);
		i.putExtra("signature", sign);
		i.putExtra("username" , User.getAccountIfExist().name);
		if (invoiceId != null)
			i.putExtra("invoice-id" , TEA.doEncrypt(signature.substring(16, 32), invoiceId));
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
