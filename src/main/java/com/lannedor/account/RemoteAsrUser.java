package com.lannedor.account;

import android.app.Activity;
import android.content.Intent;

/**
 * IAsrUser for an account authenticator hosted by another package. Accounts, tokens and user data
 * go through AccountManager as in LocalAsrUser; the sign-in and change-username screens are those
 * of the hosting package, opened by their actions.
 */
class RemoteAsrUser extends LocalAsrUser {

    @Override
    protected Intent screenIntent(Activity activity, Class<? extends Activity> screen, String action) {
        return new Intent(action);
    }
}
