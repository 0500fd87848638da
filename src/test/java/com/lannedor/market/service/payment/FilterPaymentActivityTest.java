/*
 * Checks how FilterPaymentActivity turns a billing PAYMENT intent into a PaymentActivity launch
 * and maps that screen's result back to a RESPONSE_CODE. An account is added first. Each case then
 * starts the filter, checks the forwarded app and item ids, feeds a result back and compares the
 * response. A request with APIVersion 2 is answered with code 3 at setup.
 */
package com.lannedor.market.service.payment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lannedor.market.payment.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterPaymentActivityTest {

	@Test
	public void mapsThePaymentScreensResultToTheBillingResponse() {
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", null);
		// {result-code of the payment screen (-1: canceled), RESPONSE_CODE}
		int[][] cases = { { 3, 0 }, { 4, 4 }, { 5, 7 }, { 0, 6 }, { 2, 6 }, { -1, 1 } };
		for (int[] c : cases) {
			Intent buy = new Intent("com.lannedor.market.service.PAYMENT").putExtra("APIVersion", 3)
					.putExtra("PackageName", "org.blueowl.racer").putExtra("Sku", "fuel").putExtra("Type", "inapp");
			Activity filter = Robolectric.buildActivity(FilterPaymentActivity.class, buy).setup().get();
			ShadowActivity.IntentForResult pay = shadowOf(filter).getNextStartedActivityForResult();
			assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
			assertEquals("org.blueowl.racer/fuel", pay.intent.getStringExtra("app-id") + "/" + pay.intent.getStringExtra("item-id"));
			Intent result = new Intent().putExtra("result-code", c[0]).putExtra("INAPP_PURCHASE_DATA", "{}");
			// A negative code is delivered as RESULT_CANCELED and the rest as RESULT_OK, so the -1
			// case tests the canceled path, which must give 1.
			shadowOf(filter).receiveResult(pay.intent, c[0] < 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
			Intent response = shadowOf(filter).getResultIntent();
			assertEquals(c[1], response.getIntExtra("RESPONSE_CODE", -1));
			// The purchase data is passed on only for payment result 3.
			assertEquals(c[0] == 3 ? "{}" : null, response.getStringExtra("INAPP_PURCHASE_DATA"));
		}
		// The intent has no action, package or sku; APIVersion 2 alone gets code 3 before any
		// payment screen is started.
		Intent oldVersion = new Intent().putExtra("APIVersion", 2).putExtra("Type", "inapp");
		Activity filter = Robolectric.buildActivity(FilterPaymentActivity.class, oldVersion).setup().get();
		assertEquals(3, shadowOf(filter).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
	}
}
