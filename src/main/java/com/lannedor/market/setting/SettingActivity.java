/*
 * Builds the settings screen, which has two sections: a user section that shows the stored
 * account, and an application section with a language choice, update options and a storage bar.
 * load() copies values from User into the widgets, and save() writes them back and starts or stops
 * MarketUpdaterService to match. Both run again through the lifecycle: load on resume, save on
 * stop and on back press. CalculateMemoryTask sums the app's root directory against the size of
 * external storage. CleanMemoryTask empties that directory and then starts a new calculation. The
 * account button switches between an add listener and a remove listener, depending on whether User
 * reports an account.
 */
package com.lannedor.market.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.account.auth.Authenticator;
import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.local.Device;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.v4.menu.ComboBox;
import com.seldevik.v4.menu.MenuAdapter;
import com.seldevik.v4.menu.MenuRow;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.io.File;
import java.text.MessageFormat;

public class SettingActivity extends AndActivity {
    public Account[] accounts;
    /**
     * Created with the activity, so posted runnables and account-removal callbacks run on that
     * thread's looper.
     */
    Handler handler = new Handler();
    /**
     * The two halves of the settings layout; most widget lookups are scoped to one of them.
     */
    RelativeLayout user, application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.setting);
        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class).setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);
        getActionBar_2().setTypeface(AppUtil.regularFace(), (int) getResources().getDimension(R.dimen.text_title_size));
        getActionBar_2().setTitle(getString(R.string.setting));

        user = (RelativeLayout) findViewById(R.id.user_fragment);
        application = (RelativeLayout) findViewById(R.id.app_fragment);
        ComboBox combo = (ComboBox) application.findViewById(R.id.language);
        combo.setAdapter(comboAdapter);
        // Any selection shows the reset message and sets the process-kill flag, so a language
        // change asks for the process to end rather than refreshing the screen.
        combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                Toast.makeText(SettingActivity.this, R.string.msg_reset, Toast.LENGTH_LONG).show();
                AppUtil.killProcess = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Fonts and listeners are set first; load() then fills values, and loadAccount() picks the
        // button's label and listener.
        prepareViews();
        load();
        loadAccount();
        ((ProgressBar) application.findViewById(R.id.free_mem_bar)).setIndeterminate(true);
        application.findViewById(R.id.used_text).setVisibility(View.INVISIBLE);

        // The bar stays indeterminate and the usage caption stays hidden until this task's
        // onPostExecute supplies real numbers.
        new CalculateMemoryTask().execute();
    }

    private void prepareViews() {

        ((TextView) findViewById(R.id.user_title)).setTypeface(AppUtil.blackFace());
        ((TextView) findViewById(R.id.app_title)).setTypeface(AppUtil.blackFace());
        ((TextView) findViewById(R.id.user_title)).setGravity(AppUtil.appGravity);
        ((TextView) findViewById(R.id.app_title)).setGravity(AppUtil.appGravity);

        ((TextView) user.findViewById(R.id.username_label)).setTypeface(AppUtil.regularFace());
        ((TextView) user.findViewById(R.id.password_label)).setTypeface(AppUtil.regularFace());
        ((TextView) user.findViewById(R.id.account_label)).setTypeface(AppUtil.regularFace());
        ((Button) user.findViewById(R.id.create_account_btn)).setTypeface(AppUtil.regularFace());
        ((EditText) user.findViewById(R.id.account)).setKeyListener(null);

        ((TextView) application.findViewById(R.id.language_label)).setTypeface(AppUtil.regularFace());
        ((TextView) application.findViewById(R.id.service_label)).setTypeface(AppUtil.regularFace());
        ((TextView) application.findViewById(R.id.update_download_label)).setTypeface(AppUtil.regularFace());
        ((Button) application.findViewById(R.id.clear_cach_btn)).setTypeface(AppUtil.regularFace());
        ((TextView) application.findViewById(R.id.mem_percent)).setTypeface(AppUtil.regularFace());
        ((TextView) application.findViewById(R.id.used_text)).setTypeface(AppUtil.regularFace());

        ((Button) application.findViewById(R.id.clear_cach_btn)).setOnClickListener(clearClicked);
    }

    private void prepareDeviceForm(RelativeLayout device) {
        ((EditText) device.findViewById(R.id.friendly_name)).setText("");
        ((EditText) device.findViewById(R.id.model)).setText(Device.MODEL);
        ((EditText) device.findViewById(R.id.manufacturer)).setText(Device.MANUFACTURER);
        ((EditText) device.findViewById(R.id.product)).setText(Device.PRODUCT);
        ((EditText) device.findViewById(R.id.device_name)).setText(Device.DEVICE_NAME);
        ((EditText) device.findViewById(R.id.device_id)).setText(Device.DEVICE_ID);
        ((EditText) device.findViewById(R.id.android_id)).setText(Device.ANDROID_ID);

        ((EditText) device.findViewById(R.id.model)).setEnabled(false);
        ((EditText) device.findViewById(R.id.manufacturer)).setEnabled(false);
        ((EditText) device.findViewById(R.id.product)).setEnabled(false);
        ((EditText) device.findViewById(R.id.device_name)).setEnabled(false);
        ((EditText) device.findViewById(R.id.device_id)).setEnabled(false);
        ((EditText) device.findViewById(R.id.android_id)).setEnabled(false);
    }

    /**
     * Maps the stored language to a combo index: "persian" is 0, "english" is 1, and any other
     * value, including unknown ones, is 2.
     */
    private void load() {
        String lang = User.language();
        ((ComboBox) application.findViewById(R.id.language)).setSelection(lang.equalsIgnoreCase("persian") ? 0 : lang.equalsIgnoreCase("english") ? 1 : 2);
        ((CheckBox) application.findViewById(R.id.active_service)).setChecked(User.isActiveUpdateService());
        ((CheckBox) application.findViewById(R.id.active_auto_download)).setChecked(User.isAutoDownloadAll());
    }

    private void save() {
        // Inverse of load(): index 2 is written as "system", so a stored value such as "german"
        // comes back as "system" after a save.
        int position = ((ComboBox) application.findViewById(R.id.language)).getSelectedIndex();
        User.language(position == 0 ? "persian" : position == 1 ? "english" : "system");
        User.activeUpdateService(((CheckBox) application.findViewById(R.id.active_service)).isChecked());
        User.autoDownloadAll(((CheckBox) application.findViewById(R.id.active_auto_download)).isChecked());
        // Reads the flag back from User after storing it, so the service state always follows what
        // was just saved.
        if (User.isActiveUpdateService())
            startService(new Intent(this, MarketUpdaterService.class));
        else stopService(new Intent(this, MarketUpdaterService.class));
    }

    @Override
    protected void onResume() {
        // Reloading on every resume overwrites unsaved widget changes with the stored values.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saving here covers leaving the screen by any route; back press also saves earlier, so a
        // back press saves twice.
        save();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        save();
        // Sends information through the account proxy after the settings are stored and before the
        // activity finishes.
        AccountServiceProxy.instance().postInformation();
        super.onBackPressed();
    }

    private MenuAdapter comboAdapter = new MenuAdapter() {
        String items[];

        @Override
        public int getCount() {
            // items is filled only here, so getItem and getText assume getCount has already run;
            // the count is fixed at three to match the indices used by load() and save().
            if (items == null)
                items = getResources().getStringArray(R.array.languages);

            return 3;
        }

        @Override
        public String getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String item = getItem(i);
            View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.combo_row, null);
            MenuRow row = ((MenuRow) v.findViewById(R.id.row));
            // Every row except the last gets the middle style, so with three rows, positions 0 and
            // 1 are MIDDLE and position 2 is BOTTOM.
            row.setPosition(i < getCount() - 1 ? MenuRow.RowPosition.MIDDLE : MenuRow.RowPosition.BOTTOM);
            TextView textView = (TextView) row.findViewById(R.id.item_text);
            textView.setTypeface(AppUtil.regularFace());
            textView.setText(item);
            return v;
        }

        @Override
        public String getText(int i) {
            return items[i];
        }
    };

    View.OnClickListener clearClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Posting to the view's queue makes the bar indeterminate while the background
            // deletion runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) application.findViewById(R.id.free_mem_bar)).setIndeterminate(true);
                }
            });
            new CleanMemoryTask().execute();
        }
    };

    class CalculateMemoryTask extends AsyncTask<Void, Void, Void> {
        long allocated, available;

        @Override
        protected Void doInBackground(Void... voids) {
            // Block size times block count is the total capacity of the volume, not its free
            // space. For example, 4096 × 2,621,440 = 10,737,418,240 bytes, or 10240 MB.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are cast to long before multiplying so large volumes do not overflow
            // int.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            available = bytesAvailable / (1024 * 1024);
            File dir = AppUtil.getRootDirectory();
            long size = getFileSize(dir);
            // Whole megabytes come from integer division, so a directory under 1 MB reports 0.
            allocated = size / (1024 * 1024);
            return null;
        }

        /**
         * Walks the tree depth-first and adds the length of every regular file; directory entries
         * add only what they contain.
         */
        public long getFileSize(File folder) {
            // Prints every folder name visited to standard output.
            System.out.println("Folder: " + folder.getName());

            long foldersize = 0;

            File[] filelist = folder.listFiles();
            // listFiles() returns null for a missing or unreadable directory
            if (filelist == null)
                return foldersize;
            for (File aFilelist : filelist) {
                if (aFilelist.isDirectory()) {
                    foldersize += getFileSize(aFilelist);
                } else {
                    foldersize += aFilelist.length();
                }
            }
            return foldersize;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 ProgressBar progressBar = (ProgressBar) application.findViewById(R.id.free_mem_bar);
                                 progressBar.setIndeterminate(false);
                                 // Max is the volume size in MB and progress is the app
                                 // directory's MB, so the fill shows the app's share of the whole
                                 // volume.
                                 progressBar.setMax((int) available);
                                 progressBar.setProgress((int) allocated);
                                 String text = " {0}MB / {1}MB";
                                 // MessageFormat formats the longs with the locale's number
                                 // format, so 12 and 10240 may come out as " 12MB / 10,240MB".
                                 text = MessageFormat.format(text, allocated, available);
                                 ((TextView) application.findViewById(R.id.mem_percent)).setText(text);
                                 application.findViewById(R.id.used_text).setVisibility(View.VISIBLE);
                             }
                         }
            );
        }
    }

    class CleanMemoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            File dir = AppUtil.getRootDirectory();
            // Deletes everything under the root but keeps the root directory itself; a null or
            // missing root does nothing.
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0)
                    for (File file : files) {
                        // A directory is emptied first because File.delete() returns false for a
                        // non-empty directory; failures are ignored.
                        if (file.isDirectory()) cleanDir(file);
                        file.delete();
                    }
            }
            return null;
        }

        /**
         * Recursive helper that empties myDir and leaves it in place for the caller to delete.
         */
        private void cleanDir(File myDir) {
            if (myDir != null && myDir.exists()) {
                File[] files = myDir.listFiles();
                if (files != null && files.length > 0)
                    for (File file : files) {
                        if (file.isDirectory()) cleanDir(file);
                        file.delete();
                    }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Recomputes usage after the deletion, which also takes the bar out of its
            // indeterminate state.
            new CalculateMemoryTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the request code used by lsnrAddAccount, so this runs only when
        // AddAccountActivity returns OK.
        if (resultCode == RESULT_OK && requestCode == 999) {
            // Refreshes the account row first, then replaces the current login by logging out and
            // logging in with loginResultFullDesc.
            loadAccount();
            User.logOut();
            User.login(loginResultFullDesc);
        }

    }

    View.OnClickListener lsnrAddAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, AddAccountActivity.class);
            startActivityForResult(intent, 999);
        }
    };

    View.OnClickListener lsnrRemoveAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when User reports no account.
            final Account account = User.getAccountIfExist();
            if (account != null) {
                System.out.println("Removing Account...");
                // The user is logged out before the removal request is sent, whatever the
                // request's outcome.
                User.logOut();
                // This static flag stays true until the callback runs and is cleared on the UI
                // thread.
                Authenticator.allowToRemove = true;
                // The callback is delivered through the activity's handler; the future's result is
                // never read, so the row is reloaded whether or not removal succeeded.
                AccountManager.get(SettingActivity.this).removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Authenticator.allowToRemove = false;
                                loadAccount();
                                System.out.println("Removing Account Done.");
                            }
                        });

                    }
                }, handler);
            }


        }
    };

    /**
     * With no account, the button offers to add one and the account field is cleared. Otherwise it
     * offers removal and shows the account name. The account field ignores typing because
     * prepareViews removed its key listener.
     */
    void loadAccount() {
        Account account = User.getAccountIfExist();
        if (account == null) {
            ((Button) user.findViewById(R.id.create_account_btn)).setText(getResources().getString(R.string.add_account));
            user.findViewById(R.id.create_account_btn).setOnClickListener(lsnrAddAccount);
            ((EditText) user.findViewById(R.id.account)).setText("");
        } else {
            ((Button) user.findViewById(R.id.create_account_btn)).setText(getResources().getString(R.string.remove_account));
            user.findViewById(R.id.create_account_btn).setOnClickListener(lsnrRemoveAccount);
            ((EditText) user.findViewById(R.id.account)).setText(account.name);
        }
    }
}
