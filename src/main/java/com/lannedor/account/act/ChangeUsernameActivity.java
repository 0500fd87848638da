/*
 * Lets a signed-in user replace their username with a new email address or mobile number. On
 * creation it applies an optional locale from the intent, builds the form, collects Google and
 * Yahoo accounts on the device and checks them against the server in the background; typing an "@"
 * in the new field offers completions for four mail domains. Tapping change validates the field
 * and runs a background request whose result code chooses a toast or a follow-up panel: an email
 * confirmation message, or an SMS verification code the user can send from the device. Both
 * background tasks share the activity's lazily created proxy and its list of device accounts.
 */
package com.lannedor.account.act;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.AsrUser;
import com.lannedor.account.R;
import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.dialog.RetrievePasswordDialog;
import com.lannedor.account.model.EmailModel;
import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.MiscUtil;
import com.lannedor.account.view.TextViewEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ChangeUsernameActivity extends Activity
{
    public static final String ACTION_CHANGE_USERNAME = "com.lannedor.account.CHANGE_USERNAME";
    
    public static final String EXTRA_LOCALE = "Locale";

    static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    static final String ACCOUNT_TYPE_YAHOO = "com.yahoo.mobile.client.share.sync";

    /**
     * Holds EmailModel entries for device accounts, each first marked STATUS_NON_EXIST;
     * VerifyLocalEmailsTask may later replace the whole list with server results, so lookups must
     * go through this field rather than a saved reference.
     */
    List localUsernames = new ArrayList();

    EditText edtUsernameOld;

    EditText edtUsernameNew;

    Button btnChange;

    LinearLayout lytSuggestions;

    View lytLoading;

    View lytActionbar;

    View lytMain;

    View lytVerify;

    View lytMessage;

    Locale locale;

    /**
     * Set only when a successful change of a mobile-number username returns a code; the SMS button
     * sends this value, so it stays null until then.
     */
    String verificationCode;

    TextView txtVerificationCode;

    TextView txtMessageVerify;

    TextView txtMessage;

    View btnSendVerify;

    /**
     * Created on first use by whichever background task runs first, then reused by the other.
     */
    AccountServiceProxy proxy;

    RetrievePasswordDialog retrievePassDlg;

    /**
     * Attached to the loading overlay so that taps on it are consumed and cannot reach the form
     * beneath while a request runs.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener()
    {
        // empty click
        public void onClick(View v)
        {
        }
    };

    View.OnClickListener onChangeClicked = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (checkFieldsValidity())
            {
                // A device account that the server does not know yet needs no verification.
                String username = edtUsernameNew.getText().toString().trim();
                EmailModel model = getLocalEmailModel(username);
                // Once the server check has replaced the list, a matching entry may carry another
                // status, and the change then goes through verification.
                boolean verified = model != null && model.status == EmailModel.STATUS_NON_EXIST;
                new ChangeUsernameTask(ChangeUsernameActivity.this, username, verified).execute();
            }
        }
    };

    TextWatcher usernameSuggestionWatcher = new TextWatcher()
    {
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void afterTextChanged(Editable s)
        {
            if (edtUsernameNew.hasFocus())
                showSuggestions(edtUsernameNew.getText().toString());
        }
    };

    View.OnClickListener onSuggestionClicked = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v instanceof TextView)
                edtUsernameNew.setText(((TextView) v).getText());
        }
    };

    View.OnClickListener onSendSMSClicked = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Sends the verification code to the gateway in prefs when the SIM is ready.
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                SmsManager smsManager = SmsManager.getDefault();
                // The code is the message body and the gateway number comes from prefs; no sent or
                // delivery intents are passed, so the outcome is not reported back here.
                smsManager.sendTextMessage(AccountPrefs.Instance.getSMSGateway(), null, verificationCode, null, null);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        // Without the extra, locale stays null and updateLang leaves the device locale alone.
        if (getIntent().hasExtra(EXTRA_LOCALE))
        {
            locale = (Locale) getIntent().getSerializableExtra(EXTRA_LOCALE);
        }
        // The locale is applied before super.onCreate and initLayout so the inflated layout and
        // strings resolve in it; requestWindowFeature must also come before setContentView, which
        // initLayout calls.
        updateLang();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initLayout();
        // initLayout has already filled localUsernames through getLocalEmails, so this check sees
        // the device accounts.
        if (localUsernames.size() > 0) 
        {
            // From Honeycomb, plain execute runs tasks one at a time on a shared serial executor;
            // the thread pool lets this check run alongside a ChangeUsernameTask instead of
            // holding it back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                (new VerifyLocalEmailsTask(this, localUsernames)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            else
                (new VerifyLocalEmailsTask(this, localUsernames)).execute(new Void[0]);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen locale after a new configuration arrives, so resources keep
        // resolving in it.
        updateLang();
    }

    void initLayout()
    {
        setContentView(R.layout.act_change_username);

        lytMain = findViewById(R.id.lytMain);

        edtUsernameOld = (EditText) findViewById(R.id.edtUsernameOld);
        edtUsernameNew = (EditText) findViewById(R.id.edtUsernameNew);
        btnChange = (Button) findViewById(R.id.btnChange);
        lytSuggestions = (LinearLayout) findViewById(R.id.lytSuggestions);

        lytLoading = findViewById(R.id.lytLoading);
        lytLoading.setOnClickListener(emptyClickListener);
        
        lytMessage = findViewById(R.id.lytMessage);
        txtMessage = (TextView) findViewById(R.id.txtMessage);

        lytVerify = findViewById(R.id.lytVerify);
        txtVerificationCode = (TextView) findViewById(R.id.txtVerificationCode);
        txtMessageVerify = (TextView) findViewById(R.id.txtMessageVerify);
        btnSendVerify = findViewById(R.id.btnSendSMS);
        btnSendVerify.setOnClickListener(onSendSMSClicked);

        btnChange.setOnClickListener(onChangeClicked);
        
        getLocalEmails();
        // The current username is shown read-only for reference; only the new field is editable.
        edtUsernameOld.setText(AsrUser.Instance.getUsername());
        edtUsernameOld.setEnabled(false);
        edtUsernameNew.addTextChangedListener(usernameSuggestionWatcher);

        lytActionbar = findViewById(R.id.lytActionBar);
        // The bitmap is tiled in both directions to fill the action bar at any size; API 16 added
        // setBackground, older versions need the deprecated setBackgroundDrawable.
        BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ab_dark));
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (Build.VERSION.SDK_INT >= 16)
            lytActionbar.setBackground(background);
        else
            lytActionbar.setBackgroundDrawable(background);
    }

    final void showSuggestions(String username)
    {
        List emails = new ArrayList();
        // Suggestions need text before the "@": "bob" (index -1) or "@x" (index 0) give none and
        // hide the list.
        int index = username.indexOf("@");

        if (index > 0)
        {
            String leftPart = username.substring(0, index);
            String rightPart = username.substring(index + 1);
            if (index == username.length() - 1)
            {
                emails.add(leftPart + "@gmail.com");
                emails.add(leftPart + "@yahoo.com");
                emails.add(leftPart + "@live.com");
                emails.add(leftPart + "@hotmail.com");
            }
            else
            {
                if (username.charAt(index + 1) == 'g')
                {
                    if (!rightPart.equalsIgnoreCase("gmail.com"))
                        emails.add(leftPart + "@gmail.com");
                }
                else if (username.charAt(index + 1) == 'y')
                {
                    if (!rightPart.equalsIgnoreCase("yahoo.com"))
                        emails.add(leftPart + "@yahoo.com");
                }
                else if (username.charAt(index + 1) == 'l')
                {
                    if (!rightPart.equalsIgnoreCase("live.com"))
                        emails.add(leftPart + "@live.com");
                }
                else if (username.charAt(index + 1) == 'h')
                {
                    if (!rightPart.equalsIgnoreCase("hotmail.com"))
                        emails.add(leftPart + "@hotmail.com");
                }
            }
        }
        // Old rows are cleared on every call so the list always shows only the current
        // suggestions.
        lytSuggestions.removeAllViews();
        if (emails.size() > 0)
        {
            // Each row is 40dp high with 5dp padding on both sides.
            int hHeight = (int) DimenUtil.dp2px(this, 40);
            int hMargin = (int) DimenUtil.dp2px(this, 5);
            for (int i = 0; i < emails.size(); i++)
            {
                TextViewEx txt = new TextViewEx(this);

                // getTextSize returns pixels, so the size is set in px to match the input field
                // exactly.
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, edtUsernameNew.getTextSize());
                if (Build.VERSION.SDK_INT >= 16)
                    txt.setBackground(edtUsernameNew.getBackground());
                else
                    txt.setBackgroundDrawable(edtUsernameNew.getBackground());
                txt.setGravity(edtUsernameNew.getGravity());
                txt.setTextColor(0xFF333333);
                txt.setText((String) emails.get(i));
                txt.setPadding(hMargin, 0, hMargin, 0);
                txt.setOnClickListener(onSuggestionClicked);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hHeight);
                txt.setLayoutParams(params);
                lytSuggestions.addView(txt);
            }
            lytSuggestions.setVisibility(View.VISIBLE);
        }
        else
            lytSuggestions.setVisibility(View.GONE);
    }

    EmailModel getLocalEmailModel(String email)
    {
        EmailModel emailModel = null;
        if (!TextUtils.isEmpty(email))
        {
            Iterator iter = localUsernames.iterator();
            while (iter.hasNext())
            {
                EmailModel model = (EmailModel) iter.next();
                // Matching ignores case and returns the first hit; an empty address or no match
                // gives null.
                if (email.equalsIgnoreCase(model.email))
                {
                    emailModel = model;
                    break;
                }
            }
        }

        return emailModel;
    }

    boolean checkFieldsValidity()
    {
        boolean fieldsOk = true;
        // The trimmed text must be non-empty and be either an email or a mobile number; a toast on
        // the field explains the first check that fails.
        if (TextUtils.isEmpty(edtUsernameNew.getText().toString().trim()))
        {
            MessageToast.makeText(this, getString(R.string.enter_username)).show(edtUsernameNew, Toast.LENGTH_SHORT);
            fieldsOk = false;
        }
        else if (!(MiscUtil.isValidEmailFormat(edtUsernameNew.getText().toString().trim()) || MiscUtil.isValidMobileNumberFormat(edtUsernameNew.getText().toString().trim())))
        {
            MessageToast.makeText(this, getString(R.string.invalid_username_format)).show(edtUsernameNew, Toast.LENGTH_SHORT);
            fieldsOk = false;
        }
        return fieldsOk;
    }

    void getLocalEmails()
    {
        // Yahoo accounts follow Google ones; duplicates are not filtered, and getLocalEmailModel
        // returns the first match.
        AccountManager accManager = AccountManager.get(AsrUser.Instance.getContext());
        Account[] accounts = accManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        if (accounts != null && accounts.length > 0)
            for (Account acct : accounts)
                localUsernames.add(new EmailModel(acct.name, EmailModel.STATUS_NON_EXIST));

        accounts = accManager.getAccountsByType(ACCOUNT_TYPE_YAHOO);
        if (accounts != null && accounts.length > 0)
            for (Account acct : accounts)
                localUsernames.add(new EmailModel(acct.name, EmailModel.STATUS_NON_EXIST));

    }

    void updateLang()
    {
        // A null locale leaves the configuration unchanged; otherwise both the JVM default and
        // this activity's resources switch to it.
        if (locale != null)
        {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    static class ChangeUsernameTask extends AsyncTask<Void, Void, Bundle>
    {
        public ChangeUsernameTask(ChangeUsernameActivity activity, String username, boolean verified)
        {
            this.activity = activity;
            this.username = username;
            this.verified = verified;
        }

        final ChangeUsernameActivity activity;

        String username;

        boolean verified;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            activity.lytLoading.setVisibility(View.VISIBLE);
        }

        protected Bundle doInBackground(Void... args)
        {
            if (activity.proxy == null)
                activity.proxy = new AccountServiceProxy();
            // The network call runs off the UI thread; it passes the negation of verified and
            // whether the username is an email, which also decides the follow-up panel in
            // onPostExecute.
            Bundle bundle = activity.proxy.changeUsername(username, !verified, MiscUtil.isValidEmailFormat(username));
            return bundle;
        }

        protected void onPostExecute(Bundle bundle)
        {
            super.onPostExecute(bundle);

            // A missing "Code" reads as -1 and is shown as a server error; 4 and 5 both mean the
            // username is taken.
            int requestType = bundle.getInt("Code", -1);
            switch (requestType)
            {
            case 0:
                activity.setResult(Activity.RESULT_OK);
                AccountPrefs.Instance.setLastSignupUsername(username);
                MessageToast.makeText(activity, activity.getString(R.string.logout_login_again)).show(Toast.LENGTH_LONG);
                // A verified change needs no follow-up, so the activity closes with RESULT_OK;
                // otherwise every panel is hidden before exactly one follow-up panel is shown.
                if (verified)
                    activity.finish();
                else {
                    activity.lytMain.setVisibility(View.GONE);
                    activity.lytLoading.setVisibility(View.GONE);
                    activity.lytVerify.setVisibility(View.GONE);
                    activity.lytMessage.setVisibility(View.GONE);
                    if (MiscUtil.isValidEmailFormat(username))
                    {
                        activity.lytMessage.setVisibility(View.VISIBLE);
                        activity.txtMessage.setText(activity.getString(R.string.username_changed_email_sent));
                    }
                    else
                    {
                        // For a mobile number the server-issued code is shown and kept for the SMS
                        // button.
                        activity.verificationCode = bundle.getString("VerificationCode");
                        activity.lytVerify.setVisibility(View.VISIBLE);
                        activity.txtVerificationCode.setText(activity.verificationCode);
                        // Locale.US keeps the format conversions independent of the default locale
                        // that updateLang may have changed.
                        activity.txtMessageVerify.setText(String.format(Locale.US, activity.getString(R.string.username_changed_send_verification), AccountPrefs.Instance.getSMSGateway()));

                        // Offer sending the SMS only when a usable SIM is present
                        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a telephony service or a ready SIM the button stays hidden,
                        // matching the SIM check made again when it is clicked.
                        if (telManager != null)
                            activity.btnSendVerify.setVisibility(telManager.getSimState() == TelephonyManager.SIM_STATE_READY ? View.VISIBLE : View.GONE);
                        else activity.btnSendVerify.setVisibility(View.GONE);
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
            }
        }
    }

    static class VerifyLocalEmailsTask extends AsyncTask<Void, Void, Boolean> {
         final ChangeUsernameActivity activity;
         List emails;

         public VerifyLocalEmailsTask (ChangeUsernameActivity activity,  List emails) {
             this.activity = activity;
             this.emails = emails;
        }

         @Override
         protected Boolean doInBackground(Void...params) {
             boolean success = false;
             try {
                 if (activity.proxy == null)
                     activity.proxy = AccountServiceProxy.newInstance();

                 Bundle bundle = activity.proxy.verifyEmails(emails);
                 if (bundle.containsKey("Emails")) {
                     // The list is replaced by the server's parsed models only when the reply has
                     // an "Emails" key; any exception is printed and yields false, keeping the
                     // device-only list.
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
                 // Assigned on the UI thread, so the change button handler sees either the old or
                 // the new list, never a partial one.
                 activity.localUsernames = emails;
             }
         }
    }
}
