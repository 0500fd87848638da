/*
 * Answers AccountManager for this app's account type. Adding an account or updating credentials
 * returns an intent for the app's own screens. A token request logs in again with the password
 * AccountManager stores. getAuthToken turns both token sources into one code, where 0 means
 * success. It then returns either the account name, type and token, or an intent to
 * ChangePasswordActivity that carries the failure code and the authenticator response, so that
 * screen can answer AccountManager. Removal hangs on the static allowToRemove flag.
 */
package com.lannedor.account.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the account type "com.lannedor.account.authentication", bound through
 * AuthenticatorService. A token is got by logging in again with the stored password: "ASR24" from
 * the account server, every other type from the market's get-token. A failed login answers an
 * intent whose int "status-code" tells why (-1 server, 1 network, 401 wrong password, 404 no
 * such user, or the server's code).
 */
public class Authenticator extends AbstractAccountAuthenticator {

	/**
	 * Raised only while the app itself removes the account; otherwise removal is refused.
	 */
	public static boolean allowToRemove = false;

	/**
	 * Used to build the screen intents and to reach AccountManager.
	 */
	final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Returns an intent to AddAccountActivity instead of a result; the response travels inside it
	 * so the activity can finish the request.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, com.lannedor.account.act.AddAccountActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		AccountManager accountManager = AccountManager.get(mContext);
		String password = accountManager.getPassword(account);
		int code;
		String token;
		// ASR24 uses the account server, where Code 0 is success; other types use the market
		// service, whose status 200 is mapped to 0 so both meet the same check below. Example:
		// status-code 404 stays 404 and is handed to the password screen.
		if ("ASR24".equals(authTokenType)) {
			Bundle rsp = AccountServiceProxy.newInstance().login(account.name, password);
			code = rsp.getInt("Code", -1);
			token = rsp.getString("Token");
		} else {
			// The cached token from peekAuthToken is sent along, together with the stored
			// password.
			Bundle rsp = com.lannedor.communication.AccountServiceProxy.instance().isTokenValid(account.name, password, authTokenType, accountManager.peekAuthToken(account, authTokenType));
			code = rsp.getInt("status-code", -1) == 200 ? 0 : rsp.getInt("status-code", -1);
			token = rsp.getString(AccountManager.KEY_AUTHTOKEN);
		}

		Bundle result = new Bundle();
		if (code == 0) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, token);
		} else {
			// Every nonzero code, including 1 for a network failure, opens the password screen
			// with that code rather than returning an error bundle.
			Intent intent = new Intent(mContext, ChangePasswordActivity.class);
			intent.putExtra("username", account.name);
			intent.putExtra("status-code", code);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, intent);
		}
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		Intent intent = new Intent(mContext, ChangePasswordActivity.class);
		intent.putExtra("username", account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * AccountManager asks this before removing the account; removal goes ahead only while
	 * allowToRemove is true.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, allowToRemove);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The label shown is the type name itself, such as "ASR24".
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	/**
	 * No feature is supported, so every feature query answers false.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
