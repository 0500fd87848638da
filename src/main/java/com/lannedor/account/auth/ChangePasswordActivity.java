/*
 * Stores a new password for an existing account of type "com.lannedor.account.authentication". The
 * account name comes from the "username" intent extra, shown in a text view. On the button press
 * the password is saved through AccountManager, and the activity finishes with a "booleanResult"
 * of true as both the authenticator result and the activity result.
 */
package com.lannedor.account.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.util.AppUtil;

public class ChangePasswordActivity extends AccountAuthenticatorActivity
{

	private AccountManager	mAccountManager;

	TextView				username;

	EditText				password;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		mAccountManager = AccountManager.get(this);
		username = (TextView) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.change_pass_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.i("ChangePasswordActivity", "change password()");
				String user = username.getText().toString();
				String pass = password.getText().toString();
				// The account is identified by the displayed name and the fixed type, so it has to
				// match the name used when the account was added.
				Account account = new Account(user, "com.lannedor.account.authentication");
				mAccountManager.setPassword(account, pass);
				final Intent intent = new Intent();
				intent.putExtra("booleanResult", true);
				// Hands the result bundle to the AccountManager request that opened this screen
				// once the activity finishes.
				setAccountAuthenticatorResult(intent.getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// The extra is read after the click listener is set; the listener reads the label text
		// only when clicked.
		String user = this.getIntent().getStringExtra("username");
		username.setText(user);
		username.setTypeface(AppUtil.regularFace());
		password.setTypeface(AppUtil.regularFace());
		Button btn = (Button) findViewById(R.id.change_pass_btn);
		btn.setTypeface(AppUtil.blackFace());
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setTypeface(AppUtil.regularFace());
	}
}
