package com.lannedor.account.act;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.model.EmailModel;

import java.util.List;

/**
 * Checks the device account emails with the server and replaces the activity's list on success. No
 * watcher is attached here because initLayout already attached the suggestion watcher.
 */
class ChangeUsernameActivity$VerifyLocalEmailsTask extends AsyncTask<Void, Void, Boolean> {
     final ChangeUsernameActivity activity;
     List emails;

     public ChangeUsernameActivity$VerifyLocalEmailsTask (ChangeUsernameActivity activity,  List emails) {
         this.activity = activity;
         this.emails = emails;
    }

     @Override
     protected Boolean doInBackground(Void...params) {
         boolean success = false;
         try {
             if (activity.proxy == null)
                 activity.proxy = AccountServiceProxy.newInstance();

             // Any exception, or a response without "Emails", keeps the unverified device list in
             // place.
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
         }
     }
}
