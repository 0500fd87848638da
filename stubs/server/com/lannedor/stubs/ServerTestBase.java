package com.lannedor.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper, not part of the app: a market-server stand-in for each test, with the app pointed at
 * it before the test runs and the server stopped after it.
 */
public abstract class ServerTestBase {
	protected MarketServer server;

	@Before
	public void startServer() throws Exception {
		server = new MarketServer().start();
		Host.pointAppAt(server.host());
	}

	/** Puts the catalogue's user Sara (id 501) on the device as its market account, as her sign-in leaves it. */
	protected static void addSara() {
		Bundle user = new Bundle();
		user.putString("UserID", "501");
		AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("sara@mail.example", "com.lannedor.account.authentication"), "secret12", user);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
