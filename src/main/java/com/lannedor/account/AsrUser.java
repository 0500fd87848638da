/*
 * Singleton facade for the user's account: init records the context and a device identifier, then
 * picks one IAsrUser delegate, and every interface method is forwarded to that delegate unchanged.
 * The delegate is LocalAsrUser when this app's package hosts the authenticator of type
 * com.lannedor.account.authentication, and RemoteAsrUser otherwise. init must run before any
 * account call, because until then the delegate field is null.
 */
package com.lannedor.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.account.util.AccountPrefs;

import java.util.Locale;

public class AsrUser implements IAsrUser {
    public static final String LOG_TAG = "AsrAccount";

    public static final String ACTION_USER_ADDED = "com.lannedor.account.USER_ADDED";
    public static final String ACTION_USER_REMOVED = "com.lannedor.account.USER_REMOVED";
    public static final String ACTION_USER_SIGNUP = "com.lannedor.account.USER_SIGNUP";

    public static final String EXTRA_LOGIN_RESULT = "LoginResult";
    public static final String EXTRA_USERNAME = "Username";

    /**
     * Shared instance; initBaseAsrUser reads the context through it rather than through this, so
     * the two agree only when init is called on Instance.
     */
    public static AsrUser Instance = new AsrUser();

    Context context;
    String uuid;

    /**
     * Chosen once in initBaseAsrUser and never reassigned here; any forwarding call made before
     * init dereferences null and throws NullPointerException.
     */
    IAsrUser baseAsrUser;

    /**
     * The order matters: context must be assigned before initBaseAsrUser runs, since the
     * authenticator lookup and the package-name comparison both use it.
     */
    public void init(Context context) {
        this.context = context;
        // Computed once per init; getUUID returns this cached value and does not query the device
        // again.
        this.uuid = initUUID(context);
        initBaseAsrUser();
        AccountPrefs.Instance.init(context);
    }

    public Context getContext() {
        return context;
    }

    public String getUUID() {
        return uuid;
    }

    // Local when this package hosts the account authenticator, remote otherwise
    void initBaseAsrUser() {
        // Lists every authenticator type registered with the system account manager, not only this
        // app's, so the loop below searches across all installed apps.
        AuthenticatorDescription[] authenticators = AccountManager.get(Instance.getContext()).getAuthenticatorTypes();
        AuthenticatorDescription authDesc = null;

        // Only the first authenticator with type com.lannedor.account.authentication is used.
        if (authenticators != null)
            for (AuthenticatorDescription a : authenticators)
                if ("com.lannedor.account.authentication".equals(a.type)) {
                    authDesc = a;
                    break;
                }

        // Package names are compared ignoring case. A match means this app itself hosts that
        // authenticator; with none registered it is remote.
        if (authDesc != null && context.getPackageName().equalsIgnoreCase(authDesc.packageName)){
            Log.i(LOG_TAG, context.getPackageName() + ": Local Asr User");
            baseAsrUser = new LocalAsrUser();
        }
        else {
                Log.i(LOG_TAG, context.getPackageName() +  ": Remote Asr User");
                baseAsrUser = new RemoteAsrUser();
        }
    }

    /**
     * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID. Any exception,
     * such as a SecurityException when the phone-state permission is missing, yields "" rather
     * than propagating.
     */
    String initUUID(Context context)
    {
        String deviceId;
        try {
            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // If getSystemService returned null, this call throws, and the catch below turns that
            // into an empty identifier.
            deviceId = mTelephony.getDeviceId();
            // TextUtils.isEmpty is true for both null and "", so either result from getDeviceId
            // triggers the ANDROID_ID fallback.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        catch (Exception e)
        {
            // The fallback is not tried on this path: a failure anywhere in the try block,
            // including in the ANDROID_ID lookup, leaves the id empty.
            deviceId = "";
            e.printStackTrace();
        }

        return deviceId;
    }

    @Override
    public boolean hasAccount() {
        // Like each override below, this adds no logic of its own, so the result, blocking
        // behaviour and listener callbacks depend entirely on the delegate chosen at init.
        return baseAsrUser.hasAccount();
    }

    @Override
    public Account getAccountIfExist() {
        return baseAsrUser.getAccountIfExist();
    }

    @Override
    public void addAccount(Activity activity, int requestCode, Locale locale) {
        baseAsrUser.addAccount(activity, requestCode, locale);
    }

    @Override
    public void addAccount(Activity activity, int requestCode, Intent addAccountIntent, Locale locale) {
        baseAsrUser.addAccount(activity, requestCode, addAccountIntent, locale);
    }

    @Override
    public void removeAccount(OnAccountRemoveListener listener) {
        baseAsrUser.removeAccount(listener);
    }

    @Override
    public void changeUsername(Activity activity, int requestCode, Locale locale) {
        baseAsrUser.changeUsername(activity, requestCode, locale);
    }

    @Override
    public String getAuthToken() {
        return baseAsrUser.getAuthToken();
    }

    @Override
    public void getAuthToken(final OnResultReceivedListener listener) {
        baseAsrUser.getAuthToken(listener);
    }

    @Override
    public void login(final OnLoginResultReceivedListener listener) {
        baseAsrUser.login(listener);
    }

    @Override
    public LoginResult login() {
        return baseAsrUser.login();
    }

    @Override
    public void logOut() {
        baseAsrUser.logOut();
    }

    @Override
    public void logOut(OnLogoutListener listener) {
        baseAsrUser.logOut(listener);
    }

    @Override
    public String getUserId() {
        return baseAsrUser.getUserId();
    }

    @Override
    public void getUserId(final OnResultReceivedListener listener) {
        baseAsrUser.getUserId(listener);
    }

    @Override
    public String getSystemUserId() {
        return baseAsrUser.getSystemUserId();
    }

    @Override
    public void getSystemUserId(final OnResultReceivedListener listener) {
        baseAsrUser.getSystemUserId(listener);
    }

    @Override
    public String getUsername() {
        return baseAsrUser.getUsername();
    }

    @Override
    public String getNickname() {
        return baseAsrUser.getNickname();
    }

    @Override
    public void getNickname(final OnResultReceivedListener listener) {
        baseAsrUser.getNickname(listener);
    }

    @Override
    public void setNickname(String nickname, final OnResultReceivedListener listener) {
        baseAsrUser.setNickname(nickname, listener);
    }

    @Override
    public void refreshUserData() {
        baseAsrUser.refreshUserData();
    }

    @Override
    public void getUserProfileInfo(final OnResultReceivedListener listener) {
        baseAsrUser.getUserProfileInfo(listener);
    }

    @Override
    public void setUserProfileInfo(UserProfileInfo userProfileInfo, final OnResultReceivedListener listener) {
        baseAsrUser.setUserProfileInfo(userProfileInfo, listener);
    }

}
