package com.lannedor.account.act;

import android.app.Activity;
import android.content.Context;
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
 * Sends the username change and handles response codes as signup does: 0 is success, 1 is network,
 * -1 is server or missing code, 4 and 5 mean taken, and anything else is unknown.
 */
class ChangeUsernameActivity$ChangeUsernameTask extends AsyncTask<Void, Void, Bundle>
{
    public ChangeUsernameActivity$ChangeUsernameTask(ChangeUsernameActivity activity, String username, boolean verified)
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
        // Verification is requested only when the new username is not already verified.
        Bundle bundle = activity.proxy.changeUsername(username, !verified, MiscUtil.isValidEmailFormat(username));
        return bundle;
    }

    protected void onPostExecute(Bundle bundle)
    {
        super.onPostExecute(bundle);

        int requestType = bundle.getInt("Code", -1);
        switch (requestType)
        {
        case 0:
            // On every success the result is RESULT_OK, the new username is remembered and the
            // user is asked to log in again, whether or not verification follows.
            activity.setResult(Activity.RESULT_OK);
            AccountPrefs.Instance.setLastSignupUsername(username);
            MessageToast.makeText(activity, activity.getString(R.string.logout_login_again)).show(Toast.LENGTH_LONG);
            // A verified change closes the screen. Otherwise the screen stays open to show the
            // activation notice or the SMS code.
            if (verified)
                activity.finish();
            else {
                // All panels are hidden first so only the matching one is shown.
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
                    activity.verificationCode = bundle.getString("VerificationCode");
                    activity.lytVerify.setVisibility(View.VISIBLE);
                    activity.txtVerificationCode.setText(activity.verificationCode);
                    // Locale.US fixes the formatting regardless of the default locale set in
                    // updateLang.
                    activity.txtMessageVerify.setText(String.format(Locale.US, activity.getString(R.string.username_changed_send_verification), AccountPrefs.Instance.getSMSGateway()));

                    // Offer sending the SMS only when a usable SIM is present
                    TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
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
        // This case is last, so the missing break lets nothing fall through.
        default:
            activity.lytLoading.setVisibility(View.GONE);
            MessageToast.makeText(activity, activity.getString(R.string.Unknown_Error)).show(Toast.LENGTH_LONG);
        }
    }
}
