/*
 * Callback told whether removing the account succeeded or failed.
 */
package com.lannedor.account;

public interface OnAccountRemoveListener {
    void onAccountRemoved();

    void onAccountRemovalFailed();
}
