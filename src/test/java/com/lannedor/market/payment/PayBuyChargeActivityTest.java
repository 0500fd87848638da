/*
 * Robolectric test of buying a credit package through the Shetab direct path, with the test
 * server's bank set to confirm. Once the two packages have loaded, the first one is picked. The
 * test then checks that the payment screen offers no pay-by-credit button, completes the payment,
 * and expects the screen to finish with RESULT_OK and the server-side wallet of user 501 to hold
 * the new credit.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.PaymentEndpoints;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayBuyChargeActivityTest extends ServerTestBase {

	@Test
	public void buysACreditPackageThatTheBankConfirms() throws Exception {
		addSara();
		// This static flag makes the test server's bank confirm payments; without it the purchase
		// would end unpaid.
		PaymentEndpoints.bankConfirms = true;
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), PayBuyChargeActivity.class));
		ListView credits = screen.findViewById(R.id.lstCharges);
		// The packages arrive from the server asynchronously, so the click waits until the adapter
		// exists and holds both of them.
		assertTrue(Host.settleUntil(() -> credits.getAdapter() != null && credits.getAdapter().getCount() == 2, 10000));
		credits.performItemClick(credits.getAdapter().getView(0, null, credits), 0, 0);
		// An empty script performs no steps; it is used here to get the payment screen that the
		// item click brought up.
		Activity payment = Host.play(screen, "");
		assertTrue(Host.visibleTexts(payment).containsAll(Arrays.asList("50,000 rials of credit", "5,000 R")));
		// credit is not bought with credit
		assertFalse(Host.visibleTexts(payment).contains("Pay by cando"));
		Host.play(screen, "btnShetab;rdDirect;btnContinue;OK");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The wallet record on the server must show the credit after the purchase; that its value
		// changed is what proves the bank's confirmation was applied.
		assertEquals("170000", server.catalogue.find("wallet", "user", "501").get("credit"));
	}
}
