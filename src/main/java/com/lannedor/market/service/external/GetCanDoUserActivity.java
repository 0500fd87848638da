/*
 * Immediately returns the existing account's name in the "username" extra, or an empty string when
 * there is no account, always with RESULT_OK.
 */
package com.lannedor.market.service.external;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannedor.market.user.User;

public class GetCanDoUserActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent();
		Account acc = User.getAccountIfExist();
		if (acc != null) {
			i.putExtra("username", acc.name);
		} else {
			i.putExtra("username", "");
		}
		setResult(RESULT_OK, i);
		finish();
	}

}
