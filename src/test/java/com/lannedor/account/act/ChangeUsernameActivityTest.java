package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lannedor.account.AsrUser;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeUsernameActivityTest {

	MarketServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void changesTheUserNameOfTheSignedInUser() throws Exception {
		server = new MarketServer().start();
		Host.pointAppAt(server.host());
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", null);
		assertEquals(0, AsrUser.Instance.login().resultCode);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity.class));
		Host.play(screen, "btnChange");
		assertEquals("[Enter username]", Host.toasts().toString());
		Host.play(screen, "edtUsernameNew=sara.new@mail.example;btnChange");
		assertEquals("secret12", server.catalogue.find("user", "username", "sara.new@mail.example").get("password"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(Host.visibleTexts(screen).contains("Username changed email sent"));
	}
}
