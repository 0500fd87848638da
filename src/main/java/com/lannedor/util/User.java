/*
 * Static facade over the app's two private SharedPreferences files and its first account in
 * AccountManager. open must run first: it stores the context and opens both files, and every
 * preference method dereferences them. Setters commit at once and refresh a cached static copy.
 * The auto-download, recommendation and friend lists are single strings of ';'-joined entries,
 * edited through hasEntry and withoutEntry. login works with UserGetDataTask: when the account
 * lacks a UserID, the task fetches it and gettingUserData makes further login calls only show a
 * toast; otherwise the cached token is replaced and the outcome is reported through LoginResult.
 */
package com.lannedor.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.download.NotificationCenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class User {

    public static final int LOGIN_OK             = 0;
    public static final int LOGIN_INVALID_USER   = 1;
    public static final int LOGIN_INVALID_PASSWORD = 2;
    public static final int LOGIN_SERVER_ERROR   = 3;
    public static final int LOGIN_UNKNOWN_ERROR  = 4;

    /**
     * Set by open. Every account call and the toasts use it, and getAccountIfExist returns null
     * while it is unset.
     */
    static Context mContext;
    public static int versionCode;
	static String appVersion,language;
	static SharedPreferences pref,cardPref;
    /**
     * Cached copies of the stored preferences, refreshed by each getter and setter; the preference
     * file stays the value that counts.
     */
    static String autoDownloads,recommendation,friends,deviceFriendlyName;
    static boolean activeUpdateService,autoDownloadAll,autoLogin;

    /**
     * volatile because UserGetDataTask writes it on a background thread while login reads it on
     * the calling thread.
     */
    static volatile boolean gettingUserData = false;
    /**
     * Created when the class loads, so it is bound to the looper of that thread; login's account
     * callback runs there.
     */
    static Handler handler = new Handler();

    /**
     * Must run before any preference method. appVersion takes the form "versionName#versionCode",
     * for example "1.4#14". If the package lookup fails, appVersion and versionCode keep their
     * earlier values.
     */
    @SuppressWarnings("deprecation")
    public static void open(Context con) {
        mContext = con;
        pref = con.getSharedPreferences("com.lannedor.market", Context.MODE_PRIVATE);
        cardPref = con.getSharedPreferences("com.lannedor.market#cards", Context.MODE_PRIVATE);
        try {
            PackageInfo pInfo = con.getPackageManager().getPackageInfo("com.lannedor.market", 0);
            appVersion = pInfo.versionName + "#" + pInfo.versionCode;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True until open has run.
     */
    public static boolean notOpened(){
        return pref==null;
    }

    /**
     * Each string getter returns "" when its key was never written.
     */
    public static String user() {
        return pref.getString("username", "");
    }

    /**
     * commit writes synchronously and its success result is ignored; every setter here follows the
     * same pattern.
     */
    public static void user(String username) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", username);
        editor.commit();
    }

    public static String password() {
        return pref.getString("password", "");
    }

    public static void password(String password) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("password", password);
        editor.commit();
    }

    public static String nickname() {
        return pref.getString("nickname", "");
    }

    public static void nickname(String nickname) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nickname", nickname);
        editor.commit();
    }

    public static String lineNumber() {
        return pref.getString("line-number", "");
    }

    public static void lineNumber(String username) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("line-number", username);
        editor.commit();
    }

    /**
     * Writes all three keys in one commit, and a null nickname is stored as "".
     */
    public static void save(String u, String p, String n) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", u);
        editor.putString("password", p);
        editor.putString("nickname", n == null ? "" : n);
        editor.commit();
    }

    public static boolean isReverse(){
        return pref.getBoolean("REVERSE-TEXT",false);
    }

    public static void isReverse(boolean isReverse){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("REVERSE-TEXT", isReverse);
        editor.commit();
    }

    public static boolean isReverseNumbers(){
        return pref.getBoolean("REVERSE-NUMBERS",false);
    }

    public static void isReverseNumbers(boolean isReverse){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("REVERSE-NUMBERS", isReverse);
        editor.commit();
    }

    /**
     * Defaults to true until a value is written.
     */
    public static boolean isFirstTime(){
        return pref.getBoolean("FIRST-TIME",true);
    }

    public static void isFirstTime(boolean isFirstTime){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FIRST-TIME", isFirstTime);
        editor.commit();
    }

    public static String appVersion(){
        return appVersion;
    }



    /**
     * Defaults to "system". AppUtil.recognizeLocaleAndDirection compares the value with "english",
     * "persian" and "system".
     */
    public static String language(){
        language = pref.getString("LANGUAGE","system");
        return language;
    }

    public static void language(String lan){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("LANGUAGE",lan);
        editor.commit();
        language =lan;
    }

    /**
     * Reads the stored value each time and refreshes the cached field; the other flag and list
     * getters below do the same.
     */
    public static boolean isActiveUpdateService(){
        activeUpdateService = pref.getBoolean("ACTIVE-UPDATE-SERVICE",false);
        return  activeUpdateService;
    }

    public static void activeUpdateService(boolean active){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ACTIVE-UPDATE-SERVICE",active);
        editor.commit();
        activeUpdateService =active;

    }

    public static boolean isAutoDownloadAll(){
        autoDownloadAll = pref.getBoolean("AUTO-DOWNLOAD-ALL",false);
        return autoDownloadAll;
    }

    public static void autoDownloadAll(boolean downloadAll){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("AUTO-DOWNLOAD-ALL",downloadAll);
        editor.commit();
        autoDownloadAll =  downloadAll;
    }

    public static boolean isAutoLogin(){
        return true;
    }

    public static void autoLogin(boolean autoL){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("AUTO-LOGIN",autoL);
        editor.commit();
        autoLogin =  autoL;
    }

    public static String autoDownloads(){
        autoDownloads = pref.getString("AUTO-DOWNLOADS","");
        return autoDownloads;
    }

    public static void autoDownloads(String list){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("AUTO-DOWNLOADS",list);
        editor.commit();
        autoDownloads=list;
    }

    /**
     * Matches whole entries of the ';'-joined list, so "com.a" does not match when "com.ab" is stored.
     */
    public static boolean isAutoDownload(String packageName){
        return hasEntry(autoDownloads(), packageName);
    }

    /**
     * Adding appends ";name", so the first entry gets a leading ';'. Removing deletes the whole
     * entry. For example, removing b from ";a;b;c" gives ";a;c".
     */
    public static void addAutoDownload(String packageName,boolean add){
        if(add){
            if(!isAutoDownload(packageName))
                autoDownloads(autoDownloads()+";"+packageName);
        }
        else {
            if(isAutoDownload(packageName))
                autoDownloads(withoutEntry(autoDownloads(), packageName));
        }

    }

    /**
     * Wraps the list in ';' so every entry, the first and last included, is bounded on both sides.
     * For example, ";a;b" becomes ";;a;b;", which contains ";b;" but not ";ab;".
     */
    private static boolean hasEntry(String list, String entry){
        return (";"+list+";").contains(";"+entry+";");
    }

    /**
     * Replaces the bounded entry with a single ';' and then strips the two added ends. For
     * example, removing b from "b" leaves ";" after the replace; its length is 1, so the result is
     * "".
     */
    private static String withoutEntry(String list, String entry){
        String rest = (";"+list+";").replace(";"+entry+";",";");
        return rest.length()>1 ? rest.substring(1,rest.length()-1) : "";
    }

    public static String deviceFriendlyName(){
        deviceFriendlyName = pref.getString("DEVICE-FRIENDLY-NAME","");
        return deviceFriendlyName;
    }

    public static void deviceFriendlyName(String name){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DEVICE-FRIENDLY-NAME",name);
        editor.commit();
        deviceFriendlyName = name;
    }

    public static String recommendation(){
        recommendation = pref.getString("RECOMMENDATION","");
        return recommendation;
    }

    public static void recommendation(String list){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("RECOMMENDATION",list);
        editor.commit();
        recommendation=list;
    }

    /**
     * Uses the same whole-entry matching as isAutoDownload, on the recommendation list.
     */
    public static boolean isRecommended(String packageName){
        return hasEntry(recommendation(), packageName);
    }

    /**
     * Adding skips names already present and removing skips names that are absent, so neither
     * direction writes when nothing would change.
     */
    public static void addRecommendation(String packageName,boolean add){
        if(add){
            if(!isRecommended(packageName))
                recommendation(recommendation()+";"+packageName);
        }
        else {
            if(isRecommended(packageName))
                recommendation(withoutEntry(recommendation(), packageName));
        }

    }

    public static String friends(){
        friends = pref.getString("FRIENDS","");
        return friends;
    }

    public static void friends(String list){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FRIENDS",list);
        editor.commit();
        friends=list;
    }

    /**
     * Uses whole-entry matching on the friends list.
     */
    public static boolean isFriend(String friend){
        return hasEntry(friends(), friend);
    }

    /**
     * Follows the same add and remove rules as addRecommendation, on the friends list.
     */
    public static void addFriend(String friend,boolean add){
        if(add){
            if(!isFriend(friend))
                friends(friends()+";"+friend);
        }
        else {
            if(isFriend(friend))
                friends(withoutEntry(friends(), friend));
        }

    }

    public static void lastSync(long time){
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("LAST-SYNC",time);
        editor.commit();
    }

    /**
     * Returns 0 when no sync has been recorded.
     */
    public static long lastSync(){
        return pref.getLong("LAST-SYNC",0);
    }

    /**
     * Returns every value in the cards file. The order follows the map's iteration, not the
     * numeric keys.
     */
    public static ArrayList<String> cards(){
        Collection<String> setValues=(Collection<String>) cardPref.getAll().values();
        return new ArrayList<String>(setValues);
    }

    /**
     * Clears the file first, so the new list replaces all earlier cards. Keys come from indexOf,
     * which gives the first index of equal strings, so ["x","y","x"] stores only keys "0" and "1".
     */
    public static void cards(ArrayList<String> cards){
        SharedPreferences.Editor editor = cardPref.edit();
        editor.clear();
        for(String card : cards)
            editor.putString(String.valueOf(cards.indexOf(card)), card);

        editor.commit();
    }

    /**
     * Needs open to have run. With no account it reports LOGIN_INVALID_USER. While user data is
     * being fetched, or when the account has no UserID yet, it only shows a toast (starting
     * UserGetDataTask in the second case) and returns without calling loginResult, so the caller
     * must call login again later.
     */
    public static void login(final LoginResult loginResult) {
        System.out.println("Logging in...");
        final Account acc = getAccountIfExist();
        if (acc == null) {
            if (loginResult != null)
                loginResult.OnLoginResult(LOGIN_INVALID_USER);
            return;
        }
        if (gettingUserData) {
            Toast.makeText(mContext, "Getting User Data...Please Wait", Toast.LENGTH_LONG).show();
            return;
        }
        String userId = getUserId();
        if (userId == null || userId.trim().length() == 0) {
            Toast.makeText(mContext, "Getting User Data...Please Wait", Toast.LENGTH_LONG).show();
            gettingUserData = true;
            UserGetDataTask task = new UserGetDataTask();
            task.execute();
            return;
        }
        // Invalidating the cached token first makes getAuthToken go to the authenticator for a
        // fresh token instead of returning the cached one.
        logOut();
        AccountManager.get(mContext).getAuthToken(
				acc, // Account retrieved using getAccountsByType()
                "Cando", // Auth token type
                true, // Notify the user if authentication fails
                new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bnd = future.getResult();
                            // A bundle carrying KEY_INTENT counts as a failed login, and its
                            // status-code extra picks the result: 404 or a missing code gives
                            // LOGIN_INVALID_USER, 401 gives LOGIN_INVALID_PASSWORD, and anything
                            // else gives LOGIN_UNKNOWN_ERROR.
                            if (bnd.containsKey(AccountManager.KEY_INTENT)) {
                                Intent it = (Intent) bnd.get(AccountManager.KEY_INTENT);
                                int sc = it.getIntExtra("status-code", -1);
                                if (sc == 404) {
                                    if (loginResult != null)
                                        loginResult.OnLoginResult(LOGIN_INVALID_USER);
                                } else if (sc == 401) {
                                    if (loginResult != null)
                                        loginResult.OnLoginResult(LOGIN_INVALID_PASSWORD);
                                } else if (sc == -1) {
                                    if (loginResult != null)
                                        loginResult.OnLoginResult(LOGIN_INVALID_USER);
                                } else {
                                    if (loginResult != null)
                                        loginResult.OnLoginResult(LOGIN_UNKNOWN_ERROR);
                                }
                            } else {
                                // Without KEY_INTENT the login counts as successful, and the LOGIN
                                // intent goes to NotificationCenter before the callback runs.
                                NotificationCenter.notify("market.intent.action.LOGIN", new Intent("market.intent.action.LOGIN"));
                                if (loginResult != null)
                                    loginResult.OnLoginResult(LOGIN_OK);

                            }
                        } catch (OperationCanceledException e) {
                            // Each account manager exception is printed and reported as
                            // LOGIN_UNKNOWN_ERROR.
                            e.printStackTrace();
                            if (loginResult != null)
                                loginResult.OnLoginResult(LOGIN_UNKNOWN_ERROR);
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                            if (loginResult != null)
                                loginResult.OnLoginResult(LOGIN_UNKNOWN_ERROR);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (loginResult != null)
                                loginResult.OnLoginResult(LOGIN_UNKNOWN_ERROR);
                        }

                    }
                },
                handler);

    }

    /**
     * Only invalidates the cached token of the type login uses; the account and its stored user
     * data remain.
     */
    public static void logOut() {
        Account acc = getAccountIfExist();
        String authToken = AccountManager.get(mContext).peekAuthToken(acc, "Cando");
        System.out.println("Logging Out");
        AccountManager.get(mContext).invalidateAuthToken("com.lannedor.account.authentication", authToken);
    }

    /**
     * Checks only the cached token, without any network call, and is true only when that token is
     * non-blank.
     */
    public static boolean isLoggedIn() {
        Account acc = getAccountIfExist();
        if (acc != null) {
            String authToken = AccountManager.get(mContext).peekAuthToken(acc, "Cando");
            if (authToken != null && authToken.trim().length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Returns either the Account or, after starting AddAccountActivity, reqCode boxed as an
     * Integer, so callers must check the type. The outcome of the started activity comes back to
     * act with that request code.
     */
    public static Object getAccount(Activity act, int reqCode) {
        Object result = getAccountIfExist();
        if (result == null) {
            Intent it = new Intent(act, AddAccountActivity.class);
            act.startActivityForResult(it, reqCode);
            return reqCode;
        }
        return result;
    }

    /**
     * Returns the first account of the app's account type, or null before open or when no such
     * account exists.
     */
    public static Account getAccountIfExist() {
        Account resultAcc = null;
        if (mContext != null) {
            AccountManager acm = AccountManager.get(mContext);
            Account[] accounts = acm.getAccountsByType("com.lannedor.account.authentication");
            if (accounts != null && accounts.length > 0) {
                resultAcc = accounts[0];
            }
        }
        return resultAcc;
    }

    /**
     * Returns "" with no account. With an account but no stored UserID, AccountManager.getUserData
     * returns null, which login treats the same as blank.
     */
    public static String getUserId() {
        Account acc = getAccountIfExist();
        if (acc != null)
            return AccountManager.get(mContext).getUserData(acc, "UserID");
        return "";
    }

    public static String getNickname() {
        Account acc = getAccountIfExist();
        if (acc != null)
            return AccountManager.get(mContext).getUserData(acc, "Nickname");
        return "";
    }

    /**
     * peekAuthToken returns only a cached token and never contacts the authenticator, so the
     * result can be null.
     */
    public static String getAccessToken() {
        return getAccessToken("Cando");
    }

    public static String getAccessToken(String authTokenType) {
        Account acc = getAccountIfExist();
        if (acc != null)
            return AccountManager.get(mContext).peekAuthToken(acc, authTokenType);
        return "";
    }

    /**
     * Runs the login call on a background thread, then stores the returned UserID and Nickname in
     * the account's user data on the main thread.
     */
    public static class UserGetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            String[] result = null;
            try {
                // Set by login before the task starts, set again here, and cleared on the main
                // thread after the task ends.
                // While set, login only shows a toast.
                gettingUserData = true;
                // Waits 1.5 seconds before contacting the service.
                SystemClock.sleep(1500);
                Account acc = getAccountIfExist();
                if (acc != null) {
                    String username = acc.name;
                    String password = AccountManager.get(mContext).getPassword(acc);
                    Bundle bnd = AccountServiceProxy.instance().login(username, password);
                    // Only status 200 yields a result. Any other code, or an exception, returns
                    // null and leaves the user data unchanged.
                    int sc = bnd.getInt("status-code");
                    System.out.println("UserGetDataTask SC=" + sc);
                    if (sc == 200) {
                        System.out.println("UserGetDataTask Result=" + bnd.getString("UserID") + " " + bnd.getString("Nickname"));
                        result = new String[]{bnd.getString("UserID"), bnd.getString("Nickname")};
                    }
                }
            } catch (Exception e) {
                System.out.println("UserGetDataTask.doInBackground: failed!!!");
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] resData) {
            // Cleared whatever the result, so login stops showing the toast. The user data is
            // written only when both values are non-null and the account still exists.
            gettingUserData = false;
            if (resData != null && resData.length == 2 && resData[0] != null && resData[1] != null) {
                Account acc = getAccountIfExist();
                if (acc != null) {
                    AccountManager.get(mContext).setUserData(acc, "UserID", resData[0]);
                    AccountManager.get(mContext).setUserData(acc, "Nickname", resData[1]);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Also clears the flag on cancellation, since onPostExecute is not called for a
            // cancelled task.
            gettingUserData = false;
        }
    }
}
