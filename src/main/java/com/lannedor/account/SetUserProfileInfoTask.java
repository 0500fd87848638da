/*
 * Sends a UserProfileInfo to AccountServiceProxy.setMyProfile on a worker thread and reports the
 * outcome on the main thread. A reply Code of 0 hands the same profile object back through
 * onResult; any other code calls onFail.
 */
package com.lannedor.account;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lannedor.account.auth.AccountServiceProxy;

class SetUserProfileInfoTask extends AsyncTask<Void, Void, Bundle>
{
    //region Constructor
    public SetUserProfileInfoTask(UserProfileInfo userProfileInfo, OnResultReceivedListener listener) {
        this.profileInfo = userProfileInfo;
        this.listener = listener;
    }
    //endregion

    //region Private Fields
    OnResultReceivedListener listener;
    AccountServiceProxy proxy;
    UserProfileInfo profileInfo;
    //endregion
    //region Override Methods
    @Override
    protected Bundle doInBackground(Void... voids) {
        if(proxy == null)
            proxy = AccountServiceProxy.newInstance();
        return proxy.setMyProfile(profileInfo);
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        super.onPostExecute(bundle);
        if(listener != null) {
            // On success the listener gets the submitted profile, not data read back from the
            // server.
            if (bundle.getInt("Code") == 0)
                listener.onResult(profileInfo);
            else
                listener.onFail();
        }
    }
    //endregion
}
