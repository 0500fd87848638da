/*
 * Registers the authenticator the app's package declares and asks it for tokens. Unlike Android,
 * getAuthToken here runs that request on a thread of its own and ignores notifyAuthFailure, so an
 * answer that carries an intent posts no notification.
 */
package com.lannedor.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's AccountManager on Robolectric (set in robolectric.properties): Robolectric's own,
 * plus what Android does with the authenticators an installed package declares (a service with the
 * action android.accounts.AccountAuthenticator and its account-authenticator XML): they are
 * registered, and getAuthToken with no cached token binds that service and asks it, caching the
 * token it answers.
 */
@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

	static final String ACTION = "android.accounts.AccountAuthenticator";
	static final String THREAD = "authenticator";

	private IBinder authenticator;
	private String accountType;

	@Implementation
	@Override
	protected AuthenticatorDescription[] getAuthenticatorTypes() {
		declared();
		return super.getAuthenticatorTypes();
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
		if (!account.type.equals(declared()) || peekAuthToken(account, authTokenType) != null)
			return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
		final Handler to = handler != null ? handler : new Handler(Looper.getMainLooper());
		class Answer extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
			Answer() {
				super(() -> ask(account, authTokenType, options));
			}

			@Override
			protected void done() {
				if (callback != null)
					to.post(() -> callback.run(this));
			}

			@Override
			public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
				// Android's getResult() with no timeout waits without limit. This one gives up
				// after one minute and throws OperationCanceledException.
				return getResult(1, TimeUnit.MINUTES);
			}

			@Override
			public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
				try {
					return get(timeout, unit);
				} catch (ExecutionException e) {
					throw new AuthenticatorException(e.getCause());
				} catch (Exception e) {
					throw new OperationCanceledException(e);
				}
			}
		}
		Answer answer = new Answer();
		new Thread(answer, THREAD).start();
		return answer;
	}

	/** The account type the app's authenticator declares (registered on first use), or null. */
	private synchronized String declared() {
		if (authenticator != null)
			return accountType;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null)
			return null;
		try {
			int xml = app.getPackageManager().getServiceInfo(new android.content.ComponentName(app, info.serviceInfo.name),
					android.content.pm.PackageManager.GET_META_DATA).metaData.getInt(ACTION);
			XmlResourceParser parser = app.getResources().getXml(xml);
			while (parser.getName() == null || !parser.getName().equals("account-authenticator"))
				parser.next();
			String ns = "http://schemas.android.com/apk/res/android";
			accountType = parser.getAttributeValue(ns, "accountType");
			addAuthenticator(new AuthenticatorDescription(accountType, app.getPackageName(),
					parser.getAttributeResourceValue(ns, "label", 0), parser.getAttributeResourceValue(ns, "icon", 0),
					parser.getAttributeResourceValue(ns, "smallIcon", 0), 0));
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			authenticator = Robolectric.buildService(type, intent).create().get().onBind(intent);
			// the system holds this permission when it calls an authenticator
			shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		} catch (Exception e) {
			throw new IllegalStateException("authenticator of " + info.serviceInfo.name, e);
		}
		return accountType;
	}

	private Bundle ask(Account account, String authTokenType, Bundle options) throws Exception {
		Bundle[] result = new Bundle[1];
		CountDownLatch answered = new CountDownLatch(1);
		// Android adds the caller's package name to these options before the authenticator sees
		// them. Here the options pass through as given.
		IAccountAuthenticator.Stub.asInterface(authenticator).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				result[0] = value;
				answered.countDown();
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
				// Android turns each error code into a matching exception. Here every error leaves
				// no result, so ask throws AuthenticatorException.
				answered.countDown();
			}
		}, account, authTokenType, options != null ? options : new Bundle());
		answered.await(1, TimeUnit.MINUTES);
		if (result[0] == null)
			throw new AuthenticatorException("no answer from the authenticator");
		if (result[0].getString(AccountManager.KEY_AUTHTOKEN) != null)
			setAuthToken(account, authTokenType, result[0].getString(AccountManager.KEY_AUTHTOKEN));
		return result[0];
	}
}
