package com.lannedor.account.act;

import android.os.Bundle;
import android.view.View;

import com.lannedor.account.model.EmailModel;

/**
 * Sign-up screen, opened by the sign-in screen with the user name and password typed there
 * (extras "username" and "password"). EXTRA_STATUS is the user name's EmailModel status: an
 * e-mail of this device that the server does not know yet (STATUS_NON_EXIST) is signed up without
 * verification. The sign-up starts at once; the sign-up button runs it again with the fields.
 */
public class AlternateSignupActivity extends AddAccountActivity {

	public static final String EXTRA_STATUS = "Status";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		edtUsername.setText(getIntent().getStringExtra("username"));
		edtPassword.setText(getIntent().getStringExtra("password"));
		btnSignup.setOnClickListener(onSignupConfirmed);

		if (savedInstanceState == null)
			signup();
	}

	View.OnClickListener onSignupConfirmed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkFieldsValidity(true))
				signup();
		}
	};

	void signup() {
		boolean verified = getIntent().getIntExtra(EXTRA_STATUS, EmailModel.STATUS_NONE) == EmailModel.STATUS_NON_EXIST;
		new SignupTask(this, getCorrectedUsernamePassword(edtUsername.getText().toString().trim()), edtPassword.getText().toString(), verified).execute();
	}
}
