package com.lannedor.account.act;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.lannedor.account.R;
import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.util.AccountPrefs;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.MiscUtil;

import java.util.Locale;

/**
 * Runs the signup request off the UI thread and maps the response code to the UI: 0 is success, 1
 * is a network error, -1 is a server error or a missing code, 4 and 5 mean the username is taken,
 * and any other code is unknown.
 */
class AddAccountActivity$SignupTask extends AsyncTask<Void, Void, Bundle>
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
    
    public AddAccountActivity$SignupTask(AddAccountActivity activity, String username, String password, boolean verified)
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
        // The proxy is created lazily and kept on the activity so later tasks reuse it.
        if (activity.proxy == null)
            activity.proxy = new AccountServiceProxy();
        // Verification is requested only when the caller has not already verified. The last
        // argument tells the server whether the username has email format.
        Bundle bundle = activity.proxy.signup(username, password, name, !verified, MiscUtil.isValidEmailFormat(username));
        return bundle;
    }
    
    protected void onPostExecute(Bundle bundle)
    {
        super.onPostExecute(bundle);

        // A response without "Code" falls into the -1 server-error branch.
        int requestType = bundle.getInt("Code", -1);
        switch (requestType)
        {
        case 0:
            // The broadcast goes out on every success, before the verified and unverified paths
            // split.
            Intent requestSentIntent = new Intent("com.lannedor.account.USER_SIGNUP");
            requestSentIntent.putExtra("Username", username);
            activity.sendBroadcast(requestSentIntent);
            if (verified)
            {
                // A verified signup clears the remembered pending username. An unverified one
                // stores it instead (see below).
                AccountPrefs.Instance.setLastSignupUsername("");
                MessageToast.makeText(activity, activity.getString(R.string.Logged_In)).show(Toast.LENGTH_LONG);
                
                String token = bundle.getString("Token");
                String privateId = bundle.getString("UserId");
                String accountId = bundle.getString("SystemUserId");
                activity.addAccount(username, password, "", privateId, accountId, token);
            }
            else
            {
                // All panels are hidden first so exactly one of the message or verify panels ends
                // up visible.
                activity.lytMain.setVisibility(View.GONE);
                activity.lytLoading.setVisibility(View.GONE);
                activity.lytVerify.setVisibility(View.GONE);
                activity.lytMessage.setVisibility(View.GONE);
                AccountPrefs.Instance.setLastSignupUsername(username);
                // Email usernames get an activation message. Other usernames get the verification
                // code to text to the SMS gateway.
                if (MiscUtil.isValidEmailFormat(username))
                {
                    activity.lytMessage.setVisibility(View.VISIBLE);
                    activity.txtMessage.setText(activity.getString(R.string.signup_success_go_activate));
                }
                else
                {
                    activity.verificationCode = bundle.getString("VerificationCode");
                    activity.lytVerify.setVisibility(View.VISIBLE);
                    activity.txtVerificationCode.setText(activity.verificationCode);
                    // Locale.US fixes the formatting no matter which default locale the activity
                    // has set.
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
