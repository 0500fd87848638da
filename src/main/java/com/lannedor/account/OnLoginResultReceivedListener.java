/*
 * Callback that receives the LoginResult once a login attempt finishes.
 */
package com.lannedor.account;

public interface OnLoginResultReceivedListener {
    void OnLoginResult(LoginResult loginResult);
}
