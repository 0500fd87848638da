/*
 * Runs a sign-in screen on top of AccountAuthenticatorActivity, where the user enters an email or
 * mobile number and a password to log in, sign up or reset a forgotten password. Each network call
 * runs in a static AsyncTask subclass that holds the activity, creates the shared
 * AccountServiceProxy on first use, and in onPostExecute switches on the bundle's "Code" to swap
 * the visible panel (lytMain, lytLoading, lytMessage, lytVerify) or show a toast. A login or a
 * verified sign-up ends in addAccount, which writes a platform account, broadcasts, and finishes
 * with RESULT_OK. The username field is prefilled from device accounts, then the last sign-up
 * username, then a telephone number from the intent, each later non-empty source replacing the
 * earlier one. Mobile resets and unverified mobile sign-ups show a verification code the user
 * sends by SMS.
 */
package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.AsrUser;
import com.lannedor.account.LoginResult;
import com.lannedor.account.R;
import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.auth.AccountUserData;
import com.lannedor.account.dialog.RetrievePasswordDialog;
import com.lannedor.account.model.EmailModel;
import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.MiscUtil;
import com.lannedor.market.util.TEA;
import com.lannedor.account.view.TextViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddAccountActivity extends AccountAuthenticatorActivity {
	
	/**
	 * Intent extra carrying a Serializable java.util.Locale; when present, onCreate stores it in
	 * locale and every updateLang call applies it.
	 */
	public static final String EXTRA_LOCALE = "Locale"; 
	/**
	 * Stays null unless the launching intent supplies EXTRA_LOCALE, and null makes updateLang do
	 * nothing; also handed to the retrieve-password dialog.
	 */
	Locale locale;
	
	/**
	 * Intent action to add an account
	 */
	public static final String ACTION_ADD_ACCOUNT = "com.lannedor.account.ADD_ACCOUNT";

	/*
	 * Calling namespace 
	 */
	public final static String EXTRA_IN_CALLER_NAMESPACE = "caller_namespace";

	/*
	 * User telephone number
	 */
	public final static String EXTRA_IN_USER_TEL = "user_tel";
	
	/**
	 * Created by whichever background task runs first and then reused by the later ones.
	 */
	AccountServiceProxy proxy;
	
	/**
	 * User tel number
	 */
	String		userTelNumber;
	
	/*
	 * Widgets
	 */
	View lytMain, lytLoading, lytMessage, lytVerify;
	EditText edtUsername, edtPassword;
	View btnForgetPassword, btnSendVerify;
	Button btnLogin, btnSignup, btnReturn;
	ImageButton btnToggleChars;
	
	TextView txtMessage, txtMessageVerify, txtVerificationCode, txtUsernameMessage;
	LinearLayout lytSuggestions;
	
	/**
	 * Filled from the server bundle's VerificationCode after a mobile sign-up or mobile reset
	 * request; shown in txtVerificationCode and used as the SMS body by onSendSMSClicked.
	 */
	String verificationCode;
	
	/*
	 * List of google and yahoo emails in user's device, save in memory
	 */
	List <EmailModel> localUsernames = new ArrayList<EmailModel>();
	
	/*
	 * Retrieve Password dialog
	 */
	RetrievePasswordDialog retrievePassDlg;
	
	View lytActionbar;
	
	/**
	 * The locale is applied before super.onCreate and setContentView so the layout inflates with
	 * localized resources, and the no-title feature is requested before any content view is set,
	 * as Android requires. initLayout fills localUsernames through getLocalEmails, so the size
	 * check must follow it and skips the server round trip when no matching device accounts exist.
	 * From API 11 the task goes on the thread pool executor instead of the serial default.
	 * initTelNumber runs last because it writes edtUsername and must override the earlier
	 * prefills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().hasExtra(EXTRA_LOCALE)) {
			locale = (Locale) getIntent().getSerializableExtra(EXTRA_LOCALE);
		}
		
		updateLang();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		initLayout();
		
		if (this.localUsernames.size() > 0) {
			if (android.os.Build.VERSION.SDK_INT >= 11)
				new VerifyLocalEmailsTask(AddAccountActivity.this, this.localUsernames).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else 
				new VerifyLocalEmailsTask(AddAccountActivity.this, this.localUsernames).execute(new Void[0]);
		}
		
		initTelNumber();
	}
	
	/**
	 * Reapplies the locale from the intent after each configuration change the activity handles,
	 * so strings looked up afterwards still use it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLang();
	}
	
	/**
	 * Request code 0 matches the startActivityForResult call in onSignupClicked; any other request
	 * or a non-OK result leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A sign-up that added the account (AlternateSignupActivity) ends this screen with its result.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setAccountAuthenticatorResult(data.getExtras());
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * Binds every widget and listener, so it must run before anything touches a field, including
	 * the async tasks. The username is first set to the first device account found by
	 * getLocalEmails, then to the saved sign-up username if one exists. The suggestion watcher and
	 * focus listener are attached after that prefill, so these setText calls do not open the
	 * suggestion list. setBackground exists only from API 16, hence the branch for the tiled
	 * action bar background.
	 */
	void initLayout() {
		setContentView(R.layout.act_account);
		
		lytMain = findViewById(R.id.lytMain);
		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPassword.addTextChangedListener(passwordWatcher);
		// Posted rather than run now, so the input type change is applied on a later pass of the
		// UI thread's queue, after the current setup has finished.
		edtPassword.post(setInputTypePassword);
		btnToggleChars = (ImageButton) findViewById(R.id.btnToggleChars);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnSignup = (Button) findViewById(R.id.btnSignup);
		btnForgetPassword = findViewById(R.id.txtForgetPassword);
		lytLoading = findViewById(R.id.lytLoading);
		// A click listener that does nothing makes the loading overlay consume taps, so the form
		// behind it cannot be used while a request runs.
		lytLoading.setOnClickListener(emptyClickListener);
		lytMessage = findViewById(R.id.lytMessage);
		
		lytVerify = findViewById(R.id.lytVerify);
		txtVerificationCode = (TextView) findViewById(R.id.txtVerificationCode);
		btnSendVerify = findViewById(R.id.btnSendSMS);
		btnSendVerify.setOnClickListener(onSendSMSClicked);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessageVerify = (TextView) findViewById(R.id.txtMessageVerify);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		txtUsernameMessage = (TextView) findViewById(R.id.txtUsernameMessage);
		lytSuggestions = (LinearLayout) findViewById(R.id.lytSuggestions);
		
		btnLogin.setOnClickListener(onLoginClicked);
		btnSignup.setOnClickListener(onSignupClicked);
		btnForgetPassword.setOnClickListener(onForgetPassClicked);
		btnToggleChars.setOnClickListener(onToggleCharsClicked);
		btnReturn.setOnClickListener(onReturnClicked);
		
		getLocalEmails();
		// A non-empty saved sign-up username replaces the device email set just above.
		String lastSignupUser = AccountPrefs.Instance.getLastSignupUsername();
		if (!TextUtils.isEmpty(lastSignupUser)){
			edtUsername.setText(lastSignupUser);
		}
		
		edtUsername.addTextChangedListener(usernameSuggestionWatcher);
		edtUsername.setOnFocusChangeListener(onUsernameFocusChanged);
		
		lytActionbar = findViewById(R.id.lytActionBar);
		Resources res = getResources();
		Bitmap bg = BitmapFactory.decodeResource(res, R.drawable.ab_dark);
		BitmapDrawable background = new BitmapDrawable(res, bg);
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		if (android.os.Build.VERSION.SDK_INT >= 16)
			lytActionbar.setBackground(background);
		else
			lytActionbar.setBackgroundDrawable(background);
	}
	
	/**
	 * Needs both extras: the caller namespace as plain text, and the user tel, which is passed
	 * through TEA.doDecrypt with the namespace as first argument. The decrypted text must begin
	 * with the namespace and the rest becomes userTelNumber; for namespace "ns" and decrypted text
	 * "ns555" the number is "555". A missing extra, a prefix mismatch or any exception leaves
	 * userTelNumber null and the field unchanged; otherwise the number replaces whatever was
	 * prefilled.
	 */
	private void initTelNumber() {
		/*
		 * extract caller namespace and user tel
		 */
		try {
			if (getIntent().hasExtra(EXTRA_IN_CALLER_NAMESPACE)
					&& getIntent().hasExtra(EXTRA_IN_USER_TEL)) {
				String ccs = getIntent().getStringExtra(EXTRA_IN_CALLER_NAMESPACE);
				String verify = TEA.doDecrypt(ccs, getIntent().getStringExtra(EXTRA_IN_USER_TEL));
				if (verify.startsWith(ccs)) {
					userTelNumber = verify.substring(ccs.length());
				}
			}
		} catch (Exception e) {

		}
		if (!TextUtils.isEmpty(userTelNumber))
			edtUsername.setText(userTelNumber);
	}
	
	/*
	 * Return true if the stored GPRS tel number matches the given user tel
	 */
	final Boolean getGPRSTelNumberVerification(String userTel) {
		String gprsTel = AccountPrefs.Instance.getGPRSTelNumber();
		return gprsTel.equalsIgnoreCase(userTel);
	}
	
	/*
	 * Common Widget Event Handlers 
	 */
	
	View.OnClickListener emptyClickListener = new View.OnClickListener() {
		// empty click
		@Override
		public void onClick(View v) {
			;
		}
	};
	
	/**
	 * HideReturnsTransformationMethod means the characters are currently visible, so the click
	 * masks them, and any other method switches to visible. The icon always shows what the next
	 * click will do: the show icon while masked, the hide icon while visible.
	 */
	View.OnClickListener onToggleCharsClicked = new View.OnClickListener() {
		// toggle password chars visibility click
		@Override
		public void onClick(View v) {
			if (edtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
				edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnToggleChars.setImageResource(R.drawable.ic_action_show_password);
			} else {
				edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnToggleChars.setImageResource(R.drawable.ic_action_hide_password);
			}			
		}
	};
	
	/**
	 * Only the trimmed username gets its Arabic-Indic and Persian digits converted; the password
	 * is sent exactly as typed.
	 */
	View.OnClickListener onLoginClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkFieldsValidity(true)) {
				new LoginTask(AddAccountActivity.this, getCorrectedUsernamePassword(edtUsername.getText().toString().trim()), edtPassword.getText().toString()).execute();
			}
		}
	};
	
	/**
	 * Hands the digit-corrected username and the raw password to AlternateSignupActivity with
	 * status 0 and request code 0; onActivityResult closes this screen when that activity reports
	 * RESULT_OK.
	 */
	View.OnClickListener onSignupClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkFieldsValidity(true)) {
				Intent i = new Intent(AddAccountActivity.this, AlternateSignupActivity.class);
				i.putExtra(AlternateSignupActivity.EXTRA_STATUS, 0);
				i.putExtra("username", getCorrectedUsernamePassword(edtUsername.getText().toString().trim()));
				i.putExtra("password", edtPassword.getText().toString());
				
				startActivityForResult(i, 0);
			}
		}
	};
	
	/**
	 * The dialog is built once, on the first valid click, with the field values of that moment and
	 * onRetrievePasswordActionDone as its listener; later clicks show that same instance.
	 */
	View.OnClickListener onForgetPassClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (checkFieldsValidity(true)) {
				if (retrievePassDlg == null) {
					retrievePassDlg = new RetrievePasswordDialog(AddAccountActivity.this, getCorrectedUsernamePassword(edtUsername.getText().toString().trim()), edtPassword.getText().toString(), onRetrievePasswordActionDone, locale);
				}
				retrievePassDlg.show();
			}
		}
	};
	
	/**
	 * Brings back the form and hides the loading, message and verification panels that the task
	 * callbacks switch on.
	 */
	View.OnClickListener onReturnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			lytMain.setVisibility(View.VISIBLE);
			lytLoading.setVisibility(View.GONE);
			lytMessage.setVisibility(View.GONE);
			lytVerify.setVisibility(View.GONE);
		}
	};
	
	TextWatcher usernameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Reacts only while the field has focus, so setText calls made while it is unfocused do not
	 * open the suggestion list.
	 */
	TextWatcher usernameSuggestionWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (edtUsername.hasFocus())
				showSuggestions(edtUsername.getText().toString());
		}
	};
	
	/**
	 * Gaining focus shows suggestions for the current text; losing it hides the list.
	 */
	View.OnFocusChangeListener onUsernameFocusChanged = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				showSuggestions(edtUsername.getText().toString());
			} else {
				lytSuggestions.setVisibility(View.GONE);				
			}
		}
	};
	
	final void showSuggestions(String username) {
		List <String> suggestions = new ArrayList<String>();
		int a_index = username.indexOf("@");
		if (a_index > 0) {
			String head = username.substring(0, a_index);
			String tail = username.substring(a_index + 1);
			if (a_index == username.length() - 1) {
				suggestions.add(head + "@gmail.com");
				suggestions.add(head + "@yahoo.com");
				suggestions.add(head + "@ymail.com");
				suggestions.add(head + "@hotmail.com");
				suggestions.add(head + "@live.com");
			} else if (username.charAt(a_index + 1) == 'g' && !tail.equalsIgnoreCase("gmail.com")) {
				suggestions.add(head + "@gmail.com");
			} else if (username.charAt(a_index + 1) == 'y' && !tail.equalsIgnoreCase("yahoo.com") && !tail.equalsIgnoreCase("ymail.com")) {
				suggestions.add(head + "@yahoo.com");
				suggestions.add(head + "@ymail.com");
			} else if (username.charAt(a_index + 1) == 'l' && !tail.equalsIgnoreCase("live.com")) {
				suggestions.add(head + "@live.com");
			} else if (username.charAt(a_index + 1) == 'h' && !tail.equalsIgnoreCase("hotmail.com")) {
				suggestions.add(head + "@hotmail.com");
			}
		}
		
		lytSuggestions.removeAllViews();
		
		if (suggestions.size() > 0) {
		
			// Each row is 40 dp high with 5 dp side padding, converted to pixels for the screen
			// density.
			int h = (int) DimenUtil.dp2px(this, 40);
			int p = (int) DimenUtil.dp2px(this, 5);
			
			TextViewEx tv;
			for (int i = 0; i < suggestions.size(); i++) {
				tv = new TextViewEx(this);
				// getTextSize returns pixels, hence COMPLEX_UNIT_PX; copying the field's size,
				// background and gravity makes each row look like the field itself.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, edtUsername.getTextSize());
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					tv.setBackground(edtUsername.getBackground());
				} else {
					tv.setBackgroundDrawable(edtUsername.getBackground());
				}
				tv.setGravity(edtUsername.getGravity());
				tv.setTextColor(0xff333333);
				tv.setText(suggestions.get(i));
				tv.setPadding(p, 0, p, 0);
				tv.setOnClickListener(onSuggestionClicked);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
				lytSuggestions.addView(tv);
			}
			
			lytSuggestions.setVisibility(View.VISIBLE);
		} else {
			lytSuggestions.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The new text fires usernameSuggestionWatcher; while the field still has focus the list is
	 * recomputed, and a complete domain gives no suggestions, so the list hides.
	 */
	View.OnClickListener onSuggestionClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				edtUsername.setText(((TextView)v).getText());
			}
		}
	};
	
	TextWatcher passwordWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Clears the visible-password variation bits and, from API 11, adds the web-password
	 * variation, keeping the other input type bits from the layout.
	 */
	Runnable setInputTypePassword = new Runnable() {
		
		@Override
		public void run() {
			int type = edtPassword.getInputType();
			type &= ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			if (Build.VERSION.SDK_INT >= 11) {
				type |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
			}
			edtPassword.setInputType(type);
		}
	};
	
	RetrievePasswordDialog.RetrievePasswordActionListener onRetrievePasswordActionDone = new RetrievePasswordDialog.RetrievePasswordActionListener() {
		
		// Requests a reset with the current field values, not anything typed in the dialog;
		// SendPasswordRequestTask picks the email or mobile flow from the username format.
		@Override
		public void onSend(boolean isMobile) {
			if (checkFieldsValidity(true)) {
				new SendPasswordRequestTask(AddAccountActivity.this, getCorrectedUsernamePassword(edtUsername.getText().toString().trim()), edtPassword.getText().toString()).execute();
			}
		}
		
		// Checks run in order: a null new password, a null username (no message and no request),
		// then a verification code that is null or shorter than 4 characters; only then is the new
		// password scored below.
		@Override
		public void onReset(String username, String newPassword, String verificationCode, boolean isMobile) {
			if (newPassword == null) {
				MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_invalid_new_pass)).show(Toast.LENGTH_LONG);
			} else if (username == null) {
				
			} else if (verificationCode == null || verificationCode.length() < 4) {
				MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_verify_code)).show(Toast.LENGTH_LONG);
			} else {
				// cancel records any failed rule; the run-of-four check in the loop and the first
				// failing rule of the final chain each show their own toast, and ResetPasswordTask
				// starts only if neither fired.
				boolean cancel = false;
				boolean minSpecialChars = false;
				StringBuilder alphaBuilder = new StringBuilder();
				int charBlockCount = 0;
				char compareChar = 0;
				char currChar;
				
				// Built from symbol occurrences, at most one bonus for uppercase, and the letter
				// scoring in the loop; the final chain requires at least 3.
				int passwordStrength = 0;

				Pattern symbolRegex = Pattern.compile("([~`!@#$%^&*()_+-={}|\\\\:\";'<>?,./])");
				
				Matcher m = symbolRegex.matcher(newPassword);

				// Every symbol occurrence adds 1 and marks minSpecialChars.
				while (m.find()) {
					minSpecialChars = true;
					passwordStrength++;
				}
								
				symbolRegex = Pattern.compile("([A-Z])");
				m = symbolRegex.matcher(newPassword);
				
				// The loop breaks after the first match, so uppercase letters add 1 in total
				// however many there are.
				while (m.find()) {
					passwordStrength++;
					break;
				}
				
				// Each ASCII letter adds 1 and also sets minSpecialChars. A letter that starts or
				// continues a run of the same letter (either case) adds 1 more and is appended to
				// alphaBuilder. A different letter starts a new run counting itself, without the 1
				// more and without being appended, and non-letters leave the run intact. So "aAaA"
				// and "a1a2a3a" both reach 4 and cancel.
				for (int i = 0; i < newPassword.length(); i++) {
					
					String currStr = newPassword.substring(i, i + 1);
					if (!TextUtils.isEmpty(currStr)) {
						symbolRegex = Pattern.compile("([a-z]|[A-Z])");
						
						m = symbolRegex.matcher(currStr);
						
						if (m.find()) {
							minSpecialChars = true;
							passwordStrength++;
							currChar = m.group().charAt(0);
							// 0x20 is the gap between an ASCII lowercase letter and its uppercase
							// form, so 'a' and 'A' continue the same run.
							if (compareChar == 0 || (currChar == compareChar || currChar == compareChar + 0x20 || currChar == compareChar - 0x20)) {
								compareChar = currChar;
								charBlockCount++;
								
								m = symbolRegex.matcher(currStr);
								
								while (m.find()) {
									alphaBuilder.append(m.group());
									passwordStrength++;
									break;
								}
							} else {
								compareChar = currChar;
								charBlockCount = 1;
							}
							
							// Tested after every letter, so the loop stops at the fourth letter of
							// a run and later characters are not scored.
							if (charBlockCount == 4) {
								MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_enter_four_diff_char)).show(Toast.LENGTH_LONG);
								cancel = true;
								break;
							}
						}
					}
				}
				
				
				// The length rule comes first, so a 5-character password only gets that message.
				// Example: "aabbcc" scores 10 (6 letters plus 4 appended run letters) and passes
				// the first three rules, but alphaBuilder holds "aabc", length 4, so the last rule
				// rejects it when the username is a mobile number and lets it through for an
				// email.
				if (newPassword.length() < 6) {
					cancel = true;
					MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_invalid_new_pass)).show(Toast.LENGTH_LONG);
				} else if (!minSpecialChars) {
					cancel = true;
					MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_req_special_char)).show(Toast.LENGTH_LONG);
				} else if (passwordStrength < 3) {
					cancel = true;
					MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_weak_password)).show(Toast.LENGTH_LONG);
				} else if (alphaBuilder.length() >= 4 && MiscUtil.isValidMobileNumberFormat(username)) {
					cancel = true;
					MessageToast.makeText(AddAccountActivity.this, getString(R.string.error_enter_four_diff_char)).show(Toast.LENGTH_LONG);				
				} 

				if (!cancel) {
					// isEmail is worked out from the username the dialog passed, not from the
					// field.
					new ResetPasswordTask(AddAccountActivity.this, username, newPassword, verificationCode, MiscUtil.isValidEmailFormat(username)).execute();
				}
			}
		}
	};
	
	/**
	 * Sends the stored verification code to the gateway number kept in AccountPrefs; when the SIM
	 * is not ready or there is no telephony service, nothing happens and no message is shown.
	 */
	View.OnClickListener onSendSMSClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					SmsManager smsManager = SmsManager.getDefault();
					String smsGateway = AccountPrefs.Instance.getSMSGateway();
					smsManager.sendTextMessage(smsGateway, null, verificationCode, null, null);
				}				
			}
		}
	};
	
	/*
	 * Utility functions
	 */
	
	EmailModel getLocalEmailModel(String username) {
		// Case-insensitive match against the device emails; returns the first match, or null for
		// an empty username or no match.
		EmailModel r = null;
		if (!TextUtils.isEmpty(username)) {
			for (EmailModel m: localUsernames) {
				if (username.equalsIgnoreCase(m.email)) {
					r = m;
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Shows only the first problem, anchored to the field it concerns, and returns true when there
	 * is none; "   " trims to empty and gets the enter-username message. With checkAtNotFound true
	 * the email/mobile format rule is skipped, leaving the two emptiness checks, and every call in
	 * this class passes true.
	 */
	boolean checkFieldsValidity(boolean checkAtNotFound) {
		boolean cancel = false;
		if (TextUtils.isEmpty(edtUsername.getText().toString().trim())) {
			cancel = true;
			MessageToast.makeText(this, getString(R.string.enter_username)).show(edtUsername, 0);
		} else if (!checkAtNotFound && !MiscUtil.isValidEmailFormat(getCorrectedUsernamePassword(edtUsername.getText().toString().trim())) && !MiscUtil.isValidMobileNumberFormat(getCorrectedUsernamePassword(edtUsername.getText().toString().trim()))) {
			cancel = true;
			MessageToast.makeText(this, getString(R.string.invalid_username_format)).show(edtUsername, 0);
		} else if (TextUtils.isEmpty(edtPassword.getText().toString())) {
			cancel = true;
			MessageToast.makeText(this, getString(R.string.enter_password)).show(edtPassword, 0);
		}
		return !cancel;
	}
	
	/*
	 * Collect the Google and Yahoo account emails found on the device
	 */
	void getLocalEmails() {
		// Each account of the two fixed types is added with STATUS_NON_EXIST until
		// VerifyLocalEmailsTask replaces the list, and the first one found goes into the username
		// field.
		AccountManager am = AccountManager.get(AsrUser.Instance.getContext());
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts != null && accounts.length > 0) {
			for (Account account: accounts) {
				localUsernames.add(new EmailModel(account.name, EmailModel.STATUS_NON_EXIST));
			}
		}
		
		accounts = am.getAccountsByType("com.yahoo.mobile.client.share.sync");
		if (accounts != null && accounts.length > 0) {
			for (Account account: accounts) {
				localUsernames.add(new EmailModel(account.name, EmailModel.STATUS_NON_EXIST));
			}
		}
		
		if (localUsernames.size() > 0) {
			edtUsername.setText(localUsernames.get(0).email);		
		}
	}
	
	/**
	 * Sets both the default Locale and the activity's resource configuration, so later getString
	 * calls and locale-less String.format follow it; with no locale nothing changes.
	 */
	void updateLang() {
		if (locale != null) {
			Locale.setDefault(locale);
			Configuration configuration = new Configuration();
			configuration.locale = locale;
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		}
	}
	
	/*
	 * Account Manager functions
	 * 
	 * */
	final static String ACCOUNT_TYPE_GOOGLE = "com.google";
	final static String ACCOUNT_TYPE_YAHOO = "com.yahoo.mobile.client.share.sync";
	
	/*
	 * Replaces Arabic-Indic and Extended Arabic-Indic (Persian) digits with ASCII digits
	 */
	final String getCorrectedUsernamePassword(String pass) {
		// Shifts U+0660–U+0669 and U+06F0–U+06F9 down to '0'–'9' by offset, for example U+06F5
		// minus U+06F0 is 5, giving '5'; every other char is copied, so the length is unchanged,
		// and null comes back as null.
		if (pass == null) return null;
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < pass.length(); i++) {
			char chr = pass.charAt(i);
			if (chr >= '\u0660' && chr <= '\u0669') {
				builder.append((char) (chr - '\u0660' + '0'));
			} else if (chr >= '\u06f0' && chr <= '\u06f9') {
				builder.append((char) (chr - '\u06f0' + '0'));
			} else {
				builder.append(chr);
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Registers the account under the app's authentication type with the password and the user
	 * data bundle, then stores the token both as the "ASR24" auth token and under the same key in
	 * user data. The USER_ADDED broadcast carries the username. The result intent's extras go to
	 * setAccountAuthenticatorResult for an AccountManager response and to setResult for an
	 * activity caller, with a LoginResult of code 0 holding the token. finish closes the screen,
	 * so nothing should touch the UI after this call.
	 */
	final void addAccount(String username, String password, String nickname, String _id, String systemUserId, String token_string) {
		AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		
		Account account = new Account(username, "com.lannedor.account.authentication");
				
		AccountUserData accountUserData = new AccountUserData();
		accountUserData.setNickname(nickname);
		accountUserData.setUserId(_id);
		accountUserData.setSystemUserId(systemUserId);
		accountManager.addAccountExplicitly(account, password, accountUserData.toBundle());
		accountManager.setAuthToken(account, "ASR24", token_string);
		accountManager.setUserData(account, "ASR24", token_string );
		
		Intent intent = new Intent("com.lannedor.account.USER_ADDED");
		intent.putExtra("Username", username);
		sendBroadcast(intent);
				
		Intent i = new Intent();
		i.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lannedor.account.authentication");
		LoginResult result = new LoginResult(0, token_string);
		i.putExtra("LoginResult", result);

		setAccountAuthenticatorResult(i.getExtras());
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Keeps a direct reference to the activity and writes its views, so it must be created and
	 * executed on the UI thread after initLayout has run.
	 */
	static class LoginTask extends AsyncTask<Void, Void, Bundle> {
		String username, password;
		AddAccountActivity activity;

		public LoginTask(AddAccountActivity activity,
				String username, String password) {
			super();
			this.activity = activity;
			this.username = username;
			this.password = password;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.lytLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bundle doInBackground(Void... params) {

			if (activity.proxy == null)
				activity.proxy = new AccountServiceProxy();
			return activity.proxy.login(username, password);
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			// The -1 default makes a bundle without "Code" show the server error; on success the
			// overlay stays up because addAccount finishes the activity.
			switch (bundle.getInt("Code", -1)) {
			case -1: // server error
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Server_Error)).show(
						Toast.LENGTH_LONG);
				break;
			case 0:

				// Clears the remembered sign-up username so the next visit does not prefill it.
				AccountPrefs.Instance.setLastSignupUsername("");
				MessageToast.makeText(activity,
						activity.getString(R.string.Logged_In)).show(
						Toast.LENGTH_SHORT);
				String token = bundle.getString("Token");
				String nickname = bundle.getString("Nickname");
				String _id = bundle.getString("UserId");
				String systemUserId = bundle.getString("SystemUserId");
				activity.addAccount(username, password, nickname, _id, systemUserId,
						token);
				break;
			case 1: // network error
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Network_Error)).show(
						Toast.LENGTH_LONG);
				break;
			case 401:
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.invalid_user_pass))
						.show(Toast.LENGTH_LONG);
				break;
			default: // unknown
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Unknown_Error)).show(
						Toast.LENGTH_LONG);
				break;
			}
		}
	}

	/**
	 * Creates an account on the server; signup receives the inverse of verified, and verified also
	 * decides whether success adds the account here or shows activation steps.
	 */
	static class SignupTask extends AsyncTask<Void, Void, Bundle>
	{
	    final AddAccountActivity activity;
	    String username;
	    String password;
	    boolean verified;
    
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        activity.lytLoading.setVisibility(View.VISIBLE);
	    }
    
	    public SignupTask(AddAccountActivity activity, String username, String password, boolean verified)
	    {
	        super();
	        this.activity = activity;
	        this.username = username;
	        this.password = password;
	        this.verified = verified;
	    }

	    protected Bundle doInBackground(Void... params)
	    {
	        String name = "";
	        try
	        {
	            name = username.trim().split("@")[0];
	        }
	        catch(Exception ex){}
	        if (activity.proxy == null)
	            activity.proxy = new AccountServiceProxy();
	        Bundle bundle = activity.proxy.signup(username, password, name, !verified, MiscUtil.isValidEmailFormat(username));
	        return bundle;
	    }
    
	    protected void onPostExecute(Bundle bundle)
	    {
	        super.onPostExecute(bundle);

	        // 0 is success, 1 a network error, -1 a server error or a missing Code, 4 and 5 both a
	        // taken username, anything else unknown.
	        int requestType = bundle.getInt("Code", -1);
	        switch (requestType)
	        {
	        case 0:
	            Intent requestSentIntent = new Intent("com.lannedor.account.USER_SIGNUP");
	            requestSentIntent.putExtra("Username", username);
	            activity.sendBroadcast(requestSentIntent);
	            if (verified)
	            {
	                AccountPrefs.Instance.setLastSignupUsername("");
	                MessageToast.makeText(activity, activity.getString(R.string.Logged_In)).show(Toast.LENGTH_LONG);
                
	                String token = bundle.getString("Token");
	                String privateId = bundle.getString("UserId");
	                String accountId = bundle.getString("SystemUserId");
	                activity.addAccount(username, password, "", privateId, accountId, token);
	            }
	            else
	            {
	                // Hides every panel and then reveals only the one that fits; saving the
	                // username makes initLayout prefill it next time.
	                activity.lytMain.setVisibility(View.GONE);
	                activity.lytLoading.setVisibility(View.GONE);
	                activity.lytVerify.setVisibility(View.GONE);
	                activity.lytMessage.setVisibility(View.GONE);
	                AccountPrefs.Instance.setLastSignupUsername(username);
	                if (MiscUtil.isValidEmailFormat(username))
	                {
	                    activity.lytMessage.setVisibility(View.VISIBLE);
	                    activity.txtMessage.setText(activity.getString(R.string.signup_success_go_activate));
	                }
	                else
	                {
	                    // For a mobile number the server returns a code that the user sends by
	                    // SMS, and the gateway number from AccountPrefs is formatted into the
	                    // instruction text.
	                    activity.verificationCode = bundle.getString("VerificationCode");
	                    activity.lytVerify.setVisibility(View.VISIBLE);
	                    activity.txtVerificationCode.setText(activity.verificationCode);
	                    activity.txtMessageVerify.setText(String.format(Locale.US, activity.getString(R.string.account_created_send_verification), AccountPrefs.Instance.getSMSGateway()));
    
	                    // Offer sending the SMS only when a usable SIM is present
	                    TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	                    if (telManager != null)
	                        activity.btnSendVerify.setVisibility(telManager.getSimState() == TelephonyManager.SIM_STATE_READY ? View.VISIBLE : View.GONE);
	                    else
	                        activity.btnSendVerify.setVisibility(View.GONE);
	                }
	            }
	            break;
	        case 1:
	            activity.lytLoading.setVisibility(View.GONE);
	            MessageToast.makeText(activity, activity.getString(R.string.Network_Error)).show(Toast.LENGTH_LONG);
	            break;
	        case -1:
	            activity.lytLoading.setVisibility(View.GONE);
	            MessageToast.makeText(activity, activity.getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
	            break;
	        case 4:
	        case 5:
	            activity.lytLoading.setVisibility(View.GONE);
	            MessageToast.makeText(activity, activity.getString(R.string.username_exists)).show(Toast.LENGTH_LONG);
	            break;
	        default:
	            activity.lytLoading.setVisibility(View.GONE);
	            MessageToast.makeText(activity, activity.getString(R.string.Unknown_Error)).show(Toast.LENGTH_LONG);
	            break;
	        }
	    }
	}

	/**
	 * Starts a password reset: an email username goes to requestResetPassword, any other username
	 * goes to requestResetPasswordMobile along with the password from the field.
	 */
	static class SendPasswordRequestTask extends AsyncTask<Void, Void, Bundle> {
		String username, password;
		AddAccountActivity activity;
		Bundle result;

		public SendPasswordRequestTask(
				AddAccountActivity activity, String username, String password) {
			super();
			this.activity = activity;
			this.username = username;
			this.password = password;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.lytLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			if (activity.proxy == null)
				activity.proxy = new AccountServiceProxy();
			return MiscUtil.isValidEmailFormat(username) ? activity.proxy
					.requestResetPassword(username) : activity.proxy
					.requestResetPasswordMobile(username, password);
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			// Unlike LoginTask, 1 here means an unknown or disabled username and 2 a network
			// error.
			switch (bundle.getInt("Code")) {
			case -1: // server error
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Server_Error)).show(
						Toast.LENGTH_LONG);
				break;
			case 0:
				activity.lytLoading.setVisibility(View.GONE);
				// An email username only gets a toast and stays on the form; a mobile username
				// switches to the verification panel with the returned code, as an unverified
				// mobile sign-up does; a username matching neither format just has the overlay
				// hidden.
				if (MiscUtil.isValidEmailFormat(username)) {
					MessageToast.makeText(activity,
							activity.getString(R.string.reset_request_sent_success))
							.show(Toast.LENGTH_LONG);
				} else if (MiscUtil.isValidMobileNumberFormat(username)) {
					activity.lytMain.setVisibility(View.GONE);
					activity.lytLoading.setVisibility(View.GONE);
					activity.lytMessage.setVisibility(View.GONE);
					activity.verificationCode = bundle
							.getString("VerificationCode");
					activity.lytVerify.setVisibility(View.VISIBLE);
					activity.txtMessageVerify
							.setText(String
									.format(Locale.US,
											activity.getString(R.string.password_changed_send_verification),
											AccountPrefs.Instance.getSMSGateway()));
					activity.txtVerificationCode
							.setText(activity.verificationCode);
					TelephonyManager manager = (TelephonyManager) activity
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (manager != null) {
						activity.btnSendVerify
								.setVisibility(manager.getSimState() == TelephonyManager.SIM_STATE_READY ? View.VISIBLE
										: View.GONE);
					} else {
						activity.btnSendVerify.setVisibility(View.GONE);
					}
				}
				break;
			case 1:
				MessageToast
						.makeText(activity,
								activity.getString(R.string.invalid_or_disabled_username))
						.show(Toast.LENGTH_LONG);
				activity.lytLoading.setVisibility(View.GONE);
				break;
			case 2: // network error
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Network_Error)).show(
						Toast.LENGTH_LONG);
				break;
			default: // unknown
				activity.lytLoading.setVisibility(View.GONE);
				MessageToast.makeText(activity,
						activity.getString(R.string.Unknown_Error)).show(
						Toast.LENGTH_LONG);
				break;
			}
		}
	}

	/**
	 * Sends the device emails to the server and, when the reply has an "Emails" entry, replaces
	 * localUsernames with the parsed list; a missing entry or any exception leaves the original
	 * list untouched.
	 */
	static class VerifyLocalEmailsTask extends AsyncTask<Void, Void, Boolean> {
	     final AddAccountActivity activity;
	     List emails;

	     @Override
	     protected Boolean doInBackground(Void...params) {
	         boolean success = false;
	         try {
	             if (activity.proxy == null)
	                 activity.proxy = AccountServiceProxy.newInstance();

	             Bundle bundle = activity.proxy.verifyEmails(emails);
	             if (bundle.containsKey("Emails")) {
	                 emails = EmailModel.fromStringArray(bundle.getString("Emails"));
	                 success = true;
	             }

	         }
	         catch (Exception e) {
	             e.printStackTrace();
	         }

	         return success;
	     }

	     @Override
	     protected void onPostExecute(Boolean success) {
	         super.onPostExecute(success);
	         if (success) {
	             activity.localUsernames = emails;
	             // Adding usernameWatcher and setting the text to itself fires the text watchers,
	             // so a focused field refreshes its suggestion list.
	             activity.edtUsername.addTextChangedListener(activity.usernameWatcher);
	             activity.edtUsername.setText(activity.edtUsername.getText().toString());
	         }
	     }

	     public VerifyLocalEmailsTask (AddAccountActivity activity,  List emails) {
	         this.activity = activity;
	         this.emails = emails;
	     }
	}

	/**
	 * Sets the new password with the verification code the user received. Codes as in
	 * SendPasswordRequestTask.
	 */
	static class ResetPasswordTask extends AsyncTask<Void, Void, Bundle> {
		String username, newPassword, verificationCode;
		boolean isEmail;
		AddAccountActivity activity;

		public ResetPasswordTask(AddAccountActivity activity, String username,
				String newPassword, String verificationCode, boolean isEmail) {
			super();
			this.activity = activity;
			this.username = username;
			this.newPassword = newPassword;
			this.verificationCode = verificationCode;
			this.isEmail = isEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.lytLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			if (activity.proxy == null)
				activity.proxy = new AccountServiceProxy();
			return activity.proxy.resetPassword(username, newPassword, verificationCode, isEmail);
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			// The overlay is hidden before the switch, so every outcome leaves the form and the
			// dialog usable.
			activity.lytLoading.setVisibility(View.GONE);
			switch (bundle.getInt("Code", -1)) {
			case -1: // server error
				MessageToast.makeText(activity,
						activity.getString(R.string.Server_Error)).show(
						Toast.LENGTH_LONG);
				break;
			case 0:
				// This task is only started from onReset, whose listener is given to
				// retrievePassDlg when the dialog is built, so the dialog exists here.
				activity.retrievePassDlg.dismiss();
				// Puts the new password in the field so the user can log in with it straight away.
				activity.edtPassword.setText(newPassword);
				MessageToast.makeText(activity,
						activity.getString(R.string.password_reset_success))
						.show(Toast.LENGTH_LONG);
				break;
			case 1:
				MessageToast.makeText(activity,
						activity.getString(R.string.invalid_or_disabled_username))
						.show(Toast.LENGTH_LONG);
				break;
			case 2: // network error
				MessageToast.makeText(activity,
						activity.getString(R.string.Network_Error)).show(
						Toast.LENGTH_LONG);
				break;
			case 401: // wrong verification code
				MessageToast.makeText(activity,
						activity.getString(R.string.error_verify_code)).show(
						Toast.LENGTH_LONG);
				break;
			default: // unknown
				MessageToast.makeText(activity,
						activity.getString(R.string.Unknown_Error)).show(
						Toast.LENGTH_LONG);
				break;
			}
		}
	}
}
