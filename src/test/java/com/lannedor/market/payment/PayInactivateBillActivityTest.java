/*
 * Robolectric test that turns off paying by bill. It first gives the server-side wallet of user
 * 501 a bill phone number and passes the screen a PayByBillInfoModel carrying the same number and
 * an ADSL username. It then checks that the username is shown, presses inactivate, and expects a
 * single toast, a RESULT_OK result and the phone number removed from the wallet.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.content.Intent;

import com.lannedor.market.model.PayByBillInfoModel;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayInactivateBillActivityTest extends ServerTestBase {

	@Test
	public void inactivatesPayingByBill() throws Exception {
		addSara();
		Catalogue.Item wallet = server.catalogue.find("wallet", "user", "501");
		// The wallet's billTel matches bill.tel, so the server sees paying by bill as active for
		// the number the screen sends.
		wallet.put("billTel", "02155501234");
		PayByBillInfoModel bill = new PayByBillInfoModel();
		bill.tel = "02155501234";
		bill.username = "sara-adsl";
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), PayInactivateBillActivity.class)
				.putExtra("PayByBillInfo", bill));
		assertTrue(Host.visibleTexts(screen).contains("sara-adsl"));
		Host.play(screen, "activate_billing_inactivate");
		// Comparing the whole toast list checks that exactly one toast was shown.
		assertEquals("[Paying by bill is inactivated.]", Host.toasts().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The server dropping the key, not just the screen's result, is what shows the
		// inactivation was sent.
		assertNull(wallet.get("billTel"));
	}
}
