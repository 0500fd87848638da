/*
 * Tests the profile screen with a real login: the account is stored in the Robolectric account
 * manager, and AsrUser.Instance.login() must return result code 0 before ProfileActivity opens.
 * Host.play runs a script of steps separated by semicolons against the screen. The results are
 * checked on the catalogue's user item, on the account's user data, on the toasts shown and on the
 * app details screen. Two of the tests set up the user with addSara.
 */
package com.lannedor.market.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lannedor.account.AsrUser;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.PackageModel;
import com.lannedor.stubs.Catalogue;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTestBase {

	@Test
	public void showsAndEditsTheProfileThenLogsOut() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");
		// The account is stored with a password, and login() below must answer 0 before the screen
		// opens.
		accounts.addAccountExplicitly(sara, "secret12", null);
		assertEquals(0, AsrUser.Instance.login().resultCode);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		assertTrue(Host.visibleTexts(screen).containsAll(Arrays.asList("sara@mail.example", "Sara", "Sara Ahmadi")));
		// Sets the full name to Sara Karimi, picks male and saves, then changes the nickname to
		// Sari and sends it.
		Host.play(screen, "edtFullName=Sara Karimi;rdoMale;btnSave;btnChangeNickname;edtNickname=Sari;btnSend");
		Catalogue.Item user = server.catalogue.find("user", "username", "sara@mail.example");
		// Male is stored as gender 0; the three fields are joined into one string so that a single
		// assert checks all of them.
		assertEquals("Sara Karimi/0/Sari", user.get("full-name") + "/" + user.get("gender") + "/" + user.get("nickname"));
		// The new nickname is also written into the account's user data.
		assertEquals("Sari", accounts.getUserData(sara, "Nickname"));
		assertEquals("[Your profile has been saved, Your nickname has been changed]", Host.toasts().toString());
		Host.play(screen, "btnLogout");
		// Logging out removes the account and finishes the screen.
		assertEquals(0, accounts.getAccounts().length);
		assertTrue(screen.isFinishing());
	}

	/** Once the user has logged out, the market no longer answers as her: an app she wished shows unwished. */
	@Test
	public void afterLoggingOutAWishedAppShowsUnwished() throws Exception {
		addSara();
		assertEquals(0, AsrUser.Instance.login().resultCode);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		// The wish is added while the user is logged in, before the logout.
		assertTrue(AppServiceProxy.newInstance().addWish(1001));
		Host.play(screen, "btnLogout");
		AppDetailsActivity details = (AppDetailsActivity) Host.open(Host.intentFor("cando://details?id=1001"));
		// The details screen is opened after logout, and the wish flag is read only once the
		// package data has loaded.
		assertTrue(Host.settleUntil(() -> details.dataProvider.pack.data != null, 10000));
		assertFalse(((PackageModel) details.dataProvider.pack.data).wish);
	}

	@Test
	public void aCreditCodeChargesTheCreditOnce() throws Exception {
		addSara();
		assertEquals(0, AsrUser.Instance.login().resultCode);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		assertTrue(Host.visibleTexts(screen).contains("120,000 Rial"));
		// The same code, GIFT30, is redeemed twice: the first time adds 30,000 (120,000 becomes
		// 150,000), the second time is refused, and the balance stays at 150,000.
		Host.play(screen, "btnRedeem;edtCreditCode=GIFT30;btnSubmit;btnRedeem;edtCreditCode=GIFT30;btnSubmit");
		assertTrue(Host.visibleTexts(screen).contains("150,000 Rial"));
		assertEquals("[Your account has been charged, This code is not valid]", Host.toasts().toString());
	}
}
