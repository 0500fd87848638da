/*
 * Robolectric tests of the in-app payment screen, run against ServerTestBase's test server with
 * user Sara signed in. signIn runs before each test and removes any saved cards, because their
 * database outlives a test. buy opens the screen for an app and item, and result checks that it
 * finished before returning its result intent. The tests cover card, credit, bill and mobile-bank
 * payments, a purchase made earlier, and a server error. They check the gateway calls recorded in
 * server.calls, the CardId handed to the gateway screen, and the extras of the final result.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.lannedor.market.R;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.model.Card;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.PaymentEndpoints;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest extends ServerTestBase {

	/**
	 * Recorded calls read as method, a space, then the path, so this prefix plus a gateway name
	 * and invoice number matches one transfer-forward request.
	 */
	static final String PAY = "GET CanDo/service/payment/protected/";

	@Before
	public void signIn() throws Exception {
		addSara();
		// the cards' database helper is static: it outlives a test
		CardDataSource cards = new CardDataSource(RuntimeEnvironment.getApplication());
		// getAllCards yields plain Objects, so each entry is cast to Card to reach its id.
		for (Object card : cards.getAllCards())
			cards.removeCardById(((Card) card).id);
	}

	Activity buy(String appId, String itemId) throws Exception {
		return Host.open(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("app-id", appId).putExtra("item-id", itemId));
	}

	/**
	 * Checking isFinishing first makes a screen that stays open fail here, instead of yielding a
	 * missing result intent.
	 */
	static Intent result(Activity screen) {
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent();
	}

	@Test
	public void aCardPaymentGoesToTheGatewayAndComesBackUnpaid() throws Exception {
		Activity screen = buy("0", "dictionary");
		assertTrue(Host.visibleTexts(screen).containsAll(Arrays.asList("Pocket Dictionary", "2,500 R", "12,000 R", "Pay by card")));
		// the card is saved on the way, and the gateway is given it
		Activity gateway = Host.play(screen, "btnShetab;btnContinue;edtCardName=Salary;edtCardNumber=6037991234567890;btnSave");
		// The gateway's CardId extra is the saved row's id; the default of -1 makes a missing
		// extra fail the lookup.
		assertEquals("Salary", new CardDataSource(screen).getCardById(gateway.getIntent().getIntExtra("CardId", -1)).name);
		// the server lists ASR first; the card button pays through the card gateway it found
		assertTrue(server.calls.contains(PAY + "transfer-forward/SHETAB_SAMAN/3001"));
		assertTrue(Host.visibleTexts(gateway).contains("The bank did not confirm the payment of 25,000 rials."));
		// Without a bank confirmation, OK returns to the payment screen itself, which stays open
		// and never asks the server to finalize the purchase.
		assertEquals(screen, Host.play(screen, "OK"));
		assertFalse(screen.isFinishing());
		assertFalse(server.calls.toString().contains("finalize-purchase"));
	}

	@Test
	public void aConfirmedPaymentWithACardPickedFromThePopupReturnsThePurchase() throws Exception {
		// After the loop, id holds the id of the last card added, Savings, which is the card
		// picked from the popup below.
		int id = 0;
		for (String name : new String[] { "Salary", "Savings" }) {
			Card card = new Card();
			card.name = name;
			card.number = "6037991234567890";
			id = (int) new CardDataSource(RuntimeEnvironment.getApplication()).add(card);
		}
		PaymentEndpoints.bankConfirms = true;
		PaymentActivity screen = (PaymentActivity) buy("0", "dictionary");
		Activity gateway = Host.play(screen, "btnSelectCard;Savings;Pay by \"Savings\"");
		assertEquals(id, gateway.getIntent().getIntExtra("CardId", -1));
		// The gateway URL marks the card as saved because it came from storage and was not typed
		// in.
		assertTrue(shadowOf((WebView) gateway.findViewById(R.id.pay_webview)).getLastLoadedUrl().endsWith("&saved-card=true"));
		Host.play(screen, "OK");
		Intent result = result(screen);
		// A confirmed payment is expected to give result-code 3, the same code expected below for
		// an earlier purchase, together with the signed purchase data.
		assertEquals(3, result.getIntExtra("result-code", -1));
		assertEquals("0", result.getStringExtra("invoice-id"));
		assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("\"productId\":\"org.rivertools.dictionary\""));
		assertTrue(result.hasExtra("INAPP_DATA_SIGNATURE"));
		assertEquals("dictionary", server.catalogue.find("purchase", "invoice", "3002").get("item-id"));
	}

	@Test
	public void creditAndBillPaymentsGoToTheirGateways() throws Exception {
		Activity screen = buy("0", "dictionary");
		// Credit payment goes through the ASR gateway for invoice 3001, and OK dismisses the
		// outcome so the screen can be used again.
		Host.play(screen, "btnCando;OK");
		assertTrue(server.calls.contains(PAY + "transfer-forward/ASR/3001"));
		// Paying by bill first needs billing activated with phone, user and password; the second
		// btnPayBill then pays, and the server records it as invoice 3002.
		Host.play(screen, "btnPayBill;activate_billing_tel=02155501234;activate_billing_user=sara;activate_billing_pass=adsl;"
				+ "activate_billing_activate;btnPayBill");
		assertTrue(Host.toasts().contains("Paying by bill is activated"));
		assertTrue(server.calls.contains(PAY + "transfer-forward/BILLING/3002"));
	}

	@Test
	public void theMobileBankPaysThenTheUnpaidInvoiceEndsThePurchase() throws Exception {
		// A fake mobile-bank app is installed whose activity answers the payment action, so the
		// mobile-bank button has something to launch.
		ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo bank = new PackageInfo();
		bank.packageName = "com.lannedor.budget";
		device.installPackage(bank);
		ComponentName bankScreen = new ComponentName("com.lannedor.budget", "com.lannedor.budget.Pay");
		device.addActivityIfNotPresent(bankScreen);
		device.addIntentFilterForActivity(bankScreen, new IntentFilter("com.lannedor.mbank.payment"));
		Activity screen = buy("0", "dictionary");
		screen.findViewById(R.id.btnPayMBank).performClick();
		// The bank screen is started after a server call, so the loop polls up to 200 times,
		// settling 50 each time, until a started-for-result intent appears.
		for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivityForResult() == null; i++)
			Host.settle(50);
		ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(25000, pay.intent.getIntExtra("amount", 0));
		assertTrue(server.calls.contains(PAY + "transfer-forward/TEJARAT_MOBILE_BANK/3001"));
		// The bank app reports responseCode 1000 and a reference, but the invoice is still unpaid
		// on the server, so the screen shows the not-confirmed message and ends with result-code
		// 0.
		shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK,
				new Intent().putExtra("responseCode", "1000").putExtra("txnRef", "T77"));
		Activity invoice = Host.play(screen, "");
		assertTrue(Host.visibleTexts(invoice).contains("The bank did not confirm the payment of 25,000 rials."));
		Host.play(screen, "OK");
		assertEquals(0, result(screen).getIntExtra("result-code", -1));
	}

	@Test
	public void anEarlierPurchaseIsReturnedAtOnce() throws Exception {
		// racer is already bought, so the screen finishes at once with the earlier order 9001 and
		// never prepares a new purchase.
		Intent result = result(buy("0", "racer"));
		assertEquals(3, result.getIntExtra("result-code", -1));
		assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("\"orderId\":\"9001\""));
		assertFalse(server.calls.toString().contains("prepare-purchase2"));
	}

	@Test
	public void aServerErrorIsNotAPurchase() throws Exception {
		// With check-purchase failing with status 500, the screen ends with RESULT_ERROR_SERVER
		// instead of going on to a payment.
		server.route("CanDo/service/market/protected/in-app/check-purchase", request -> MarketServer.Reply.status(500));
		assertEquals(PaymentActivity.RESULT_ERROR_SERVER, result(buy("0", "dictionary")).getIntExtra("result-code", -1));
	}
}
