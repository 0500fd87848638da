/*
 * Exercises the bound IInAppBillingService against the stub market server for the app
 * "org.blueowl.racer". Before each test addSara runs and Host.bindBilling returns the service
 * interface; the calls then go straight through it and return Bundles. The first test walks
 * through the support check, SKU details, buy intent, purchases and consumption. The second adds
 * 24 purchase records to the server catalogue and pages through them.
 */
package com.lannedor.market.service.payment;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest extends ServerTestBase {

	static final String RACER = "org.blueowl.racer";

	IInAppBillingService billing;

	@Before
	public void bind() throws Exception {
		addSara();
		billing = Host.bindBilling();
	}

	@Test
	public void aBoundCallerGetsEachAnswer() throws Exception {
		// API version 3 is supported (0); version 2 gets 3, the same code the filter screen
		// returns for it.
		assertEquals(0, billing.isBillingSupported(3, RACER, "inapp"));
		assertEquals(3, billing.isBillingSupported(2, RACER, "inapp"));
		Bundle skus = new Bundle();
		skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("fuel", "season")));
		Bundle details = billing.getSkuDetails(3, RACER, "inapp", skus);
		assertEquals(0, details.getInt("RESPONSE_CODE"));
		// Of the two ids asked for, only "fuel" comes back.
		assertEquals(1, details.getStringArrayList("DETAILS_LIST").size());
		assertTrue(details.getStringArrayList("DETAILS_LIST").get(0).contains("\"productId\":\"fuel\""));
		PendingIntent buy = billing.getBuyIntent(3, RACER, "fuel", "inapp", "p1").getParcelable("BUY_INTENT");
		// The PendingIntent's saved intent must resolve to FilterPaymentActivity and carry the
		// sku, type and developer payload as given.
		Intent payment = shadowOf(buy).getSavedIntent();
		assertEquals(FilterPaymentActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(payment, 0).activityInfo.name);
		assertEquals("fuel/inapp/p1", payment.getStringExtra("Sku") + "/" + payment.getStringExtra("Type") + "/" + payment.getStringExtra("DevPayload"));
		// the app's own purchase in the market comes first, then its purchased items
		Bundle owned = billing.getPurchases(3, RACER, "inapp", null);
		assertEquals(Arrays.asList(RACER, "gold_car"), owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
		assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(1).contains("\"purchaseToken\":\"9002\""));
		// Consuming token 9002 succeeds once; a second try on the same token gets 8.
		assertEquals(0, billing.consumePurchase(3, RACER, "9002"));
		assertEquals(8, billing.consumePurchase(3, RACER, "9002"));
	}

	@Test
	public void purchasesComeTwentyAPageWithAContinuationToken() throws Exception {
		// Each record gets a distinct invoice from 8000 to 8023, which shows up as the orderId.
		for (int i = 0; i < 24; i++) {
			Catalogue.Item fuel = new Catalogue.Item("purchase");
			fuel.put("user", "501");
			fuel.put("app-id", RACER);
			fuel.put("item-id", "fuel");
			fuel.put("invoice", String.valueOf(8000 + i));
			fuel.put("time", "1374000000000");
			server.catalogue.add(fuel);
		}
		Bundle first = billing.getPurchases(3, RACER, "inapp", null);
		// The first page holds the app's own purchase plus 20 items, 21 entries in all.
		assertEquals(21, first.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
		Bundle second = billing.getPurchases(3, RACER, "inapp", first.getString("INAPP_CONTINUATION_TOKEN"));
		// The second page holds the 5 left, with the last-added invoice 8023 at index 4.
		assertEquals(5, second.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
		assertTrue(second.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(4).contains("\"orderId\":\"8023\""));
		// An empty token marks the last page.
		assertEquals("", second.getString("INAPP_CONTINUATION_TOKEN"));
		// a token made for another app's purchases is refused
		assertEquals(5, billing.getPurchases(3, "org.blueowl.memory", "inapp", first.getString("INAPP_CONTINUATION_TOKEN")).getInt("RESPONSE_CODE"));
	}
}
