/*
 * Implements the billing interface calls for PaymentService. Each call validates the API version
 * and, where it has one, the type, forwards the request to the shared InappServiceProxy, and
 * converts the proxy's ResultCode and field names into billing response bundles. Purchases are
 * paged 20 at a time, and the next start index is carried in an encrypted continuation token.
 * getBuyIntent does no checks of its own; it packs its arguments under FilterPaymentActivity's
 * extra keys into a PendingIntent.
 */
package com.lannedor.market.service.payment;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.util.TEA;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

class PaymentServiceStub extends IInAppBillingService.Stub {

	final PaymentService service;

	PaymentServiceStub(PaymentService service) {
		this.service = service;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (PaymentService.checkVersionAndType(apiVersion, type))
			return PaymentService.RESULT_OK;
		return PaymentService.RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skuList) {
		Bundle ret = new Bundle();
		
		if (!PaymentService.checkVersionAndType(apiVersion, type)) {
			ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_BILLING_UNAVAILABLE);
		} else {
			ArrayList<String> itemIds = skuList.getStringArrayList(PaymentService.FIELD_ITEM_ID_LIST);
			// The proxy is created lazily on the service and then reused by later calls.
			if (service.inappProxy == null)
				service.inappProxy = InappServiceProxy.newInstance();
			Bundle res = service.inappProxy.getSkuDetails(packageName, service.mapType(type), itemIds);
			int code = res.getInt("ResultCode");
			// Only proxy code 4 counts as success; any other code is reported as DEVELOPER_ERROR.
			if (code == 4) {
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_OK);
				ret.putStringArrayList(PaymentService.FIELD_DETAILS_LIST, res.getStringArrayList("DetailsList"));
			} else {
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_DEVELOPER_ERROR);
			}
		}
		
		return ret;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle ret = new Bundle();
		
		if (!PaymentService.checkVersionAndType(apiVersion, type)) {
			ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_BILLING_UNAVAILABLE);
		} else {
			// Start index of the page to fetch; it stays 1 when there is no token, which means the
			// first page.
			int start = 1;
			try {
				// The token is decrypted with type plus package name as the key, its first three
				// characters are dropped, and the rest is parsed as the start index; any exception
				// while doing this ends the call with DEVELOPER_ERROR.
				if (!TextUtils.isEmpty(continuationToken))
					start = Integer.parseInt(TEA.doDecrypt(type + packageName, continuationToken).substring(3));
			}catch(Exception e){
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_DEVELOPER_ERROR);
				return ret;
			}

			if (service.inappProxy == null)
				service.inappProxy = InappServiceProxy.newInstance();
			Bundle res = service.inappProxy.getPurchases(packageName, service.mapType(type), start, 20);
			int code = res.getInt("ResultCode");
			// Proxy code 11 maps to DEVELOPER_ERROR, 4 to a page of purchases, and anything else
			// to ERROR.
			switch(code){
			case 11:
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_DEVELOPER_ERROR);
				break;
			case 4:
				ArrayList<String> purchaseItems = new ArrayList<String>();
				ArrayList<String> purchaseDatas = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				String token = "";
				
				purchaseItems.addAll(res.getStringArrayList("PurchaseItem"));
				purchaseDatas.addAll(res.getStringArrayList("PurchaseData"));
				signatures.addAll(res.getStringArrayList("DataSignature"));
				// Example: with start 1 and random 42 the plain text is "04221"; the next call
				// drops "042" and resumes at 21. When there are no more pages the token stays
				// empty.
				if(res.getBoolean("HasMore")){
					Random rnd = new Random();
					token = TEA.doEncrypt(type + packageName, String.format(Locale.US, "%03d%d", rnd.nextInt(1000), start + 20));
				}
				
				// Purchases from getPurchase, requested with this service's package name and the
				// caller's, are added only to the first page, at index 0 of all three lists so
				// items, data and signatures stay aligned.
				if(start == 1){
					// put the purchases from getPurchase at the start of the lists
					Bundle purchase = service.inappProxy.getPurchase(service.getPackageName(), packageName);
					if(purchase.getInt("ResultCode") == 4){
						purchaseItems.addAll(0, purchase.getStringArrayList("PurchaseItem"));
						purchaseDatas.addAll(0, purchase.getStringArrayList("PurchaseData"));
						signatures.addAll(0, purchase.getStringArrayList("DataSignature"));
					}
				}
				
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_OK);
				ret.putStringArrayList(PaymentService.FIELD_PURCHASE_ITEM_LIST, purchaseItems);
				ret.putStringArrayList(PaymentService.FIELD_PURCHASE_DATA_LIST, purchaseDatas);
				ret.putStringArrayList(PaymentService.FIELD_DATA_SIGNATURE_LIST, signatures);
				ret.putString(PaymentService.FIELD_CONTINUATION_TOKEN, token);
				break;
			default:
				ret.putInt(PaymentService.FIELD_RESULT_CODE, PaymentService.RESULT_ERROR);
				break;
			}
		}
		
		return ret;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String devPayLoad) {
		// With the same action and request code 0, FLAG_UPDATE_CURRENT makes a later call replace
		// the extras of an existing matching PendingIntent rather than add a new one.
		Intent intent = new Intent("com.lannedor.market.service.PAYMENT");
		intent.putExtra(FilterPaymentActivity.EXTRA_IN_API_VERSION, apiVersion);
		intent.putExtra(FilterPaymentActivity.EXTRA_IN_PACKAGE_NAME, packageName);
		intent.putExtra(FilterPaymentActivity.EXTRA_IN_SKU, sku);
		intent.putExtra(FilterPaymentActivity.EXTRA_IN_TYPE, type);
		intent.putExtra(FilterPaymentActivity.EXTRA_IN_DEVELOPER_PAYLOAD, devPayLoad);
		PendingIntent pIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Bundle ret = new Bundle();
		ret.putParcelable(PaymentService.FIELD_BUY_INTENT, pIntent);
		return ret;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Only the version is checked, since there is no type argument; proxy code 4 maps to OK, 5
		// to ITEM_NOT_OWNED, and anything else to DEVELOPER_ERROR.
		if (!PaymentService.checkVersion(apiVersion))
			return PaymentService.RESULT_BILLING_UNAVAILABLE;

		int result = 0;
		if (service.inappProxy == null)
			service.inappProxy = InappServiceProxy.newInstance();
		Bundle res = service.inappProxy.verifyConfirmOwnership(packageName, purchaseToken);
		switch (res.getInt("ResultCode")) {
		case 4:
			result = PaymentService.RESULT_OK;
			break;
		case 5:
			result = PaymentService.RESULT_ITEM_NOT_OWNED;
			break;
		default:
			result = PaymentService.RESULT_DEVELOPER_ERROR;
			break;
		}
		return result;
	}
}
