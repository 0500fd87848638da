/*
 * Fetches the signed-in user's profile from AccountServiceProxy on a worker thread. It then turns
 * the reply bundle into a UserProfileInfo for the listener on the main thread. A reply "Code" of 0
 * means success, and any other code calls onFail. Gender and BirthDate are copied only when their
 * keys are present, so absent keys leave those fields as the new UserProfileInfo set them.
 */
package com.lannedor.account;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lannedor.account.auth.AccountServiceProxy;

class GetUserProfileInfoTask extends AsyncTask<Void, Void, Bundle>
{
    //region Constructor
    public GetUserProfileInfoTask(OnResultReceivedListener listener) {
        this.listener = listener;
    }
    //endregion

    //region Private Fields
    OnResultReceivedListener listener;
    AccountServiceProxy proxy;
    //endregion
    //region Override Methods
    @Override
    protected Bundle doInBackground(Void... voids) {
        // The proxy is created on the worker thread on first use and kept for this task instance.
        if(proxy == null)
            proxy = AccountServiceProxy.newInstance();
        return proxy.getMyProfile();
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        super.onPostExecute(bundle);
        if(listener != null) {
            if (bundle.getInt("Code") == 0) {
                UserProfileInfo info = new UserProfileInfo();
                info.nickname = bundle.getString("Nickname");
                info.fullname = bundle.getString("FullName");
                if (bundle.containsKey("Gender")) {
                    info.gender = bundle.getInt("Gender");
                }
                if (bundle.containsKey("BirthDate")) {
                    info.birthDate = bundle.getLong("BirthDate");
                }
                listener.onResult(info);
            }
            else
                listener.onFail();
        }
    }
    //endregion
}
