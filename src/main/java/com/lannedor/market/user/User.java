/*
 * Wraps AsrUser.Instance in static calls and keeps the auth token in the shared static field
 * authToken. A successful login (resultCode 0) or a token lookup fills the cache, and logging out
 * or removing the account clears it, so the next token request goes back to AsrUser. addAccount
 * decides which extras to send to account creation. The prebuilt listeners turn login result codes
 * into toasts, and LoginResultFullDescRedirect sends code 1 back into addAccount.
 */
package com.lannedor.market.user;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannedor.account.AsrUser;
import com.lannedor.account.LoginResult;
import com.lannedor.account.OnAccountRemoveListener;
import com.lannedor.account.OnLoginResultReceivedListener;
import com.lannedor.account.OnLogoutListener;
import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.account.UserProfileInfo;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.TEA;
import com.lannedor.market.util.pref.SystemPrefs;

public class User {

	static final String LOG_TAG = "Cando2";
	
	/**
	 * A null or empty value means the next getAuthToken call asks AsrUser again; every static
	 * method reads and writes it without synchronization.
	 */
	static String authToken;

	public static boolean hasAccount()
	{
		return AsrUser.Instance.hasAccount();
	}
	
	public static Account getAccountIfExist()
	{
		return AsrUser.Instance.getAccountIfExist();
	}
	
	/**
	 * There are three paths. If the launching intent carries both caller_namespace and user_tel,
	 * they are forwarded as they are. Otherwise, if a last GPRS number is stored, it is sent
	 * encrypted under a fixed namespace. Otherwise no extras are sent.
	 */
	public static void addAccount(Activity activity, int requestId)
	{
		if(activity.getIntent().hasExtra("caller_namespace") && activity.getIntent().hasExtra("user_tel")){
			Intent intent = new Intent();
	        intent.putExtra("caller_namespace", activity.getIntent().getStringExtra("caller_namespace"));
	        intent.putExtra("user_tel", activity.getIntent().getStringExtra("user_tel"));
	        AsrUser.Instance.addAccount(activity, requestId, intent, LocaleUtil.getCurrentLocale());
		}
		else if(!TextUtils.isEmpty(SystemPrefs.getInstance().getLastGPRSTelNumber()))
		{
			Intent intent = new Intent();
	        intent.putExtra("caller_namespace", "candoNameSpace");
	        // The plaintext is the namespace string followed by the stored number, and the same
	        // namespace string serves as the TEA key.
	        intent.putExtra("user_tel", TEA.doEncrypt("candoNameSpace", "candoNameSpace" + SystemPrefs.getInstance().getLastGPRSTelNumber()));
	        AsrUser.Instance.addAccount(activity, requestId, intent, LocaleUtil.getCurrentLocale());
		}
		else
			AsrUser.Instance.addAccount(activity, requestId, LocaleUtil.getCurrentLocale());
	}
	
	public static void removeAccount(OnAccountRemoveListener listener)
	{
		// The cache is cleared before removal so that no stale token outlives the account.
		authToken = null;
		AsrUser.Instance.removeAccount(listener);
	}
	
	public static void changeUsername(Activity activity, int requestId)
	{
		AsrUser.Instance.changeUsername(activity, requestId, LocaleUtil.getCurrentLocale());
	}
	
	/**
	 * When a token is cached, the listener is called at once on the calling thread. Otherwise it
	 * is called from AsrUser's callback, after the cache has been filled.
	 */
	public static void getAuthToken(final OnResultReceivedListener listener)
	{
		if(TextUtils.isEmpty(authToken))
		{
			AsrUser.Instance.getAuthToken(new OnResultReceivedListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(Object result) {
					// The Object result is cast to String and passed to the overload below; a
					// result that is not a String throws ClassCastException.
					onResult((String) result);
				}
				
				public void onResult(String result)
				{
					authToken = result;
					listener.onResult(result);
				}
			});
		}
		else
			listener.onResult(getAuthToken());
	}
	
	/**
	 * If AsrUser returns null or empty, that value is returned and the next call tries again.
	 */
	public static String getAuthToken()
	{
		if(TextUtils.isEmpty(authToken))
			authToken = AsrUser.Instance.getAuthToken();
		return authToken;
	}
	
	public static void login(final OnLoginResultReceivedListener listener)
	{
		AsrUser.Instance.login(new OnLoginResultReceivedListener()
		{
			@Override
			public void OnLoginResult(LoginResult loginResult) {
				// Only success replaces the cache; any other code leaves the previous token in
				// place.
				if(loginResult.resultCode == 0)
					authToken = loginResult.authToken;
				listener.OnLoginResult(loginResult);
			}
		});
	}
	
	public static LoginResult login()
	{
		// This is the blocking variant; it follows the same rule as the listener form and updates
		// the cache only on resultCode 0.
		LoginResult result = AsrUser.Instance.login();
		if(result.resultCode == 0)
			authToken = result.authToken;
		return result;
	}
	
	public static void logOut()
	{
		// The cache is cleared before delegating, so a token read during logout is fetched anew.
		authToken = null;
		AsrUser.Instance.logOut();
	}
	
	public static void logOut(OnLogoutListener listener)
	{
		authToken = null;
		AsrUser.Instance.logOut(listener);
	}
	
	public static String getUserId()
	{
		return AsrUser.Instance.getUserId();
	}
	
	public static void getUserId(OnResultReceivedListener listener)
	{
		AsrUser.Instance.getUserId(listener);
	}
	
	public static String getUsername()
	{
		return AsrUser.Instance.getUsername();
	}

	public static String getNickname()
	{
		return AsrUser.Instance.getNickname();
	}
	
	public static void getNickname(OnResultReceivedListener listener)
	{
		AsrUser.Instance.getNickname(listener);
	}

	public static void setNickname(String nickname , OnResultReceivedListener listener) {
		AsrUser.Instance.setNickname(nickname,listener);
	}

	public static void getUserProfileInfo(OnResultReceivedListener listener)
	{
		AsrUser.Instance.getUserProfileInfo(listener);
	}
	
	public static void setUserProfileInfo(UserProfileInfo info, OnResultReceivedListener listener)
	{
		AsrUser.Instance.setUserProfileInfo(info, listener);
	}
	
	/**
	 * It shows a short toast on success only; every other result code is silent.
	 */
	public static final OnLoginResultReceivedListener loginResultSuccessDesc = new OnLoginResultReceivedListener() {

		@Override
		public void OnLoginResult(LoginResult loginResult) {
			if(loginResult.resultCode == 0)
				MessageToast.makeText(CandoApplication.Instance, CandoApplication.Instance.getResources().getString(R.string.Logged_In)).show(Toast.LENGTH_SHORT);
		}
	};

	public static final OnLoginResultReceivedListener loginResultFullDesc = new OnLoginResultReceivedListener() {
		
		@Override
		public void OnLoginResult(LoginResult loginResult) {
			// Codes 0 to 4 each map to one long toast; any other code shows nothing.
			switch(loginResult.resultCode)
			{
			case 0:
				MessageToast.makeText(CandoApplication.Instance,CandoApplication.Instance.getString(R.string.Logged_In)).show(Toast.LENGTH_LONG);
				break;
			case 1:
				MessageToast.makeText(CandoApplication.Instance,CandoApplication.Instance.getString(R.string.Invalid_User)).show(Toast.LENGTH_LONG);
				break;
			case 2:
				MessageToast.makeText(CandoApplication.Instance,CandoApplication.Instance.getString(R.string.Invalid_Password)).show(Toast.LENGTH_LONG);
				break;
			case 3:
				MessageToast.makeText(CandoApplication.Instance,CandoApplication.Instance.getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
				break;
			case 4:
				MessageToast.makeText(CandoApplication.Instance,CandoApplication.Instance.getString(R.string.Unknown_Error)).show(Toast.LENGTH_LONG);
				break;
			}
		}
	};
	
	public static LoginResultFullDescRedirect loginResultFullDescRedirect(Activity activity, int requestId)
	{
		return new LoginResultFullDescRedirect(activity, requestId);
	}

	/**
	 * It keeps the activity and request id so that a failed login can reopen account creation from
	 * that same screen.
	 */
	static class LoginResultFullDescRedirect implements OnLoginResultReceivedListener {

		Activity activity;
		int requestId;
		
		public LoginResultFullDescRedirect(Activity activity, int requestId)
		{
			this.activity = activity;
			this.requestId = requestId;
		}
		
		@Override
		public void OnLoginResult(LoginResult loginResult) {
			
			// Code 1, the one loginResultFullDesc shows as Invalid_User, starts addAccount instead
			// of a toast; every other code goes to loginResultFullDesc.
			if(loginResult.resultCode == 1){
				User.addAccount(activity, requestId);
			}else{
				User.loginResultFullDesc.OnLoginResult(loginResult);
			}
		}

	}
}
