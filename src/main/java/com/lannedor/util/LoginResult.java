/*
 * Callback through which User.login reports one of User's LOGIN_ result codes.
 */
package com.lannedor.util;

public interface LoginResult {
    public abstract void OnLoginResult(int ResultCode);
}
