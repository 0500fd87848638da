/*
 * Callback base in which onResult must be implemented, while onFail does nothing by default.
 */
package com.lannedor.account;

public abstract class OnResultReceivedListener<T> {
    public abstract void onResult(T result);

    public void onFail()
    {

    }
}
