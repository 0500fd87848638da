/*
 * Drives the app details screen against the test market server: it opens the screen from a details
 * URI or from an intent with extras, then checks what the screen shows, how it parses its URIs,
 * and what its buy, gallery, publisher, wish, review and report actions send or start. Tests that
 * need a user call signIn first, which puts an account with an auth token and a user id into the
 * Robolectric account manager. install registers a package so that the screen finds a version of
 * the app on the device. Each test can change how the server answers with server.route, and reads
 * results back from server.calls, from server.catalogue or from the next started intent;
 * ReviewsActivityTest reuses signIn and install.
 */
package com.lannedor.market.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.view.ImagePager;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest extends ServerTestBase {

	/** Signs a user in the way the account screens leave it: an account with a token and a user id. */
	static void signIn() {
		// The account manager comes from the Robolectric application, so the account exists only
		// within this test's environment.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("tester", "com.lannedor.account.authentication");
		// The account is added through the shadow with no password, so the token and user data
		// below are all that mark the user.
		shadowOf(accounts).addAccount(account);
		// The token is stored under the token type ASR24 and the user id under the key UserID; the
		// signed-in tests below depend on these two entries.
		accounts.setAuthToken(account, "ASR24", "session-tester");
		accounts.setUserData(account, "UserID", "u-tester");
	}

	/**
	 * Registers a package with this package name and version code in Robolectric's package
	 * manager, so the app appears installed at that version; the review tests call it before they
	 * open the review dialog.
	 */
	static void install(String namespace, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = namespace;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Resolves the market URI through Host.intentFor and opens the result; the cast throws
	 * ClassCastException if the URI leads to another screen.
	 */
	static AppDetailsActivity open(String uri) throws Exception {
		return (AppDetailsActivity) Host.open(Host.intentFor(uri));
	}

	@Test
	public void showsTheAppFromTheCatalogue() throws Exception {
		AppDetailsActivity details = open("cando://details?id=1001");
		// The texts are read once, when the screen opens; the checks after the icon wait still use
		// this same list.
		List<String> texts = Host.visibleTexts(details);
		// The expected name goes through StringUtil.reshape because the screen shows the reshaped
		// form of the name, not the raw string. The list of texts is the assertion message, so a
		// failure prints everything that was visible.
		assertTrue(texts.toString(), texts.contains(com.lannedor.market.util.StringUtil.reshape("یادداشت سریع")));
		assertTrue(texts.contains("River Tools"));
		assertTrue(texts.contains("Free"));
		assertTrue(texts.contains("4.5"));
		// the icon, from the server or from the image cache an earlier screen filled
		assertTrue(Host.settleUntil(() -> ((android.widget.ImageView) details.findViewById(R.id.imgIcon)).getDrawable() != null, 5000));
		assertTrue(texts.contains("Write notes fast and find them again."));
		assertTrue(texts.contains("Search in notes."));
		// permissions "11,14" are indices into the permissions array
		assertTrue(texts.contains("Modify or delete storage contents\nPrevent the phone from sleeping"));
		// the first three comments, newest first, and a link to the rest
		assertTrue(texts.contains("Best notes app in the market."));
		// This review falls outside the three that are shown, so its absence is what checks the
		// limit.
		assertFalse(texts.contains("Good, but the old version was quicker."));
	}

	@Test
	public void theCallerGoesToTheServerAsTheReferrer() throws Exception {
		// A CopyOnWriteArrayList lets the route callback add callers while the test thread reads
		// the list.
		List<String> callers = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Every infoOf request gets a 404, so no details load; only the caller header matters in
		// this test.
		server.route("CanDo/service/market/infoOf", request -> {
			// (the app's own update check at its start asks for the market's package)
			if (request.param("item-id") != null)
				callers.add(request.header("caller"));
			return MarketServer.Reply.status(404);
		});
		Host.open(new Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity.class)
				.putExtra("appid", 1001L).putExtra("caller", "caller_notif"));
		// Exactly one recorded call, carrying caller_notif: the appid long extra is enough to ask
		// for item 1001, and the caller extra travels as the caller header.
		assertEquals(List.of("caller_notif"), callers);
	}

	@Test
	public void anIdTheCatalogueLacksShowsNotFound() throws Exception {
		// 9999 has no entry in the catalogue, so the not-found layout must become visible.
		AppDetailsActivity activity = open("cando://details?id=9999");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_notfound).getVisibility());
	}

	@Test
	public void parsesTheDetailsUris() {
		// An appId parameter holds a package name: namespace takes its value and appId stays
		// Long.MIN_VALUE, because no numeric id was given.
		AppDetailsActivity activity = parse("cando://details?appId=org.rivertools.notes");
		assertEquals(Long.MIN_VALUE, activity.appId);
		assertEquals("org.rivertools.notes", activity.namespace);
		// The leave-review host selects the review action, and id is read as the numeric appId.
		activity = parse("cando://leave-review?id=1001");
		assertEquals(1001, activity.appId);
		assertEquals(AppDetailsActivity.INTENT_ACTION_REVIEW, activity.intentAction);
		assertEquals(AppDetailsActivity.INTENT_ACTION_DETAILS, parse("cando://details?id=7").intentAction);
		// A query with neither id nor appId makes parseIntentUri return false.
		assertFalse(parse("cando://details?app=7").parseIntentUri());
	}

	/**
	 * Builds the activity without creating it, so only parseIntentUri runs on the VIEW intent and
	 * the screen never loads or calls the server.
	 */
	static AppDetailsActivity parse(String uri) {
		AppDetailsActivity activity = org.robolectric.Robolectric.buildActivity(AppDetailsActivity.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri))).get();
		activity.parseIntentUri();
		return activity;
	}

	@Test
	public void theBuyButtonStartsTheDownloadOrThePayment() throws Exception {
		// Item 1002 is free: the click starts a download, seen here as downloadInfo being set, and
		// no sign-in comes before it.
		AppDetailsActivity free = open("cando://details?id=1002");
		free.findViewById(R.id.btnBuy).performClick();
		assertNotNull(free.downloadInfo);

		// The user signs in before the paid item because the purchase check goes to a protected
		// path.
		signIn();
		// the billing stand-in answers "not purchased" for this test
		server.route("CanDo/service/market/protected/in-app/check-purchase", request -> MarketServer.Reply.xml(
				"<inappPurchaseResponse><responseCode>1</responseCode></inappPurchaseResponse>"));
		AppDetailsActivity paid = open("cando://details?id=1003");
		paid.findViewById(R.id.btnBuy).performClick();
		// The settle gives the purchase check time to answer before the started intent is read.
		Host.settle(1000);
		Intent payment = Host.nextStarted(paid);
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		// The payment intent's item-id is the string "dictionary", not the numeric id 1003.
		assertEquals("dictionary", payment.getStringExtra("item-id"));
	}

	@Test
	public void aScreenshotOpensFullScreen() throws Exception {
		AppDetailsActivity details = open("cando://details?id=1001");
		((ViewGroup) details.gallery.getChildAt(0)).getChildAt(1).performClick();
		Intent intent = Host.nextStarted(details);
		Activity screenshots = Host.open(intent);
		ImagePager pager = (ImagePager) screenshots.findViewById(R.id.screenshots_pager);
		// The full-screen pager holds both screenshots and opens at index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The images are fetched through the resources/image endpoint.
		assertTrue(server.calls.contains("GET CanDo/service/resources/image"));
	}

	@Test
	public void thePublisherPageListsThePublishersApps() throws Exception {
		// The publisher of item 2001 has three apps in the catalogue, and the third has id 2003.
		AppDetailsActivity details = open("cando://details?id=2001");
		details.findViewById(R.id.txtPublisher).performClick();
		// The publisher screen is opened from the intent that the publisher link started.
		PublisherActivity publisher = (PublisherActivity) Host.open(Host.nextStarted(details));
		assertTrue(Host.visibleTexts(publisher).contains("Puzzle and racing games for the whole family."));
		android.widget.ListAdapter apps = publisher.appgrid.getAdapter();
		assertEquals(3, apps.getCount());
		assertEquals(2003, apps.getItemId(2));
	}

	@Test
	public void theAppIsWishedAndUnwished() throws Exception {
		signIn();
		AppDetailsActivity details = open("cando://details?id=1001");
		// The favourite menu item toggles: the first click wishes the app, the second unwishes it.
		shadowOf(details).clickMenuItem(R.id.action_fav);
		Host.settle(1000);
		// The flag is read from the loaded package model, and the server's wish list is then
		// checked separately through a fresh AppServiceProxy.
		assertTrue(((PackageModel) details.dataProvider.pack.data).wish);
		List wishes = AppServiceProxy.newInstance().getWishList();
		assertEquals(1001, ((PackageModel) wishes.get(0)).id);

		shadowOf(details).clickMenuItem(R.id.action_fav);
		Host.settle(1000);
		assertFalse(((PackageModel) details.dataProvider.pack.data).wish);
		assertTrue(AppServiceProxy.newInstance().getWishList().isEmpty());
	}

	@Test
	public void theReviewSentFillsTheReviewDialogNextTime() throws Exception {
		signIn();
		// The user is signed in and the app installed as version 12 before the review dialog
		// opens.
		install("org.rivertools.notes", 12);
		AppDetailsActivity details = open("cando://details?id=1001");
		details.findViewById(R.id.txt_do_comment).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.RatingBar) dialog.findViewById(R.id.ratebar)).setRating(4);
		((android.widget.EditText) dialog.findViewById(R.id.edtComment)).setText("Does what it says.");
		dialog.findViewById(R.id.btnOK).performClick();
		Host.settle(1000);
		// Opening the dialog a second time must prefill it with the text and rating that were just
		// sent.
		details.findViewById(R.id.txt_do_comment).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Does what it says.", ((android.widget.EditText) dialog.findViewById(R.id.edtComment)).getText().toString());
		// A delta of 0 means the rating must come back as exactly 4.
		assertEquals(4, ((android.widget.RatingBar) dialog.findViewById(R.id.ratebar)).getRating(), 0);
	}

	@Test
	public void anAppIsReported() throws Exception {
		signIn();
		AppDetailsActivity details = open("cando://details?id=1001");
		// AppMainInfoView keeps its report link hidden; its click still goes to the dialog
		details.findViewById(R.id.txtReportApp).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Picks the obscene-image reason; only the typed text is checked on the server.
		dialog.findViewById(R.id.rdObsceneImage).performClick();
		((android.widget.EditText) dialog.findViewById(R.id.edtComment)).setText("not a notes app");
		dialog.findViewById(R.id.btnOK).performClick();
		Host.settle(1000);
		// The first report item in the catalogue holds the text that was typed.
		assertEquals("not a notes app", server.catalogue.all("report").get(0).get("text"));
	}
}
