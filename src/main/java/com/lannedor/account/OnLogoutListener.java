/*
 * Callback invoked once the user has been logged out of the account.
 */
package com.lannedor.account;

public interface OnLogoutListener {
    void onLoggedOut();
}
