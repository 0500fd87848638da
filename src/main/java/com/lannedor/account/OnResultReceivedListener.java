package com.lannedor.account;

/**
 * onFail has an empty default, so a listener that does not override it ignores failures.
 */
public abstract class OnResultReceivedListener {
    public abstract void onResult(Object result);

    public void onFail()
    {

    }
}
