package com.lannedor.account;

import java.io.Serializable;

/**
 * Outcome of a login: resultCode 0 ok, 1 no account, 2 wrong password, 3 server error, 4 unknown
 * error, 5 network error. authToken is set only with 0.
 */
public class LoginResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public int resultCode;
    public String authToken;

    public LoginResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public LoginResult(int resultCode, String authToken) {
        this.resultCode = resultCode;
        this.authToken = authToken;
    }
}
