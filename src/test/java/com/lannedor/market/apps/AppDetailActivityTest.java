/*
 * Drives AppDetailActivity and GameDetailActivity against ServerTestBase's server and catalogue.
 * Each test opens a screen through Host.open and waits with Host.settleUntil, for up to ten
 * seconds, until the loaded details show. It then checks the screen's fields, its visible texts
 * and the calls the server recorded as method and path. The local signIn adds an account whose
 * UserID 501 matches the user of the purchase record in paidAppGoesToPayment, and Host.install
 * makes an app count as installed for the recommend, update and rating tests.
 */
package com.lannedor.market.apps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.setting.SettingActivity;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest extends ServerTestBase {

	/**
	 * The screen finds the app by the long item-id extra.
	 */
	static AppDetailActivity open(long id) throws Exception {
		return (AppDetailActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("item-id", id));
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * An app's details: texts, permissions, three reviews of four and its screenshots, which open the
	 * screenshot layer; install downloads the APK through the older download manager and hands it
	 * to the installer.
	 */
	@Test
	public void detailsAndInstall() throws Exception {
		AppDetailActivity details = open(1001);
		// Having both screenshots of app 1001 in the adapter is taken as the sign that the details
		// have loaded.
		assertTrue(Host.settleUntil(() -> details.screenShotAdapter.getCount() == 2, 10000));
		View screen = details.getWindow().getDecorView();
		assertEquals("Quick Notes", text(screen, R.id.app_name));
		assertEquals("River", text(screen, R.id.publisher_name));
		assertEquals("Write notes fast and find them again.", details.description.getText().toString());
		assertEquals("Search in notes.", details.whatsNew.getText().toString());
		String[] permissions = details.getResources().getStringArray(R.array.permissions);
		// Only permissions 11 and 14 of the string array are listed, each on its own line after
		// the marker and two spaces, with a trailing newline.
		assertEquals("٭  " + permissions[11] + "\n٭  " + permissions[14] + "\n", details.permissions.getText().toString());
		assertEquals(4, details.reviews.size());
		assertTrue(Host.visibleTexts(details).contains("Install"));

		// Clicking the second screenshot shows the layer, whose pager holds both screenshots.
		details.screenshots.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, details.screenShotLayer.getVisibility());
		assertEquals(2, ((android.support.v4.view.ViewPager) details.screenShotLayer.findViewById(R.id.pager)).getAdapter().getCount());

		details.install.performClick();
		details.install.performClick();
		Intent installer = null;
		// Polls for up to ten seconds, settling 100 ms per round. The inner loop keeps the last
		// intent sent out, and the polling ends once there is one.
		for (long end = System.currentTimeMillis() + 10000; installer == null && System.currentTimeMillis() < end; Host.settle(100))
			for (Intent sent : Host.sentOut())
				installer = sent;
		assertTrue(server.calls.contains("GET CanDo/service/download/apk"));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The installer receives the downloaded file through a VIEW intent whose data path ends in
		// the APK's name.
		assertEquals("APK_12.apk", new File(installer.getData().getPath()).getName());
	}

	/** A paid app goes to the payment screen (string extras) while unpaid; once the user has bought it, it downloads. */
	@Test
	public void paidAppGoesToPayment() throws Exception {
		signIn();
		AppDetailActivity details = open(1003);
		assertTrue(Host.settleUntil(() -> details.application != null, 10000));
		details.install.performClick();
		details.install.performClick();
		// While the app is unpaid, install starts PaymentActivity for a result, with the ids
		// passed as strings rather than numbers.
		Intent payment = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("1003", payment.getStringExtra("item-id"));
		assertEquals("0", payment.getStringExtra("app-id"));

		// Records a purchase by user 501, the UserID that signIn stores, under app-id "0" as sent
		// to payment. Once this record is on the server, the next clicks lead to the APK download
		// instead of to payment.
		Catalogue.Item purchase = new Catalogue.Item("purchase");
		purchase.put("user", "501");
		purchase.put("app-id", "0");
		purchase.put("item-id", "dictionary");
		purchase.put("invoice", "INV-7");
		server.catalogue.add(purchase);
		details.install.performClick();
		details.install.performClick();
		details.install.performClick();
		assertTrue(Host.settleUntil(() -> server.calls.contains("GET CanDo/service/download/apk"), 10000));
	}

	/** An installed app's user recommends it; the details then count the recommendation and list who gave it. */
	@Test
	public void recommendAndPresenters() throws Exception {
		signIn();
		Host.install("org.rivertools.notes", 12);
		AppDetailActivity details = open(1001);
		assertTrue(Host.settleUntil(() -> details.recommend.getVisibility() == View.VISIBLE, 10000));
		// Checking the box is what sends the like-application call.
		details.recommend.setChecked(true);
		assertTrue(Host.settleUntil(() -> server.calls.contains("POST CanDo/service/info/like-application"), 10000));

		// A new screen loads the details again, so the count and the presenter list come from the
		// server after the recommendation.
		AppDetailActivity again = open(1001);
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(again).contains("Recommended by 1 people"), 10000));
		assertEquals("Sara", again.presenters.get(0).getNickname());
	}

	/** Automatic updates turned on for an installed app stay off for another whose package name begins its name. */
	@Test
	public void automaticUpdateIsPerApp() throws Exception {
		// App 1002 is renamed so that app 1001's package name is a prefix of its own, and both
		// apps are installed.
		server.catalogue.find("app", "id", "1002").put("namespace", "org.rivertools.notes.pro");
		Host.install("org.rivertools.notes.pro", 5);
		Host.install("org.rivertools.notes", 12);
		AppDetailActivity pro = open(1002);
		assertTrue(Host.settleUntil(() -> pro.haveIt, 10000));
		pro.autoDownloadUpdate.setChecked(true);

		AppDetailActivity notes = open(1001);
		assertTrue(Host.settleUntil(() -> notes.haveIt, 10000));
		// The setting for the .pro package must not carry over to the shorter name through the
		// prefix.
		assertFalse(notes.autoDownloadUpdate.isChecked());
	}

	/** Signed out, "Rate and review" on an installed app leads to the sign-in, not to the rating panel. */
	@Test
	public void signedOutRateLeadsToSignIn() throws Exception {
		Host.install("org.rivertools.notes", 12);
		AppDetailActivity details = open(1001);
		assertTrue(Host.settleUntil(() -> details.findViewById(R.id.rate_bar).getVisibility() == View.VISIBLE, 10000));
		details.findViewById(R.id.rate_bar).performClick();
		// When signed out, the click starts SettingActivity instead of opening the rating panel.
		assertEquals(SettingActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Adds an account with a password, user data UserID 501, and a token of type "Cando", under
	 * the account type the app authenticates with.
	 */
	static void signIn() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");
		Bundle data = new Bundle();
		data.putString("UserID", "501");
		accounts.addAccountExplicitly(sara, "secret12", data);
		accounts.setAuthToken(sara, "Cando", "S501");
	}

	/** Opened with the namespace alone (no item id, no link), the screen shows that app. */
	@Test
	public void opensByNamespaceAlone() throws Exception {
		AppDetailActivity details = (AppDetailActivity) Host.open(new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra("namespace", "org.rivertools.notes"));
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(details).contains("Quick Notes"), 10000));
	}

	/** The game screen opens by a namespace link, and skips permissions beyond the ones it knows. */
	@Test
	public void gameByNamespaceLink() throws Exception {
		// Permission 99 is past the known ones; the screen must still load and show the game's
		// name and publisher.
		server.catalogue.find("app", "id", "2002").put("permissions", "0,99");
		// Opens through a VIEW link whose id is the namespace, not a numeric item id.
		GameDetailActivity game = (GameDetailActivity) Host.open(new Intent(Intent.ACTION_VIEW,
				Uri.parse("cando://details?id=org.blueowl.racer")).setClass(RuntimeEnvironment.getApplication(), GameDetailActivity.class));
		assertTrue(Host.settleUntil(() -> Host.visibleTexts(game).contains("Desert Racer"), 10000));
		assertTrue(Host.visibleTexts(game).contains("BlueOwl"));
	}
}
