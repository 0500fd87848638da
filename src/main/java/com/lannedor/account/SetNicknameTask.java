/*
 * Asks AccountServiceProxy to change the nickname on a worker thread. Back on the main thread, it
 * stores the new nickname in the account's user data only when the reply Code was 0. In every case
 * it then passes the Boolean outcome to the listener.
 */
package com.lannedor.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;

import com.lannedor.account.auth.AccountServiceProxy;

class SetNicknameTask extends AsyncTask<String, Void, Boolean>
{
    public SetNicknameTask(Account account, OnResultReceivedListener listener) {
        this.account = account;
        this.listener = listener;
    }

    String nickname;
    Account account;
    OnResultReceivedListener listener;

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first parameter is used; it is kept in a field so onPostExecute can store it.
        nickname = params[0];
        return AccountServiceProxy.newInstance().changeNickname(nickname).getInt("Code") == 0;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(aBoolean) {
            AccountManager accountManager = AccountManager.get(AsrUser.Instance.getContext());
            accountManager.setUserData(account, "Nickname", nickname);
        }
        if(listener != null)
            listener.onResult(aBoolean);
    }
}
