/*
 * Package-private contract for the account operations that AsrUser exposes publicly and forwards
 * to its local or remote delegate. Several operations come in pairs: a form that returns its value
 * directly and a form that hands the result to a listener.
 */
package com.lannedor.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

interface IAsrUser {

        boolean hasAccount();

        Account getAccountIfExist();

        /**
         * Declares the parameter as language, whereas the second overload and AsrUser name it
         * locale. The names differ only, and implementations receive the same Locale.
         */
        void addAccount(Activity activity, int requestCode, Locale language);

        void addAccount(Activity activity, int requestCode, Intent addAccountIntent, Locale locale);

        void removeAccount(OnAccountRemoveListener listener);

        void changeUsername(Activity activity, int requestCode, Locale locale);

        String getAuthToken();

        void getAuthToken(final OnResultReceivedListener listener);

        void login(OnLoginResultReceivedListener listener);

        /**
         * Synchronous counterpart of login(listener): it returns the LoginResult instead of
         * passing it to a callback.
         */
        LoginResult login();

        void logOut();

        void logOut(OnLogoutListener listener);

        String getUserId();

        void getUserId(OnResultReceivedListener listener);

        String getSystemUserId();

        void getSystemUserId(OnResultReceivedListener listener);

        String getUsername();

        String getNickname();

        void getNickname(OnResultReceivedListener listener);

        void setNickname(String nickname, OnResultReceivedListener listener);

        void refreshUserData();

        void getUserProfileInfo(OnResultReceivedListener listener);

        void setUserProfileInfo(UserProfileInfo userProfileInfo, OnResultReceivedListener listener);

}
