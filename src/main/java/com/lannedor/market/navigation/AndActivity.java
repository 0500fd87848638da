/*
 * Base activity that the market screens extend: it applies the app locale on create, styles the
 * action bar and attaches a popup menu, and reacts to app-wide actions posted through
 * NotificationCenter. Menu picks either open other activities, tagged with a CALLER extra so the
 * opened screen shows a back-style home button that finishes it, or toggle login, after which
 * menuAdapter is refreshed so its second row reads log in or log out. Network-error and
 * new-version overlays are inflated once into the content view, then only made visible again, and
 * isDialogActive reads their visibility to decide what the back key does. An update count arriving
 * from NotificationCenter is passed through a static field to a worker thread that draws a badge
 * logo, which is then set on the home button from the UI thread.
 */
package com.lannedor.market.navigation;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.download.NotificationCenter;
import com.lannedor.download.NotificationObserver;
import com.lannedor.market.R;
import com.lannedor.market.dialogs.LoginDialog;
import com.lannedor.market.dialogs.NetworkErrorDialog;
import com.lannedor.market.dialogs.UpdateDialog;
import com.lannedor.market.activity.AboutActivity;
import com.lannedor.market.local.Device;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.setting.FriendsActivity;
import com.lannedor.market.setting.SettingActivity;
import com.lannedor.util.AppUtil;
import com.lannedor.util.LoginResult;
import com.lannedor.util.User;
import com.seldevik.BaseActivity;
import com.seldevik.util.BiDiString;
import com.seldevik.util.ColorUtils;
import com.seldevik.v4.menu.MenuRow;
import com.seldevik.v4.menu.PopupMenu;

import greendroid.widget.ActionBarItem;

import java.util.Locale;

public abstract class AndActivity extends BaseActivity implements NotificationObserver {

    /**
     * Request code for AddAccountActivity; onActivityResult matches it to retry login once an
     * account has been added.
     */
    protected static final int REQID_ADD_ACCOUNT = 9090;

    /**
     * Created in setActionBarContentView; the action bar item handler and onCreateOptionsMenu
     * dereference it, so that method must run before either.
     */
    PopupMenu menu;

    protected RelativeLayout updateNotifyLayer;

    /**
     * Static, so it is shared by every AndActivity instance; showUpdateLayer writes it and
     * CreateLogoTask.run reads it on the worker thread.
     */
    private static int updated = 0;

    /**
     * Null until the first popNetworkError call inflates it; afterwards the same view is reused
     * and only its visibility changes.
     */
    protected NetworkErrorDialog networkErrorDialog;

    /**
     * Read by onBackPressed and isDialogActive, where null counts as not showing.
     */
    LoginDialog loginDialog;
    protected UpdateDialog newVersionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so any layout or string a subclass loads after calling
        // super resolves in AppUtil.appLocale.
        changeLocale();
    }

    /**
     * Builds a crash notification whose tap starts an ACTION_SEND for text with device details in
     * the body and the crash.log path as EXTRA_STREAM.
     */
    private void prepareNotificationBar() {
        int icon = R.drawable.logo_crash;
        CharSequence tickerText = "CanDo Crashed";
        long when = System.currentTimeMillis();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(android.content.Intent.ACTION_SEND);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setType("text/*");
        notificationIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"crash@reports.example"});
        notificationIntent.putExtra(Intent.EXTRA_SUBJECT, "CanDo Crash");
        StringBuilder builder = new StringBuilder("Unexpected exception!!! \n" +
                " CanDo version : " + User.appVersion() + "\n");
        builder.append(" Android version : ").append(Device.SDK).append("\n");
        builder.append("MANUFACTURER : ").append(Device.MANUFACTURER).append("\n");
        builder.append("MODEL : ").append(Device.MODEL).append("\n");
        builder.append("PRODUCT : ").append(Device.PRODUCT).append("\n");
        builder.append("DEVICE_NAME : ").append(Device.DEVICE_NAME).append("\n");
        notificationIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        notificationIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + AppUtil.getRootDirectory() + "/crash.log"));
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification noti = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                .setContentTitle("Some problem occurred").setContentText("Email to developer").setContentIntent(contentIntent).build();
        // Android reads this pattern as a 500 ms delay followed by a 200 ms vibration.
        noti.vibrate = new long[]{500, 200};
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting again with the same tag and id replaces the earlier crash notification rather
        // than adding another.
        mNotificationManager.notify("crash", 10, noti);
    }

    protected void changeLocale() {
        Locale locale = AppUtil.appLocale;
        // Copies the AppUtil.RTL flag into BiDiString.intact so BiDiString follows the app's text
        // direction.
        BiDiString.intact = AppUtil.RTL;
        // Locale.setDefault changes the JVM-wide default, which formatting calls without an
        // explicit locale use.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void setActionBarContentView(int resID) {
        super.setActionBarContentView(resID);
        // Width and height are read from the action bar on every draw, so the painted rectangle
        // follows any size change.
        getActionBar_2().setBackgroundDrawable(new PaintDrawable() {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                int width = getActionBar_2().getWidth();
                int height = getActionBar_2().getHeight();
                Rect rect = new Rect(0, 0, width, height);
                // First pass fills the bar with the plain paint; the gradient pass below then
                // paints over the same rectangle.
                canvas.drawRect(rect, paint);
                int[] colors = new int[2];
                colors[0] = ColorUtils.getColor(R.color.home_background);
                colors[1] = ColorUtils.brighter(colors[0]);
                float[] positions = new float[2];
                positions[0] = 0;
                positions[1] = 0.5f;
                // With REPEAT and a 5-pixel span on both axes, the gradient repeats as diagonal
                // stripes: it goes from home_background to the brighter shade over the first half
                // of each period, and that shade is held for the rest, because positions end at
                // 0.5.
                Shader shader = new LinearGradient(0, 0, 5, 5, colors, positions, Shader.TileMode.REPEAT);
                paint.setShader(shader);
                canvas.drawRect(rect, paint);
            }
        });
        menu = new PopupMenu(this);
        menu.setAdapter(menuAdapter);
        menu.setListener(menuListener);
        ImageButton homeButton = getActionBar_2().getHomeButton();
        // Activities started from this menu carry CALLER, so they show the back logo and their
        // home button finishes them; a screen without the extra keeps the top logo and whatever
        // click behaviour the base class gives it.
        if (getIntent().getStringExtra("CALLER") == null) {
            homeButton.setImageResource(R.drawable.logo_top);
        } else {
            homeButton.setImageResource(R.drawable.home_logo_back);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margin is in raw pixels, not dp, so the shift differs between screen densities.
            params.bottomMargin = -15;
            homeButton.setLayoutParams(params);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView titleView = getActionBar_2().getTitleView();
        if (titleView != null) {
            titleView.setGravity(Gravity.CENTER);
        }
        // Called last, after the action bar views it may rely on have been set up.
        initGesture();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A 32-bit window format plus dithering lets the action bar gradient draw without the
        // banding of a 16-bit surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    protected void onDestroy() {
        // Observer removal happens before super.onDestroy, so no NotificationCenter action reaches
        // a destroyed activity.
        NotificationCenter.removeObserver(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Only the menu and search items are claimed here; every other id is answered by the base
        // class.
        boolean handle = true;
        if (item.getItemId() == R.id.menu_item) {
            menu.show(item.getItemView());
        } else if (item.getItemId() == R.id.finder_item) {
            onSearchRequested();
        } else {
            handle = super.onHandleActionBarItemClick(item, position);
        }
        return handle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The popup replaces the system options menu; returning false tells Android not to show
        // its own menu.
        this.menu.showFromBottom(getContentView());
        return false;
    }

    private BaseAdapter menuAdapter = new BaseAdapter() {

        // Filled from R.array.main_menu on the first getCount call; getItem reads it, so the
        // adapter expects getCount to be called before any item lookup.
        String[] items;

        @Override
        public int getCount() {
            if (items == null)
                items = getResources().getStringArray(R.array.main_menu);
            return items.length;
        }

        @Override
        public String getItem(int position) {
            // Row 1 is not taken from the array: its label follows the login state, which is why
            // each login or logout is followed by notifyDataSetChanged.
            if (position == 1)
                return User.isLoggedIn() ? getString(R.string.logout_account) : getString(R.string.login_account);
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            // A new row view is inflated for every call.
            View reInflate = LayoutInflater.from(AndActivity.this).inflate(R.layout.v4_menu_row, null);
            MenuRow container = (MenuRow) reInflate.findViewById(R.id.row);
            // Every row except the last gets MIDDLE styling; with six entries, positions 0 to 4
            // are MIDDLE and 5 is BOTTOM.
            container.setPosition(position < getCount() - 1 ? MenuRow.RowPosition.MIDDLE : MenuRow.RowPosition.BOTTOM);
            TextView text = (TextView) container.findViewById(R.id.item_text);
            text.setTypeface(AppUtil.regularFace());
            text.setGravity(AppUtil.appGravity);
            text.setText(item);
            return reInflate;
        }
    };

    /**
     * Row positions map to actions in a fixed order: 0 my stuff, 1 login toggle, 2 my stuff on
     * page 1, 3 settings, 4 friends, 5 about; reordering main_menu changes which action each label
     * triggers.
     */
    private AdapterView.OnItemSelectedListener menuListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selected = (String) menuAdapter.getItem(position);
            if (position == 0) {
                Intent intent = new Intent(AndActivity.this, MyStuffActivity.class);
                intent.putExtra("CALLER", AndActivity.class.getName());
                startActivity(intent);
            } else
                if (position == 1)
                    if (User.isLoggedIn()) {
                        User.logOut();
                        menuAdapter.notifyDataSetChanged();
                    } else {
                        // Uses the redirect callback, so a result of 1 sends the user to
                        // AddAccountActivity instead of only showing a message.
                        User.login(loginResultFullDescRedirect);
                        // Refreshed right away; the LOGIN action handled in onReceiveAction
                        // refreshes the menu again.
                        menuAdapter.notifyDataSetChanged();
                    }
                else if (position == 2) {
                    Intent intent = new Intent(AndActivity.this, MyStuffActivity.class);
                    intent.putExtra("page", 1);
                    intent.putExtra("CALLER", AndActivity.class.getName());
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(AndActivity.this, SettingActivity.class);
                    intent.putExtra("CALLER", AndActivity.class.getName());
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(AndActivity.this, FriendsActivity.class);
                    intent.putExtra("CALLER", AndActivity.class.getName());
                    startActivity(intent);
                } else if (position == 5) {
                    // No CALLER extra is added here, unlike the other menu targets.
                    startActivity(new Intent(AndActivity.this, AboutActivity.class));
                }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Without an existing account this opens settings instead of logging in; with one, it toggles
     * login using loginResultFullDesc, which reports every result as a toast and never redirects.
     */
    public void popLogin() {
        Account account = User.getAccountIfExist();
        if (account == null) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else {
            if (User.isLoggedIn()) {
                User.logOut();
                menuAdapter.notifyDataSetChanged();
            } else {
                User.login(loginResultFullDesc);
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQID_ADD_ACCOUNT && resultCode == RESULT_OK) {
            // Uses the non-redirect callback, so a second result of 1 shows a toast instead of
            // reopening AddAccountActivity.
            User.login(loginResultFullDesc);
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives feedback only when login succeeds (code 0); every other code stays silent.
     */
    protected LoginResult loginResultSuccessDesc = new LoginResult() {
        @Override
        public void OnLoginResult(int Error) {
            if (Error == 0)
                Toast.makeText(AndActivity.this, R.string.msg_loggedIn, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Codes 0 to 4 each show their own toast message; any other value shows nothing.
     */
    protected LoginResult loginResultFullDesc = new LoginResult() {
        @Override
        public void OnLoginResult(int Error) {
            switch (Error) {
                case 0:
                    Toast.makeText(AndActivity.this, R.string.msg_loggedIn, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(AndActivity.this, R.string.msg_signUp_first, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(AndActivity.this, R.string.msg_incorrect_user_pass, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(AndActivity.this, R.string.msg_server_error, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(AndActivity.this, R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Same as loginResultFullDesc except that code 1 opens AddAccountActivity for a result, which
     * onActivityResult follows up with another login.
     */
    protected LoginResult loginResultFullDescRedirect = new LoginResult() {
        @Override
        public void OnLoginResult(int Error) {
            switch (Error) {
                case 0:
                    Toast.makeText(AndActivity.this, R.string.msg_loggedIn, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Intent intent = new Intent(AndActivity.this, AddAccountActivity.class);
                    startActivityForResult(intent, REQID_ADD_ACCOUNT);
                    break;
                case 2:
                    Toast.makeText(AndActivity.this, R.string.msg_incorrect_user_pass, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(AndActivity.this, R.string.msg_server_error, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(AndActivity.this, R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * On the first call the overlay is inflated, wired to retryListener and added full size to the
     * content view; later calls only make it visible again, and popUp runs in both cases.
     */
    protected void popNetworkError() {
        if (networkErrorDialog == null) {
            networkErrorDialog = (NetworkErrorDialog) LayoutInflater.from(getBaseContext()).
                    inflate(R.layout.network_error_dialog, null);
            networkErrorDialog.prepare();
            networkErrorDialog.getRetry().setOnClickListener(retryListener);
            getContentView().addView(networkErrorDialog, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            networkErrorDialog.setVisibility(View.VISIBLE);
        }
        networkErrorDialog.popUp();
    }

    /**
     * The overlay is built once like the network-error one, but the file path is passed to popUp
     * on every call so each new version shows its own path.
     */
    protected void popNewVersionDialog(String path) {
        if (newVersionDialog == null) {
            newVersionDialog = (UpdateDialog) LayoutInflater.from(getBaseContext()).
                    inflate(R.layout.update_dialog, null);
            newVersionDialog.prepare();
            getContentView().addView(newVersionDialog, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            newVersionDialog.setVisibility(View.VISIBLE);
        }
        newVersionDialog.popUp(path);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed while any overlay is visible; only the login and network-error overlays
        // are popped out here.
        if (isDialogActive()) {
            if (loginDialog != null && loginDialog.getVisibility() == View.VISIBLE) {
                loginDialog.popOut();
            }
            if (networkErrorDialog != null && networkErrorDialog.getVisibility() == View.VISIBLE) {
                networkErrorDialog.popOut();
            }
        } else {
            super.onBackPressed();
        }
    }

    public boolean isDialogActive() {
        // Checks all three overlays; one that was never created counts as inactive.
        return (loginDialog != null && loginDialog.getVisibility() == View.VISIBLE) ||
                (networkErrorDialog != null && networkErrorDialog.getVisibility() == View.VISIBLE) ||
                (newVersionDialog != null && newVersionDialog.getVisibility() == View.VISIBLE);
    }

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through the public reloadActivity, which subclasses can override to change what
            // retry does.
            reloadActivity();
        }
    };

    private void showUpdateLayer(int count) {
        // The count travels to the worker through the static field, not as a constructor argument.
        updated = count;
        new Thread(new CreateLogoTask()).start();
    }

    /**
     * Draws the pending update count onto the update logo and shows it on the home button.
     */
    class CreateLogoTask implements Runnable {

        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = createUpdateLogo(params[0]);
            return bitmap;
        }

        /**
         * A resource bitmap cannot be drawn on, so it is copied into a mutable ARGB_8888 bitmap
         * first; if the resource is missing, the method returns null.
         */
        private Bitmap createUpdateLogo(int count) {
            Bitmap original;
            try {
                original = ((BitmapDrawable) getResources().getDrawable(R.drawable.update_logo)).getBitmap();
                Bitmap update = original.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(update);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ColorUtils.getColor(R.color.book_color));
                int x = canvas.getWidth() / 2;
                int y = canvas.getHeight() / 2;
                // Worked example at density 2 on a 96x96 logo: radius is 22 px, and centre x = 48
                // - 22 + 6 = 32, with y the same, so the badge sits up and to the left of the
                // middle.
                int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
                x -= radius;
                y -= radius;
                x += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                y += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                canvas.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(AppUtil.blackFace());
                paint.setFakeBoldText(true);
                float size = getResources().getDimension(R.dimen.text_micro_size);
                paint.setTextSize(size);
                paint.setColor(Color.WHITE);
                String text = null;
                // Non-English locales pass the digits through BiDiString.codeNumbers before
                // drawing.
                if (AppUtil.appLocale.getLanguage().equalsIgnoreCase("en"))
                    text = String.valueOf(count);
                else
                    text = BiDiString.codeNumbers(String.valueOf(count));
                int fontDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                // The text is shifted left by fontDistance for each character; at density 2 with
                // count 12, fontDistance is 10 px, so "12" starts at x = 32 - 20 = 12 with its
                // baseline at y = 42.
                canvas.drawText(text, x - text.length() * fontDistance, y + fontDistance, paint);
                return update;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void run() {
            // Raises the nice value so drawing the bitmap competes less with the UI thread.
            android.os.Process.setThreadPriority(10);
            // Reads the shared count when the thread runs, not when it was started.
            final Bitmap logo = createUpdateLogo(updated);
            // The bitmap is built off the UI thread, but views can only be changed on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton homeButton = getActionBar_2().getHomeButton();
                    homeButton.setImageBitmap(logo);

                    // New params drop the negative margin that the CALLER branch of
                    // setActionBarContentView may have set.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    homeButton.setLayoutParams(params);
                    // Replaces any earlier home click behaviour, including the finish-on-click set
                    // for CALLER screens.
                    homeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AndActivity.this, MyStuffActivity.class);
                            intent.putExtra("page", 1);
                            intent.putExtra("CALLER", AndActivity.class.getName());
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onReceiveAction(final Intent intent) {
        // Each branch below hands its work to runOnUiThread, so this method may be called from any
        // thread.
        String action = intent.getAction();
        if (action.equals("market.intent.action.NETWORK_ERROR")) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Pops only when the overlay does not exist yet or is INVISIBLE; if it is
                    // VISIBLE or GONE, it is left unchanged.
                    if (networkErrorDialog == null ||
                            networkErrorDialog.
                                    getVisibility() == View.INVISIBLE) {
                        popNetworkError();
                    }
                }
            });
        } else if (action.equals("market.intent.action.UPDATE_RECEIVED")) {
            // Instances of MyStuffActivity ignore update counts; everywhere else the count comes
            // from "update-count", defaulting to 0.
            if (!(this instanceof MyStuffActivity))
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        System.out.println("MARKET_ACTION_UPDATE_RECEIVED");
                        showUpdateLayer(intent.getIntExtra("update-count", 0));
                    }
                });
        } else if (action.equals("market.intent.action.LOGIN")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Updates the login or logout label of menu row 1.
                    menuAdapter.notifyDataSetChanged();
                }
            });
        } else if (action.equals("market.intent.action.NEW_VERSION")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popNewVersionDialog(intent.getStringExtra("file-path"));
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration runs in both onStart and onResume. Removal is in finish() and onDestroy().
        registerObservers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerObservers();
        // Refreshing here makes row 1 match a login state that changed while another screen was in
        // front.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Subscribes to the four actions that onReceiveAction handles; adding an action here also
     * needs a branch there.
     */
    protected void registerObservers() {
        NotificationCenter.registerObserver(this, "market.intent.action.NETWORK_ERROR");
        NotificationCenter.registerObserver(this, "market.intent.action.UPDATE_RECEIVED");
        NotificationCenter.registerObserver(this, "market.intent.action.LOGIN");
        NotificationCenter.registerObserver(this, "market.intent.action.NEW_VERSION");
    }

    @Override
    protected void onStop() {
        System.gc();
        super.onStop();
    }

    @Override
    public void finish() {
        // Unsubscribes as soon as finishing starts, before onDestroy also removes the observer.
        NotificationCenter.removeObserver(this);
        super.finish();
    }

    public void reloadActivity() {
        // Default retry behaviour only hides the network-error overlay; it assumes popNetworkError
        // has already created it.
        networkErrorDialog.popOut();
    }

}
