/*
 * Empty base for account authenticator screens; it adds nothing to AccountAuthenticatorActivity.
 */
package com.lannedor.market.activity.base;

import android.accounts.AccountAuthenticatorActivity;

public class BaseAccountActivity extends AccountAuthenticatorActivity {

}
