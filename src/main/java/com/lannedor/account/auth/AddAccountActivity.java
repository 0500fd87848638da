/*
 * Runs a three-page wizard inside one FrameLayout that adds a single account of type
 * "com.lannedor.account.authentication". The pages are a choice page, a sign-in page and a sign-up
 * page, and swapPage slides one out and the next in. The sign-in and sign-up buttons start
 * background tasks that call AccountServiceProxy and post a status message to the UI thread. On
 * success the task hands its results to addAccount, which registers the account, turns on
 * automatic sync and finishes with the account name and type as the result. If an account of that
 * type already exists, the choice page offers only a return button.
 */
package com.lannedor.account.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.account.sync.PackageModelProvider;
import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.download.NotificationCenter;
import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;

/**
 * Extends AccountAuthenticatorActivity so that the bundle passed to setAccountAuthenticatorResult
 * in addAccount goes back to the AccountManager request that opened this screen when the activity
 * finishes.
 */
public class AddAccountActivity extends AccountAuthenticatorActivity
{
	private static final String	TAG						= AddAccountActivity.class.getName();

	public final static String	PARAM_USERNAME			= "username";

	public final static String	PARAM_PASSWORD			= "password";

	public final static String	PARAM_AUTHTOKEN_TYPE	= "authtokenType";

	public final static String	PARAM_CONFIRM_CREDENTIALS	= "confirmCredentials";

	/**
	 * Set in onCreate and used only by addAccount to store the new account.
	 */
	private AccountManager		mAccountManager;

	TextView					title;

	FrameLayout					wizard;

	RelativeLayout				page1;

	RelativeLayout				page2;

	RelativeLayout				page3;

	String						username;

	String						password;

	String						token;

	boolean						success;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);
		mAccountManager = AccountManager.get(this);
		wizard = (FrameLayout) findViewById(R.id.wizard);
		page1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.add_account_1, null);
		page2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.add_account_1_1, null);
		page3 = (RelativeLayout) getLayoutInflater().inflate(R.layout.add_account_1_2, null);
		// Pages 2 and 3 start hidden and are only made visible by swapPage.
		page2.setVisibility(View.INVISIBLE);
		page3.setVisibility(View.INVISIBLE);
		// A FrameLayout draws later children on top, so page1 is added last to be the visible top
		// page at start.
		wizard.addView(page3);
		wizard.addView(page2);
		wizard.addView(page1);
		// Must run after the three pages are inflated and added, because it looks up their child
		// views.
		prepareViews();
	}


	private void prepareViews()
	{
		// The title belongs to the activity layout rather than to any page; swapPage changes its
		// text after each slide.
		title = (TextView) findViewById(R.id.title);
		title.setTypeface(AppUtil.regularFace());
		TextView tv = (TextView) page1.findViewById(R.id.message);
		tv.setTypeface(AppUtil.regularFace());
		Button btn = (Button) page1.findViewById(R.id.exist_btn);
		btn.setTypeface(AppUtil.regularFace());
		page1.findViewById(R.id.exist_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				useExist();
			}
		});
		btn = (Button) page1.findViewById(R.id.new_btn);
		btn.setTypeface(AppUtil.regularFace());
		page1.findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				createNew();
			}
		});
		btn = (Button) page1.findViewById(R.id.return_btn);
		btn.setTypeface(AppUtil.regularFace());
		page1.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		tv = (TextView) page2.findViewById(R.id.username_label);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page2.findViewById(R.id.username);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page2.findViewById(R.id.password_label);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page2.findViewById(R.id.password);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page2.findViewById(R.id.back_btn);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page2.findViewById(R.id.result_message);
		tv.setTypeface(AppUtil.blackFace());
		// Pages 2 and 3 share one back listener, which tells them apart by the clicked view's
		// parent.
		page2.findViewById(R.id.back_btn).setOnClickListener(backListener);
		tv = (TextView) page2.findViewById(R.id.signin_btn);
		tv.setTypeface(AppUtil.regularFace());
		page2.findViewById(R.id.signin_btn).setOnClickListener(siginListener);
		tv = (TextView) page3.findViewById(R.id.nickname);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.email);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.domain);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.password);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.password2);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.back_btn);
		tv.setTypeface(AppUtil.regularFace());
		tv = (TextView) page3.findViewById(R.id.result_message);
		tv.setTypeface(AppUtil.blackFace());
		page3.findViewById(R.id.back_btn).setOnClickListener(backListener);
		tv = (TextView) page3.findViewById(R.id.create_btn);
		tv.setTypeface(AppUtil.regularFace());
		page3.findViewById(R.id.create_btn).setOnClickListener(createListener);
		// Only one account of this type is allowed
		AccountManager accManager = AccountManager.get(this);
		// If one or more accounts of this type already exist, both choice buttons are hidden and
		// the message changes, so the user can only leave.
		Account accounts[] = accManager.getAccountsByType("com.lannedor.account.authentication");
		if (accounts != null && accounts.length > 0)
		{
			page1.findViewById(R.id.new_btn).setVisibility(View.INVISIBLE);
			page1.findViewById(R.id.exist_btn).setVisibility(View.INVISIBLE);
			page1.findViewById(R.id.return_btn).setVisibility(View.VISIBLE);
			TextView tv1 = (TextView) page1.findViewById(R.id.message);
			tv1.setText(getString(R.string.you_alreday_have_an_account));
		}
	}


	private View.OnClickListener	backListener	= new View.OnClickListener()
													{

														@Override
														public void onClick(View v)
														{
															// This relies on the back button being a direct
															// child of its page. Any other parent falls into the
															// page3 branch. Either way the user returns to page1
															// titled add_asr_account.
															if (v.getParent() == page2)
																swapPage(page2, page1, R.string.add_asr_account);
															else
																swapPage(page3, page1, R.string.add_asr_account);
														}
													};

	private View.OnClickListener	createListener	= new View.OnClickListener()
													{

														@Override
														public void onClick(View v)
														{
															String password = ((EditText) page3.findViewById(R.id.password)).getText().toString();
															String password2 = ((EditText) page3.findViewById(R.id.password2)).getText().toString();
															// Uses an exact string comparison, so two empty
															// fields count as matching. On a mismatch the error
															// is shown and no task is started.
															if (!password.equals(password2))
															{
																page3.findViewById(R.id.result_message).setVisibility(View.VISIBLE);
																((TextView) page3.findViewById(R.id.result_message)).setText(getString(R.string.msg_passwords_dont_match));
																return;
															}
															// The spinner stays visible until
															// UserSignUpTask.onPostExecute hides it.
															page3.findViewById(R.id.wait_progress).setVisibility(View.VISIBLE);
															page3.findViewById(R.id.result_message).setVisibility(View.INVISIBLE);
															new UserSignUpTask().execute();
														}
													};

	private View.OnClickListener	siginListener	= new View.OnClickListener()
													{

														@Override
														public void onClick(View v)
														{
															page2.findViewById(R.id.wait_progress).setVisibility(View.VISIBLE);
															page2.findViewById(R.id.result_message).setVisibility(View.INVISIBLE);
															new UserLoginTask().execute();
														}
													};


	private void useExist()
	{
		swapPage(page1, page2, R.string.use_existing);
	}


	private void createNew()
	{
		swapPage(page1, page3, R.string.create_new);
	}


	/**
	 * Both animations last 1000 ms. The incoming page is made visible before its slide-in starts.
	 * The outgoing page stays visible during its slide-out and is hidden, and the title replaced
	 * with msg, only when that animation ends.
	 */
	private void swapPage(final View outPage, final View inPage, final int msg)
	{
		Animation ai = AnimationUtils.loadAnimation(this, R.anim.left_in);
		ai.setDuration(1000);
		Animation ao = AnimationUtils.loadAnimation(this, R.anim.right_out);
		ao.setDuration(1000);
		outPage.startAnimation(ao);
		// Attaching the listener right after startAnimation still works, because the animation
		// only advances on later frames.
		ao.setAnimationListener(new AnimationListenerAdapter()
		{

			@Override
			public void onAnimationEnd(Animation animation)
			{
				outPage.setVisibility(View.INVISIBLE);
				title.setText(msg);
			}
		});
		inPage.setVisibility(View.VISIBLE);
		inPage.startAnimation(ai);
	}


	/**
	 * Called after a successful login or sign-up; adds the account with its credentials and user data,
	 * then finishes with the result.
	 */
	private void addAccount(String authToken, String accountName, String password, String nickname, String userid)
	{
		// The account is named by the caller's accountName and always gets the fixed type that
		// prepareViews checks.
		Account account = new Account(accountName, "com.lannedor.account.authentication");
		AccountUserData adata = new AccountUserData();
		adata.setNickname(nickname);
		adata.setUserId(userid);
		// The password becomes the account password, and the nickname and user id go in as user
		// data.
		this.mAccountManager.addAccountExplicitly(account, password, adata.toBundle());
		// Makes the new account sync automatically with the PackageModelProvider authority.
		ContentResolver.setSyncAutomatically(account, PackageModelProvider.PROVIDER_NAME, true);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lannedor.account.authentication");
		// This bundle holds the account name and type. It is also set as the activity result with
		// RESULT_OK before finish.
		this.setAccountAuthenticatorResult(intent.getExtras());
		this.setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Logs in with the entered credentials and adds the account on success.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, String[]>
	{

		@Override
		protected String[] doInBackground(Void... params)
		{
			// Stays null if any step throws, so onPostExecute then adds no account.
			String req[] = null;
			try
			{
				// Delays each attempt by 1.5 s before the request is sent.
				SystemClock.sleep(1500);
				String username = ((EditText) page2.findViewById(R.id.username)).getText().toString();
				String password = ((EditText) page2.findViewById(R.id.password)).getText().toString();
				Bundle rsp = AccountServiceProxy.instance().login(username, password);
				// Status 404 asks the user to sign up first, 401 reports wrong credentials and -1
				// reports a server error, all in red. Status 200 shows a success text in black and
				// broadcasts the LOGIN intent through NotificationCenter. Any other code shows the
				// message view in red with its earlier text.
				final int result = rsp.getInt("status-code");
				AddAccountActivity.this.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						TextView message = (TextView) page2.findViewById(R.id.result_message);
						message.setVisibility(View.VISIBLE);
						message.setTextColor(Color.RED);
						if (result == 404)
						{
							message.setText(R.string.msg_signUp_first);
						}
						else if (result == 401)
						{
							message.setText(R.string.msg_incorrect_user_pass);
						}
						else if (result == -1)
						{
							message.setText(R.string.msg_server_error);
						}
						else if (result == 200)
						{
							message.setTextColor(Color.BLACK);
							message.setText(R.string.msg_loggedIn);
							NotificationCenter.notify("market.intent.action.LOGIN", new Intent("market.intent.action.LOGIN"));
						}
					}
				});
				// Both fields are read whatever the status. For example, a 401 reply without
				// "UserID" yields a null entry, and onPostExecute then skips addAccount.
				String res[] = { rsp.getString("UserID"), rsp.getString("Nickname") };
				return res;
			}
			catch (Exception e)
			{
				Log.e(TAG, "UserLoginTask.doInBackground: failed to authenticate");
				Log.i(TAG, e.toString());
			}
			return req;
		}


		@Override
		protected void onPostExecute(final String[] req)
		{
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this at once.
			AddAccountActivity.this.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					page2.findViewById(R.id.wait_progress).setVisibility(View.INVISIBLE);
				}
			});
			// An account is added only when both the user id and the nickname came back non-null.
			if (req != null && req.length == 2 && req[0] != null && req[1] != null)
			{
				// The account name and password come from the sign-in fields. The returned user id
				// is passed both as the token argument and as the user id, and the returned
				// nickname is passed as the nickname.
				addAccount(req[0], ((EditText) page2.findViewById(R.id.username)).getText().toString(), ((EditText) page2.findViewById(R.id.password)).getText().toString(), req[1], req[0]);
			}
		}

		@Override
		protected void onCancelled()
		{}
	}

	/**
	 * Signs up a new user with the entered data and adds the account on success.
	 */
	public class UserSignUpTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... params)
		{
			String req = null;
			try
			{
				SystemClock.sleep(1500);
				String nickname = ((EditText) page3.findViewById(R.id.nickname)).getText().toString();
				String email = ((EditText) page3.findViewById(R.id.email)).getText().toString();
				// The address is the email field, then "@", then the domain field. For example,
				// "a" and "b" give "a@b".
				email += "@" + ((EditText) page3.findViewById(R.id.domain)).getText().toString();
				String password = ((EditText) page3.findViewById(R.id.password)).getText().toString();
				Bundle rsp = AccountServiceProxy.instance().signUp(email, password, nickname);
				// Status -2 reports that the user exists and -1 reports a server error, both in
				// red. Status 0 shows a success text in black. Other codes show the message view
				// in red with its earlier text.
				final int result = rsp.getInt("status-code");
				AddAccountActivity.this.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						TextView message = (TextView) page3.findViewById(R.id.result_message);
						message.setVisibility(View.VISIBLE);
						message.setTextColor(Color.RED);
						if (result == -2)
						{
							message.setText(R.string.msg_user_exist);
						}
						else if (result == -1)
						{
							message.setText(R.string.msg_server_error);
						}
						else if (result == 0)
						{
							message.setTextColor(Color.BLACK);
							message.setText(R.string.msg_signedUp);
						}
					}
				});
				// the sign-up reply holds the new user's id where the token goes
				return rsp.getString(AccountManager.KEY_AUTHTOKEN);
			}
			catch (Exception e)
			{
				Log.e(TAG, "UserLoginTask.doInBackground: failed to authenticate");
				Log.i(TAG, e.toString());
			}
			// Null here means an exception was thrown. A null reply value also ends up as null.
			return req;
		}


		@Override
		protected void onPostExecute(final String userId)
		{
			AddAccountActivity.this.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					page3.findViewById(R.id.wait_progress).setVisibility(View.INVISIBLE);
				}
			});
			// Any non-null value adds the account, whatever status code the reply had.
			if (userId != null)
			{
				// Rebuilds the same address that doInBackground sent, reading the fields again.
				String email = ((EditText) page3.findViewById(R.id.email)).getText().toString();
				email += "@" + ((EditText) page3.findViewById(R.id.domain)).getText().toString();
				String password = ((EditText) page3.findViewById(R.id.password)).getText().toString();
				String nickname = ((EditText) page3.findViewById(R.id.nickname)).getText().toString();
				addAccount(userId, email, password, nickname, userId);
			}
		}

		@Override
		protected void onCancelled()
		{}
	}

}
