/*
 * Robolectric tests of AsrUser's login through the AccountManager, against the test server that
 * ServerTestBase provides. The first test walks through the result codes: 1 before any account
 * exists, 0 for the right password, 2 for a wrong one, and 5 once the server has stopped. The
 * second test feeds LocalAsrUserLoginCallback a hand-built future to show that an unexpected
 * status-code gives 4.
 */
package com.lannedor.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsrUserTest extends ServerTestBase {

	AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
	Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");

	/**
	 * Stores the given password on the test account, then logs in through the singleton and
	 * returns only the result code.
	 */
	int login(String password) {
		accounts.setPassword(sara, password);
		return AsrUser.Instance.login().resultCode;
	}

	@Test
	public void logsInThroughTheAppsOwnAuthenticatorAndMapsItsAnswers() {
		// the app hosts the authenticator of the account type, so the account is handled locally
		assertTrue(AsrUser.Instance.baseAsrUser instanceof LocalAsrUser);
		// No account of the type has been added yet.
		assertEquals(1, AsrUser.Instance.login().resultCode);
		accounts.addAccountExplicitly(sara, "secret12", null);
		assertEquals(0, login("secret12"));
		// After a successful login, the token AsrUser reports is the one the AccountManager holds
		// under the ASR24 token type.
		assertEquals(accounts.peekAuthToken(sara, "ASR24"), AsrUser.Instance.getAuthToken());
		assertEquals(2, login("secret13"));
		// The server is stopped after the good login, so the same right password now gives 5.
		server.stop();
		assertEquals(5, login("secret12"));
	}

	@Test
	public void anUnknownStatusOfTheListenerFormIsAnUnknownError() {
		Bundle answer = new Bundle();
		answer.putParcelable(AccountManager.KEY_INTENT, new Intent().putExtra("status-code", 500));
		// A dynamic Proxy answers every method call with the prepared Bundle, so getResult returns
		// it without any AccountManager round trip.
		@SuppressWarnings("unchecked")
		AccountManagerFuture<Bundle> future = (AccountManagerFuture<Bundle>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AccountManagerFuture.class }, (proxy, method, args) -> answer);
		// A one-element array lets the lambda store the callback's result.
		LoginResult[] result = new LoginResult[1];
		new LocalAsrUserLoginCallback(r -> result[0] = r).run(future);
		assertEquals(4, result[0].resultCode);
	}
}
