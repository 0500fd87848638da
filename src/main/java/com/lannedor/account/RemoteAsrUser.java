package com.lannedor.account;

import android.app.Activity;
import android.content.Intent;

import com.lannedor.account.act.AddAccountActivity;
import com.lannedor.account.act.ChangeUsernameActivity;

import java.util.Locale;

/**
 * IAsrUser for an account authenticator hosted by another package. Accounts, tokens and user data
 * go through AccountManager as in LocalAsrUser; the sign-in and change-username screens are those
 * of the hosting package, opened by their actions.
 */
class RemoteAsrUser extends LocalAsrUser {

    @Override
    public void addAccount(Activity activity, int requestCode, Locale forceLocale) {
        if(getAccountIfExist() == null) {
            Intent intent = new Intent(AddAccountActivity.ACTION_ADD_ACCOUNT);
            intent.putExtra("Locale", forceLocale);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void addAccount(Activity activity, int requestCode, Intent intent, Locale forceLocale) {
        if(getAccountIfExist() == null) {
            Intent newIntent = new Intent(AddAccountActivity.ACTION_ADD_ACCOUNT);
            newIntent.putExtra("Locale", forceLocale);
            newIntent.putExtras(intent);
            activity.startActivityForResult(newIntent, requestCode);
        }
    }

    @Override
    public void changeUsername(Activity activity, int requestCode, Locale forceLocale) {
        if (getAccountIfExist() != null) {
            Intent intent = new Intent(ChangeUsernameActivity.ACTION_CHANGE_USERNAME);
            intent.putExtra("Locale", forceLocale);
            if(requestCode <= 0)
                activity.startActivity(intent);
            else
                activity.startActivityForResult(intent, requestCode);
        }
    }
}
