/*
 * Runs one purchase for a calling app, using the API version, package name, SKU, type and
 * developer payload it receives as extras. onCreate validates the version and type, then either
 * asks the user to add an account or goes straight to PaymentActivity. onActivityResult chains a
 * successful account result into the payment and turns the payment result into a billing response
 * code. Each path that ends the activity sets a result carrying a RESPONSE_CODE extra before
 * finishing.
 */
package com.lannedor.market.service.payment;

import android.content.Intent;
import android.os.Bundle;

import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.user.User;

public class FilterPaymentActivity extends BasePaymentActivity {
	public static final String EXTRA_IN_API_VERSION = "APIVersion";
	public static final String EXTRA_IN_PACKAGE_NAME = "PackageName";
	public static final String EXTRA_IN_SKU = "Sku";
	public static final String EXTRA_IN_TYPE = "Type";
	public static final String EXTRA_IN_DEVELOPER_PAYLOAD = "DevPayload";

	/**
	 * Request codes that let onActivityResult tell the payment result apart from the add-account
	 * result.
	 */
	static final int REQID_PAYMENT = 1001;
	static final int REQID_ADD_ACCOUNT = 1002;

	int apiVersion;
	String packageName;
	String sku;
	String type;
	String devPayload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get extras
		apiVersion = getIntent().getIntExtra(EXTRA_IN_API_VERSION, 0);
		packageName = getIntent().getStringExtra(EXTRA_IN_PACKAGE_NAME);
		sku = getIntent().getStringExtra(EXTRA_IN_SKU);
		type = getIntent().getStringExtra(EXTRA_IN_TYPE);
		devPayload = getIntent().getStringExtra(EXTRA_IN_DEVELOPER_PAYLOAD);
		
		// A missing API version extra reads as 0 and a missing type as null; both fail this check,
		// so the flow ends with BILLING_UNAVAILABLE.
		if(!PaymentService.checkVersionAndType(apiVersion, type)){
			returnError(PaymentService.RESULT_BILLING_UNAVAILABLE);
			return;
		}
		
		// The account or payment screen is started only when both calls return zero or less;
		// because of ||, the second call is skipped once the first returns a positive value.
		boolean readyToAction = (setReadyToGetActivityResults(REQID_PAYMENT) > 0 || setReadyToGetActivityResults(REQID_ADD_ACCOUNT) > 0);

		if (!readyToAction) {
			if(User.getAccountIfExist() == null){
				// go to account activity
				User.addAccount(this, REQID_ADD_ACCOUNT);
			}else go_payment();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", 1);
	}
	
	void go_payment(){
		// go to payment activity
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("app-id", packageName);
		intent.putExtra("item-id", sku);
		intent.putExtra("dev-payload", devPayload);
		overridePendingTransition(0, 0);
		startActivityForResult(intent, REQID_PAYMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (isReadyToGetActivityResult(requestCode)) {
			switch (requestCode) {
			case REQID_PAYMENT:
				if (resultCode == RESULT_OK) {
					// A missing result-code extra reads as 0 and falls to the default RESULT_ERROR
					// branch; 3, 4 and 5 map to success, ITEM_UNAVAILABLE and ITEM_ALREADY_OWNED.
					int paymentResult = data.getIntExtra("result-code", 0);
					switch (paymentResult) {
					case 3:
						Intent retIntent = new Intent();
						retIntent.putExtra(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_OK);
						retIntent.putExtra(PaymentService.FIELD_PURCHASE_DATA, data.getStringExtra("INAPP_PURCHASE_DATA"));
						retIntent.putExtra(PaymentService.FIELD_DATA_SIGNATURE, data.getStringExtra("INAPP_DATA_SIGNATURE"));
						setResult(RESULT_OK, retIntent);
						finish();
						break;
						
					case 4:
						returnError(PaymentService.RESULT_ITEM_UNAVAILABLE);
						break;
						
					case 5:
						returnError(PaymentService.RESULT_ITEM_ALREADY_OWNED);
						break;
					
					default:
						returnError(PaymentService.RESULT_ERROR);
						break;
					}
				}else{
					returnError(PaymentService.RESULT_USER_CANCELED);
				}
				break;
			case REQID_ADD_ACCOUNT:
				// Payment starts only if an account exists at this point, not merely because the
				// account screen returned RESULT_OK.
				if(resultCode == RESULT_OK && User.getAccountIfExist() != null){
					go_payment();
				}else{
					returnError(PaymentService.RESULT_USER_CANCELED);
				}
				break;
			}
		}		
	}

	void returnError(int resultCode) {
		Intent retIntent = new Intent();
		retIntent.putExtra(PaymentService.FIELD_RESULT_CODE, resultCode);
		// The activity result is RESULT_OK even for errors; the caller reads the billing outcome
		// from the RESPONSE_CODE extra.
		setResult(RESULT_OK, retIntent);

		finish();
	}
}
