/*
 * Implements IAsrUser's account operations on the Android AccountManager, using the context held
 * by AsrUser.Instance. Every method looks the account up again through getAccountIfExist instead
 * of keeping it. When no account exists, a method returns an empty string, calls the listener's
 * onFail, or does nothing. Stored user data (UserID, SystemUserID, Nickname) and the cached
 * "ASR24" token are read directly from AccountManager. Server calls go through
 * AccountServiceProxy, either directly or through AsyncTask subclasses that report to an
 * OnResultReceivedListener. Both login forms invalidate the cached token first, so AccountManager
 * has to ask the authenticator for a fresh one.
 */
package com.lannedor.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.account.act.AddAccountActivity;
import com.lannedor.account.act.ChangeUsernameActivity;
import com.lannedor.account.auth.AccountServiceProxy;

import java.util.Locale;

class LocalAsrUser implements IAsrUser {
    //region Constructor
    public LocalAsrUser()
    {
    }
    //endregion
    //region Private Fields
    Context context;
    //endregion

    @Override
    public boolean hasAccount() {
        return getAccountIfExist() != null;
    }

    /**
     * Only the first account of type "com.lannedor.account.authentication" is used, and further
     * accounts of that type are ignored. Null means no account, and every other method treats that
     * as not signed in.
     */
    @Override
    public Account getAccountIfExist() {
        AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());

        Account[] accounts = accountManager.getAccountsByType("com.lannedor.account.authentication");
        if(accounts != null && accounts.length > 0)
            return accounts[0];
        else
            return null;
    }

    @Override
    public void addAccount(Activity activity, int requestCode, Locale forceLocale) {
        // The add-account screen opens only when no account exists; otherwise the call does
        // nothing and no result arrives for requestCode.
        if(getAccountIfExist() == null) {
            Intent intent = screenIntent(activity, AddAccountActivity.class, AddAccountActivity.ACTION_ADD_ACCOUNT);
            // forceLocale may be null; Locale is Serializable, so it travels as a Serializable
            // extra under "Locale".
            intent.putExtra("Locale", forceLocale);
            activity.startActivityForResult(intent,requestCode);
        }
    }

    @Override
    public void addAccount(Activity activity, int requestCode, Intent intent, Locale forceLocale) {
        if(getAccountIfExist() == null) {
            Intent newIntent = screenIntent(activity, AddAccountActivity.class, AddAccountActivity.ACTION_ADD_ACCOUNT);
            newIntent.putExtra("Locale", forceLocale);
            // Caller extras are merged after "Locale", so a caller extra with the same key
            // replaces forceLocale.
            newIntent.putExtras(intent);
            activity.startActivityForResult(newIntent, requestCode);
        }
    }

    @Override
    public void changeUsername(Activity activity, int requestCode, Locale forceLocale) {
        // Only a signed-in user can change the username; without an account nothing is started.
        if (getAccountIfExist() != null) {
            Intent intent = screenIntent(activity, ChangeUsernameActivity.class, ChangeUsernameActivity.ACTION_CHANGE_USERNAME);
            intent.putExtra("Locale", forceLocale);
            // A requestCode of zero or less means no result is wanted; for example -1 uses
            // startActivity, while 7 uses startActivityForResult with 7.
            if(requestCode <= 0)
                activity.startActivity(intent);
            else
                activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The intent of an account screen: the class of this package's screen here; RemoteAsrUser opens
     * the hosting package's screen by its action.
     */
    protected Intent screenIntent(Activity activity, Class<? extends Activity> screen, String action) {
        return new Intent(activity, screen);
    }

    @Override
    public void removeAccount(final OnAccountRemoveListener listener) {
        // The account is captured before removal so its name can still go into the broadcast once
        // it is gone.
        final Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            // Removal is asynchronous; with a null handler AccountManager runs the callback on the
            // main thread.
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    // Without a listener the result is never read, so no USER_REMOVED broadcast is
                    // sent either.
                    if(listener != null) {
                        boolean result;
                        // Any exception while reading the result counts as a failed removal.
                        try {
                            result = future.getResult();
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = false;
                        }
                        if (result) {
                            // The broadcast tells other components which account was removed,
                            // giving its name under "Username".
                            Intent intent = new Intent("com.lannedor.account.USER_REMOVED");
                            intent.putExtra("Username", account.name);
                            AsrUser.Instance.getContext().sendBroadcast(intent);
                            listener.onAccountRemoved();
                        } else
                            listener.onAccountRemovalFailed();
                    }
                }
            }, null);
        }
    }

    @Override
    public String getAuthToken() {
        // This only peeks at the token cached under "ASR24" and never contacts the authenticator.
        // It returns null when no token is cached, and an empty string when there is no account.
        Log.i("AsrAccount", "getting cached authToken...");
        Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            return accountManager.peekAuthToken(account, "ASR24");
        }
        else
            return "";
    }

    @Override
    public void getAuthToken(OnResultReceivedListener listener) {
        // A null listener makes the call do nothing; onResult can receive null when no token is
        // cached.
        if(listener != null) {
            Log.i("AsrAccount", "getting cached authToken");
            Account account = getAccountIfExist();
            if (account != null) {
                AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                listener.onResult(accountManager.peekAuthToken(account, "ASR24"));
            } else
                listener.onFail();
        }
    }

    @Override
    public void login(final OnLoginResultReceivedListener listener) {
        Log.i("AsrAccount", "login");
        final Account account = getAccountIfExist();
        // Code 1 is reported when no account exists, without touching AccountManager.
        if(account == null) {
            if(listener != null)
                listener.OnLoginResult(new LoginResult(1));
        }
        else {
            // Invalidating the cached token first makes getAuthToken ask the authenticator instead
            // of handing back the old cached token.
            logOut(new OnLogoutListener() {
                @Override
                public void onLoggedOut() {
                    Log.i("AsrAccount", "calling get authToken service");
                    AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                    // LocalAsrUserLoginCallback turns the returned bundle into a LoginResult for
                    // the listener.
                    accountManager.getAuthToken(account, "ASR24", true, new LocalAsrUserLoginCallback(listener), null);
                }
            });
        }
    }

    @Override
    public LoginResult login() {
        Log.i("AsrAccount", "login");
        Account account = getAccountIfExist();
        if(account == null)
            return new LoginResult(1);
        // As in login(listener), the cached token is invalidated before a new one is requested.
        logOut();
        AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
        Log.i("AsrAccount", "calling get authToken service");
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "ASR24", true, null, null);

        Bundle bnd;
        try {
            // getResult blocks until the authenticator answers, so this login must run off the
            // main thread.
            bnd = future.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the future maps to 4, the same code as an unknown status.
            return new LoginResult(4);
        }
        // A returned intent means no token was produced, and its "status-code" extra picks the
        // result; for example 401 gives LoginResult(2), and a missing extra reads as
        // Integer.MIN_VALUE and falls to the default 4.
        if (bnd.containsKey(AccountManager.KEY_INTENT)) {
            Intent loginIntent = (Intent) bnd.get(AccountManager.KEY_INTENT);
            switch (loginIntent.getIntExtra("status-code", Integer.MIN_VALUE)) {
                case -1:
                    return new LoginResult(3);
                case 1:
                    return new LoginResult(5);
                case 401:
                    return new LoginResult(2);
                case 404:
                    return new LoginResult(4);
                default:
                    return new LoginResult(4);
            }
        }
        else {
            // Only a bundle that carries a token counts as success, code 0, and the token is
            // attached.
            if (bnd.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                return new LoginResult(0, bnd.getString(AccountManager.KEY_AUTHTOKEN));
            }
            else
                return new LoginResult(4);
        }
    }

    @Override
    public void logOut() {
        Log.i("AsrAccount", "logOut");
        // The synchronous getAuthToken supplies the token, so with no account the empty string is
        // what gets invalidated.
        String authToken = getAuthToken();
        AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
        Log.i("AsrAccount", "invalidating cached authToken");
        // Invalidation only clears the token from AccountManager's cache; the account and its
        // password stay, so a later login can fetch a new token.
        accountManager.invalidateAuthToken("com.lannedor.account.authentication", authToken);
    }

    @Override
    public void logOut(final OnLogoutListener listener) {
        Log.i("AsrAccount", "logOut");
        // onLoggedOut runs only through onResult, that is only when an account exists; the
        // inherited onFail does nothing.
        getAuthToken(new OnResultReceivedListener() {
            @Override
            public void onResult(Object result) {
                String authToken = (String) result;
                AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                Log.i("AsrAccount", "invalidating cached authToken");
                accountManager.invalidateAuthToken("com.lannedor.account.authentication", authToken);
                if(listener != null)
                    listener.onLoggedOut();
            }
        });
    }

    @Override
    public String getUserId() {
        Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            // getUserData gives null when the key was never stored; only a missing account gives
            // the empty string.
            return accountManager.getUserData(account, "UserID");
        }
        else
            return "";
    }

    @Override
    public void getUserId(OnResultReceivedListener listener) {
        if(listener != null) {
            Account account = getAccountIfExist();
            if (account != null) {
                AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                listener.onResult(accountManager.getUserData(account, "UserID"));
            } else
                listener.onFail();
        }
    }

    @Override
    public String getSystemUserId() {
        Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            return accountManager.getUserData(account, "SystemUserID");
        }
        else
            return "";
    }

    @Override
    public void getSystemUserId(OnResultReceivedListener listener) {
        if(listener != null) {
            Account account = getAccountIfExist();
            if (account != null) {
                AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                listener.onResult(accountManager.getUserData(account, "SystemUserID"));
            } else
                listener.onFail();
        }
    }

    @Override
    public String getUsername() {
        Account account = getAccountIfExist();
        if(account != null)
            return account.name;
        else
            return "";
    }

    @Override
    public String getNickname() {
        Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            String result = accountManager.getUserData(account, "Nickname");
            // Unlike the other synchronous getters, a missing Nickname entry becomes an empty
            // string here.
            return result != null ? result : "";
        }
        else
            return "";
    }

    @Override
    public void getNickname(OnResultReceivedListener listener) {
        if(listener != null) {
            Account account = getAccountIfExist();
            if (account != null) {
                AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
                // The asynchronous form passes the raw value, which may be null.
                listener.onResult(accountManager.getUserData(account, "Nickname"));
            } else
                listener.onFail();
        }
    }

    @Override
    public void setNickname(String newNickname, OnResultReceivedListener listener) {
        Account account = getAccountIfExist();
        // Without an account the listener fails at once and no task is started.
        if(account == null) {
            if(listener != null)
                listener.onFail();
        }
        else {
            SetNicknameTask task = new SetNicknameTask(account, listener);
            // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool executor
            // lets this request run alongside other tasks.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newNickname);
            } else {
                task.execute(newNickname);
            }
        }
    }

    @Override
    public void refreshUserData() {
        Account account = getAccountIfExist();
        if(account != null) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            String password = accountManager.getPassword(account);
            // AccountServiceProxy.login is called on the calling thread, so refreshUserData blocks
            // its caller until that call returns.
            Bundle result = AccountServiceProxy.newInstance().login(getUsername(), password);

            // Stored data changes only on Code 0. Note that the reply keys "SystemUserId" and
            // "UserId" differ in case from the stored keys "SystemUserID" and "UserID".
            if (result.getInt("Code") == 0) {
                String systemUserId = result.getString("SystemUserId");
                String userId = result.getString("UserId");
                String nickname = result.getString("Nickname");

                accountManager.setUserData(account, "SystemUserID", systemUserId);
                accountManager.setUserData(account, "UserID", userId);
                accountManager.setUserData(account, "Nickname", nickname);
            }
        }
    }

    @Override
    public void getUserProfileInfo(OnResultReceivedListener listener) {
        // With no account onFail runs at once; otherwise the task reports later on the main
        // thread.
        if(getAccountIfExist() != null) {
            GetUserProfileInfoTask task = new GetUserProfileInfoTask(listener);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
        else
        if(listener != null)
            listener.onFail();
    }

    @Override
    public void setUserProfileInfo(UserProfileInfo newProfileInfo, OnResultReceivedListener listener) {
        if(getAccountIfExist() != null) {
            // The task sends newProfileInfo and, on success, hands the same object back to the
            // listener.
            SetUserProfileInfoTask task = new SetUserProfileInfoTask(newProfileInfo, listener);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
        else
        if(listener != null)
            listener.onFail();
    }
}
