/*
 * Parses ad click answers with AdAction.fromString and runs each one against a plain activity
 * holding a single AdView, then reads back the activity the action started. The answer's first
 * field picks the action kind, and later fields, split by #$, carry its data: 100 views a URI, 101
 * dials, 102 writes an SMS, 103 shows a full-screen web view over the window, 104 writes an
 * e-mail, and 105 opens a URI or its alternative. Each test checks the started intent, or that
 * none was started.
 */
package com.lannedor.admob;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.lannedor.admob.webkit.AdWebView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each action kind of the click answer "id#$data..." and the intent or view it gives. */
@RunWith(RobolectricTestRunner.class)
public class AdActionTest {
	Activity activity;
	AdView adView;

	@Before
	public void openScreen() {
		// A bare activity rather than an app screen, so its content holds only the AdView set up
		// below.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(activity);
		adView = new AdView(activity);
		screen.addView(adView);
		activity.setContentView(screen);
	}

	/**
	 * Runs one answer and pops the next started activity intent, which is null when the action
	 * started none.
	 */
	Intent run(String answer) {
		AdAction.fromString(answer).executeAction(activity, adView);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void viewOpensTheUri() {
		Intent intent = run("100#$http://rivertools.example/notes");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://rivertools.example/notes", intent.getDataString());
	}

	@Test
	public void callDialsTheEncodedNumber() {
		Intent intent = run("101#$+98 21 5550");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The whole number is percent-encoded, so the plus and the spaces become %2B and %20 in
		// the tel URI.
		assertEquals("tel:%2B98%2021%205550", intent.getDataString());
	}

	@Test
	public void smsOpensTheMessagingAppWithNumberAndBody() {
		Intent intent = run("102#$5551234#$Send me the offer");
		// The SMS goes by MIME type with address and sms_body extras, not by a URI.
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
		assertEquals("5551234", intent.getStringExtra("address"));
		assertEquals("Send me the offer", intent.getStringExtra("sms_body"));
	}

	@Test
	public void browseFullScreenCoversTheScreenUntilBack() {
		// Full-screen browsing starts no activity; instead it adds a view tagged TAG_AD_FULLSCREEN
		// to the window's decor.
		assertNull(run("103#$http://blueowl.example/racer"));
		View full = activity.getWindow().getDecorView().findViewWithTag(AdAction.TAG_AD_FULLSCREEN);
		assertTrue(full instanceof AdWebView2);
		// Back removes the full-screen view and reports that it handled the press; a second back,
		// with nothing left to close, returns false.
		assertTrue(AdView.onBackPressed(activity));
		assertNull(activity.getWindow().getDecorView().findViewWithTag(AdAction.TAG_AD_FULLSCREEN));
		assertFalse(AdView.onBackPressed(activity));
	}

	@Test
	public void emailWritesToTheAddressWithSubjectAndBody() {
		Intent intent = run("104#$hello@blueowl.example#$Racer#$Tell me more");
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		// The address is encoded as well, the at sign becoming %40.
		assertEquals("mailto:hello%40blueowl.example", intent.getDataString());
		assertEquals("Racer", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Tell me more", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void altUriOpensTheUriWhereAnAppTakesItElseTheAlternative() {
		String answer = "105#$market://details?id=org.blueowl.racer#$cando://details?id=2002";
		// While nothing on the device resolves the market URI, the alternative is opened.
		assertEquals("cando://details?id=2002", run(answer).getDataString());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.example";
		store.activityInfo.name = "store.example.Details";
		// Registering an activity for the market view intent makes it resolvable, so the first URI
		// is now chosen.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.blueowl.racer")), store);
		assertEquals("market://details?id=org.blueowl.racer", run(answer).getDataString());
	}

	/** An answer that lacks a field the action reads starts nothing and does not crash the app. */
	@Test
	public void anActionWithoutItsFieldsStartsNothing() {
		// A view answer with no URI field, and an alternative-URI answer with only one of its two
		// URIs, each start nothing.
		assertNull(run("100"));
		assertNull(run("105#$market://details?id=org.blueowl.racer"));
	}
}
