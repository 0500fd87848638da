package com.lannedor.account.act;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lannedor.account.auth.AccountServiceProxy;
import com.lannedor.account.model.EmailModel;

import java.util.List;

/**
 * Sends the device account emails to the server and, on success, swaps the list for the server's
 * answer. That answer becomes the activity's local usernames.
 */
class AddAccountActivity$VerifyLocalEmailsTask extends AsyncTask<Void, Void, Boolean> {
     final AddAccountActivity activity;
     List emails;

     @Override
     protected Boolean doInBackground(Void...params) {
         boolean success = false;
         try {
             if (activity.proxy == null)
                 activity.proxy = AccountServiceProxy.newInstance();

             // Any exception, or a response without "Emails", returns false and leaves the
             // activity's list unchanged.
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
             // The suggestion watcher is attached only after verification succeeds. Setting the
             // same text again fires it once, so suggestions reflect the verified list right away.
             activity.edtUsername.addTextChangedListener(activity.usernameWatcher);
             activity.edtUsername.setText(activity.edtUsername.getText().toString());
         }
     }

     public AddAccountActivity$VerifyLocalEmailsTask (AddAccountActivity activity,  List emails) {
         this.activity = activity;
         this.emails = emails;
     }
}
