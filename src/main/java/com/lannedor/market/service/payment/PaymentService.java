/*
 * Bound service that exposes the in-app billing AIDL interface, handing every bind the single
 * PaymentServiceStub created in the constructor. Its static checks, keys and response codes are
 * shared with the stub and FilterPaymentActivity. The stub also uses mapType to translate the
 * billing type into the names the proxy expects. inappProxy starts as null here; the stub creates
 * it on first use and reuses it afterwards.
 */
package com.lannedor.market.service.payment;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lannedor.market.communication.InappServiceProxy;
import com.android.vending.billing.IInAppBillingService;

public class PaymentService extends Service {
	public static final int API_VERSION = 3;

	public static final String TYPE_INAPP = "inapp";
	public static final String TYPE_SUBS = "subs";

	public static final String FIELD_RESULT_CODE = "RESPONSE_CODE";
	public static final String FIELD_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String FIELD_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String FIELD_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String FIELD_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String FIELD_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String FIELD_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String FIELD_BUY_INTENT = "BUY_INTENT";
	public static final String FIELD_DETAILS_LIST = "DETAILS_LIST";
	public static final String FIELD_ITEM_ID_LIST = "ITEM_ID_LIST";
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	
	IInAppBillingService.Stub serviceStub;
	InappServiceProxy inappProxy;

	public PaymentService() {
		serviceStub = new PaymentServiceStub(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return serviceStub.asBinder();
	}
	
	public static boolean checkVersion(int apiVersion) {
		return apiVersion == API_VERSION;
	}
	
	/**
	 * Only API version 3 with type "inapp" or "subs" passes; a null type fails because equals is
	 * called on the constants.
	 */
	public static boolean checkVersionAndType(int apiVersion, String type) {
		return PaymentService.checkVersion(apiVersion) && (TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type));
	}
	
	/**
	 * Turns "inapp" into "InApp" and "subs" into "Subscription"; any other value is returned
	 * unchanged.
	 */
	String mapType(String type){
		if(TYPE_INAPP.equals(type))
			return "InApp";
		if(TYPE_SUBS.equals(type))
			return "Subscription";
		return type;
		
	}
}
