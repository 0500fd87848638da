package com.actionbarsherlock.app;

import android.accounts.AccountAuthenticatorActivity;
import android.content.res.Configuration;

import com.actionbarsherlock.ActionBarSherlock;

/**
 * Stand-in for SherlockAuthenticationActivity, an ActionBarSherlock-style activity over
 * AccountAuthenticatorActivity that ActionBarSherlock 4.4.0 does not ship: only the members the
 * app calls, delegating to ActionBarSherlock the way its SherlockActivity does.
 */
public class SherlockAuthenticationActivity extends AccountAuthenticatorActivity {
	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		if (mSherlock == null) {
			mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return mSherlock;
	}

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSherlock().dispatchConfigurationChanged(newConfig);
	}
}
