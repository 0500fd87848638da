/*
 * Checks the authenticator's token answers for one account against the stub server, and checks
 * that adding an account hands back the wizard's intent. A token request answers either with a
 * token and the account name, or with an intent carrying a status code.
 */
package com.lannedor.account.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.lannedor.account.act.AddAccountActivity;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest extends ServerTestBase {

	Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
	AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
	Account sara = new Account("sara@mail.example", "com.lannedor.account.authentication");

	/**
	 * Stores the given password, asks for a token and returns the intent's status code, or 0 when
	 * the answer has no intent, as when a token is given.
	 */
	int statusOfAnswer(String password) {
		accounts.setPassword(sara, password);
		Bundle answer = authenticator.getAuthToken(null, sara, "ASR24", null);
		Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
		return intent == null ? 0 : intent.getIntExtra("status-code", 0);
	}

	@Test
	public void answersATokenForTheStoredPasswordAndTheStatusOtherwise() {
		accounts.addAccountExplicitly(sara, "secret12", null);
		Bundle answer = authenticator.getAuthToken(null, sara, "ASR24", null);
		// With the right password the answer holds a token of 36 characters and the account's
		// name.
		assertEquals(36, answer.getString(AccountManager.KEY_AUTHTOKEN).length());
		assertEquals(sara.name, answer.getString(AccountManager.KEY_ACCOUNT_NAME));
		// A wrong password gives the server's 401 as the status.
		assertEquals(401, statusOfAnswer("secret13"));
		server.stop();
		// With the server stopped, even the right password fails, with status 1 instead of an HTTP
		// code.
		assertEquals(1, statusOfAnswer("secret12"));
		Intent intent = authenticator.addAccount(null, sara.type, "ASR24", null, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AddAccountActivity.class.getName(), intent.getComponent().getClassName());
	}
}
