/*
 * Checks that PurchaseServiceFilterActivity and GetAccessTokenActivity answer an outside app only
 * when the encrypted signature in its intent matches the certificate the package manager holds for
 * that app. Before each test addSara runs and a caller package with one signature is installed in
 * Robolectric's package manager. The call helpers build the entry intent with the caller's ids and
 * the certificate encrypted by TEA under a key. They set the caller as the calling activity, start
 * the screen, and wait until it finishes or starts another screen. The tests then read the result
 * intent or the next started activity.
 */
package com.lannedor.market.service.external;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.user.User;
import com.lannedor.market.util.TEA;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry points other apps call check the caller's signing certificate before they answer. */
@RunWith(RobolectricTestRunner.class)
public class CallerSignatureTest extends ServerTestBase {

	static final String CALLER = "org.blueowl.racer";
	/**
	 * The installed signature; the tests build a wrong one from it and take a slice of it as the
	 * token's key.
	 */
	static final String CERTIFICATE = "30820122300d06092a864886f70d01010105000382010f003082010a02820101";

	@Before
	public void installTheCaller() throws Exception {
		addSara();
		PackageInfo caller = new PackageInfo();
		caller.packageName = CALLER;
		caller.signatures = new Signature[] { new Signature(CERTIFICATE) };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
	}

	/**
	 * Uses the caller's package plus "-fuel" as the encryption key, the key every accepted call
	 * here uses; the three-argument form lets a test pass another.
	 */
	static Activity call(Class<? extends Activity> entry, String certificate) {
		return call(entry, CALLER + "-fuel", certificate);
	}

	static Activity call(Class<? extends Activity> entry, String key, String certificate) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtra("app-id", CALLER)
				.putExtra("item-id", "fuel").putExtra("app-signature", TEA.doEncrypt(key, certificate));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, intent);
		// Set before setup, so the caller is already known when the screen's onCreate runs.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(CALLER, CALLER + ".Main"));
		Activity screen = controller.setup().get();
		// Settles the main looper in 50 ms steps for up to 10 s, until the screen finishes or
		// launches another activity, either of which shows its decision. The screen is returned in
		// whatever state the wait ended.
		for (long end = System.currentTimeMillis() + 10000; !screen.isFinishing()
				&& shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end;)
			Host.settle(50);
		return screen;
	}

	@Test
	public void aCallerWithAnotherCertificateOrKeyIsRefused() {
		// The first two calls keep the certificate but replace its first 16 characters with 16
		// others; the third sends the right certificate under the key ending "-gold".
		for (Activity screen : new Activity[] { call(PurchaseServiceFilterActivity.class, "3082010a02820101" + CERTIFICATE.substring(16)),
				call(GetAccessTokenActivity.class, "3082010a02820101" + CERTIFICATE.substring(16)),
				call(GetAccessTokenActivity.class, CALLER + "-gold", CERTIFICATE) }) {
			assertTrue(screen.isFinishing());
			// Each refusal finishes with status-code 4, no access token, and no next screen.
			assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("status-code", -1));
			assertNull(shadowOf(screen).getResultIntent().getStringExtra("access-token"));
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		// (the app's own start-up calls, such as its update check, go on meanwhile)
		assertTrue(server.calls.toString(), server.calls.stream().noneMatch(call -> call.contains("/asr/") || call.contains("in-app")));
	}

	@Test
	public void theCallerItselfGetsItsAnswers() {
		Intent answer = shadowOf(call(GetAccessTokenActivity.class, CERTIFICATE)).getResultIntent();
		assertEquals(0, answer.getIntExtra("status-code", -1));
		// The token comes back encrypted under characters 16 to 31 of the certificate; decrypting
		// it with that key must give the stored auth token.
		assertEquals(User.getAuthToken(), TEA.doDecrypt(CERTIFICATE.substring(16, 32), answer.getStringExtra("access-token")));
		assertEquals("501", answer.getStringExtra("user-id"));
		// An accepted purchase call forwards to PaymentActivity with the caller's app id and item
		// id.
		Intent pay = shadowOf(call(PurchaseServiceFilterActivity.class, CERTIFICATE)).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(CALLER + "/fuel", pay.getStringExtra("app-id") + "/" + pay.getStringExtra("item-id"));
	}
}
