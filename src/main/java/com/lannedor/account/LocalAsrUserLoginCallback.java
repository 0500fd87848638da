/*
 * Converts the result of an asynchronous AccountManager.getAuthToken call into a LoginResult for
 * the listener. It uses the same mapping as the blocking LocalAsrUser.login(): a token gives code
 * 0 with the token attached. When an intent comes back, its "status-code" extra picks code 3, 5, 2
 * or 4. Each of the three checked exceptions gives 4.
 */
package com.lannedor.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

class LocalAsrUserLoginCallback implements AccountManagerCallback<Bundle> {
    //region Constructor
    LocalAsrUserLoginCallback(OnLoginResultReceivedListener onResultListener) {
        this.onResultListener = onResultListener;
    }
    //endregion
    //region Fields
    final OnLoginResultReceivedListener onResultListener;
    //endregion

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // With a null listener the future is never read.
        if(onResultListener != null) {
            Bundle bnd;
            try {
                // AccountManager invokes this callback only after the request has finished, so
                // getResult returns without waiting.
                bnd = future.getResult();
                if (bnd.containsKey(AccountManager.KEY_INTENT)) {
                    Intent loginIntent = (Intent) bnd.get(AccountManager.KEY_INTENT);
                    switch (loginIntent.getIntExtra("status-code", Integer.MIN_VALUE)) {
                        case -1:
                            onResultListener.OnLoginResult(new LoginResult(3));
                            return;
                        case 1:
                            onResultListener.OnLoginResult(new LoginResult(5));
                            return;
                        case 401:
                            onResultListener.OnLoginResult(new LoginResult(2));
                            return;
                        case 404:
                            onResultListener.OnLoginResult(new LoginResult(4));
                            return;
                        // As in the blocking login, an unknown or missing status code is 4.
                        default:
                            onResultListener.OnLoginResult(new LoginResult(4));
                            return;
                    }
                }
                else if (bnd.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    // The token is the only success path; a bundle with neither an intent nor a
                    // token reports nothing to the listener.
                    onResultListener.OnLoginResult(new LoginResult(0, bnd.getString(AccountManager.KEY_AUTHTOKEN)));
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                onResultListener.OnLoginResult(new LoginResult(4));
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                onResultListener.OnLoginResult(new LoginResult(4));
            } catch (IOException e) {
                e.printStackTrace();
                onResultListener.OnLoginResult(new LoginResult(4));
            }
        }
    }
}
