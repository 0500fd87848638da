/*
 * Service that AccountManager binds to reach this app's Authenticator; onCreate makes one
 * Authenticator, and every bind returns that same binder.
 */
package com.lannedor.account.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds Authenticator for AccountManager (action android.accounts.AccountAuthenticator).
 */
public class AuthenticatorService extends Service {

	Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
