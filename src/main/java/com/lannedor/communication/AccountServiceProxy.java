/*
 * Talks to a remote account service over HTTP for the app: logging in, signing up, re-checking a
 * session token, uploading device details, finding and syncing friends, and looking up purchases.
 * Every call builds name/value pairs that begin with the device's unique id and sends them through
 * the inherited execute method. It then reads the response body as UTF-8 text. Account calls
 * return an Android Bundle holding the account name and an integer "status-code". Lookup calls
 * parse the body into models and return null on failure. I/O errors go to the inherited
 * notifyError; other exceptions are printed and swallowed.
 */
package com.lannedor.communication;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.market.local.Device;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PurchasedItemModel;
import com.lannedor.market.model.UserModel;
import com.lannedor.parser.ApplicationPullParser;
import com.lannedor.parser.PurchasedItemPullParser;
import com.lannedor.parser.UserPullParser;
import com.lannedor.util.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AccountServiceProxy extends AbstractProxy {

	private static final String TAG = AccountServiceProxy.class.getSimpleName();

	/**
	 * Shared instance built lazily by instance(); it is package visible, so code in the same
	 * package can read or replace it.
	 */
	static AccountServiceProxy INSTANCE;

	/**
	 * Builds the shared proxy on the first call and hands back that same object on later calls, as
	 * long as INSTANCE is not reassigned.
	 */
	public static AccountServiceProxy instance() {
		if (INSTANCE == null) {
			INSTANCE = new AccountServiceProxy();
		}
		return INSTANCE;
	}
	
	/**
	 * Unlike instance(), returns a new proxy on every call. The class declares no instance fields
	 * of its own.
	 */
	public static AccountServiceProxy newInstance(){
		return new AccountServiceProxy();
	}

	/**
	 * Private, so proxies come only from the two factory methods above.
	 */
	private AccountServiceProxy() {
	}

	/**
	 * On success the body is read as "userId,nickname"; for example "42,Sam" stores UserID "42",
	 * Nickname "Sam" and status-code 200. Otherwise status-code is 401, 404 or -1.
	 */
	public Bundle login(String username, String password) {
		Bundle result = new Bundle();
		// Set before the request so that every returned bundle, including failure bundles, carries
		// the account name.
		result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		try {
			Log.d(TAG, "login");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("extra", "nickname"));
			HttpPost post = new HttpPost(
					"http://service.example/CanDo/service/account/login");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			try {
				// 401 and 404 are tested before the below-300 range so each keeps its own code.
				// Any other status of 300 or more falls to -1.
				if (statusCode == 401) {
					result.putInt("status-code", 401); // Invalid User/Password
				} else if (statusCode == 404) {
					result.putInt("status-code", 404);
				} else if (statusCode < 300) {
					HttpEntity entity = response.getEntity();
					String content = EntityUtils
							.toString(entity, HTTP.UTF_8);
					// Only the first two fields are used, so "42,Sam,Jr" yields Nickname "Sam". A
					// body with no comma makes record[1] throw, and the generic catch then reports
					// -1.
					String[] record = content.split(",");
					result.putString("UserID", record[0]);
					result.putString("Nickname", record[1]);
					// Stored as 200 for any status below 300, so a server 201 or 204 also reads as
					// 200 here.
					result.putInt("status-code", 200); // OK
					entity.consumeContent();
				} else {
					result.putInt("status-code", -1); // unknown
				}
			} finally {
				// Runs on every branch, so the body is released even for 401, 404 and unknown
				// codes, where it was never read.
				response.getEntity().consumeContent();
			}
		} catch (IOException e) {
			// Network or read failures are handed to notifyError and reported as -1, matching the
			// unknown-status case.
			notifyError(e);
			result.putInt("status-code", -1); // unknown
		} catch (Exception e) {
			// Any other failure, such as a body that is too short to split, is printed and also
			// reported as -1.
			e.printStackTrace();
			result.putInt("status-code", -1); // unknown
		}
		return result;
	}

	/**
	 * Uses a different code scheme from login. The result is 0 on success with the body stored as
	 * the auth token, -2 when the body says "EXIST", and -1 for an "ERROR" body, a status of 300
	 * or more, or any exception.
	 */
	public Bundle signUp(String username, String password, String nickname) {
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		try {
			Log.d(TAG, "signUp");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("nickname", nickname));
			HttpPost post = new HttpPost(
					"http://service.example/CanDo/service/account/signUp");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(post);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				// The text is already held in memory, so the stream can be released before the
				// comparisons below.
				entity.consumeContent();
				// The comparison ignores case, so "exist" also gives -2. Any other body, even an
				// empty one, is taken as the token.
				if (content.equalsIgnoreCase("EXIST")) {
					result.putInt("status-code", -2); // EXIST
				} else if (content.equalsIgnoreCase("ERROR")) {
					result.putInt("status-code", -1); // ERROR
				} else {
					result.putString(AccountManager.KEY_AUTHTOKEN, content);
					result.putInt("status-code", 0); // SUCCESS
				}
			}
			else {
				result.putInt("status-code", -1); // ERROR
			}
		} catch (IOException e) {
			notifyError(e);
			result.putInt("status-code", -1); // ERROR
		} catch (Exception e) {
			e.printStackTrace();
			result.putInt("status-code", -1); // ERROR
		}
		return result;
	}

	/**
	 * Sends the stored token as a JSESSIONID cookie, together with the credentials and the service
	 * name. A status below 300 returns the body as the new auth token with code 200. Other
	 * statuses map to 401, 404 or -1 as in login.
	 */
	public Bundle isTokenValid(String username, String password, String service, String token) {
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		try {
			Log.d(TAG, "TokenValidation");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("service", service));
			System.out.println("isTokenValid???");
			HttpPost post = new HttpPost(
					"http://service.example/CanDo/service/account/get-token");
			// The header reads "JSESSIONID=<token>;". A null token is concatenated as the text
			// "null".
			post.setHeader("Cookie", "JSESSIONID=" + token +";");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			HttpResponse response = execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			try {
				if (statusCode == 401) {
					result.putInt("status-code", 401); // Invalid User/Password
				} else if (statusCode == 404) {
					result.putInt("status-code", 404);
				} else if (statusCode < 300) {
					// The code is stored before the body is read; if reading then throws an
					// IOException, the catch overwrites it with -1.
					result.putInt("status-code", 200); // OK
					HttpEntity entity = response.getEntity();
					String jsessionid = EntityUtils.toString(entity,
							HTTP.UTF_8);
					result.putString(AccountManager.KEY_AUTHTOKEN, jsessionid);
					entity.consumeContent(); 
				} else {
					result.putInt("status-code", -1); // unknown
				}
			} finally {
				response.getEntity().consumeContent();
			}
		} catch (IOException e) {
			notifyError(e);
			result.putInt("status-code", -1); // unknown
		} catch (Exception e) {
			e.printStackTrace();
			result.putInt("status-code", -1); // unknown
		}
		return result;
	}

	/**
	 * Uploads device and user details and returns nothing, so callers learn of failures only
	 * through notifyError or the printed stack trace.
	 */
	public void postInformation() {
		try {
			Log.d(TAG, "postInformation");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("OS", "Android"));
			params.add(new BasicNameValuePair("MODEL", Device.MODEL));
			params.add(new BasicNameValuePair("MANUFACTURER", Device.MANUFACTURER));
			params.add(new BasicNameValuePair("PRODUCT", Device.PRODUCT));
			params.add(new BasicNameValuePair("DEVICE_NAME", Device.DEVICE_NAME));
			// Numeric device fields are turned into decimal strings because form pairs carry only
			// text.
			params.add(new BasicNameValuePair("SDK", Integer.toString(Device.SDK)));
			params.add(new BasicNameValuePair("DEVICE_ID", Device.DEVICE_ID));
			params.add(new BasicNameValuePair("PHONE_TYPE", Integer.toString(Device.PHONE_TYPE)));
			params.add(new BasicNameValuePair("ANDROID_ID", Device.ANDROID_ID));
			params.add(new BasicNameValuePair("DEVICE_FRIENDLY_NAME", User.deviceFriendlyName()));
			params.add(new BasicNameValuePair("NICKNAME", User.nickname()));
			params.add(new BasicNameValuePair("RELEASE", Device.RELEASE));
			params.add(new BasicNameValuePair("OPERATOR", Device.OPERATOR));
			params.add(new BasicNameValuePair("LINE_NUMBER", User.lineNumber()));
			HttpPost post = new HttpPost(
				"http://service.example/CanDo/service/account/postInfo");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(post);
			response.getStatusLine().getStatusCode();
			// Releases the response body whatever the status was.
			response.getEntity().consumeContent();
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Returns list of friends within given list of emails and phone numbers
	 */
	public List<UserModel> findFriends(List<String> listOfEmails,
			List<String> listOfPhoneNumbers) {
		try {
			Log.d(TAG, "findFriends");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			// Each address becomes its own "emails" pair under a repeated key; two addresses
			// encode as emails=a&emails=b. Empty lists send only uuid and user-id.
			for (String email: listOfEmails)
				params.add(new BasicNameValuePair("emails", email));
			// Phone numbers repeat the "lineNumbers" key in the same way.
			for (String phone: listOfPhoneNumbers)
				params.add(new BasicNameValuePair("lineNumbers", phone));
			HttpPost post = new HttpPost("http://service.example/CanDo/service/account/find-friends");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(post);
			// Only a status below 300 is parsed. Any other status falls through to return null, so
			// null means the request failed or was refused.
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				// The raw body is echoed to standard error before parsing.
				System.err.println(content);
				List<UserModel> result = UserPullParser.parse(content);
				entity.consumeContent();
				return result;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * sync friends
	 */
	public void syncFriends(String userId, List<String> friendIds) {
		try {
			Log.d(TAG, "syncFriends");			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", userId));
			for (String friendId: friendIds)
				params.add(new BasicNameValuePair("friends", friendId));
			HttpPost post = new HttpPost("http://service.example/CanDo/service/account/sync-friends");
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(post);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				entity.consumeContent();
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A GET variant: the pairs are encoded into the query string. For example, uuid "abc" and
	 * user-id "7" become "uuid=abc&user-id=7", which is appended after "?".
	 */
	public List<UserModel> getFriends(String user_id) {
		try {
			Log.d(TAG, "getFriends");
			List<NameValuePair> nvps = new LinkedList<NameValuePair>();
			nvps.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			nvps.add(new BasicNameValuePair("user-id", user_id));
		    // Encoding here escapes reserved characters in the ids before they are placed in the
		    // URL.
		    String url = URLEncodedUtils.format(nvps,"utf-8");
		    HttpGet post = new HttpGet(
		            "http://service.example/CanDo/service/account/get-friends?"+url);
			HttpResponse response = execute(post);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				System.err.println(content);
				// Uses the same parser as findFriends, so both calls yield UserModel lists in the
				// same form.
				List<UserModel> result = UserPullParser.parse(content);
				entity.consumeContent();
				return result;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the response body exactly as received, with no parsing or trimming, as the user's
	 * line number. It returns null on failure or when the status is 300 or more.
	 */
	public String getLineNumber(String user_id) {
		try {
			Log.d(TAG, "getLineNumber");
			List<NameValuePair> nvps = new LinkedList<NameValuePair>();
			nvps.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			nvps.add(new BasicNameValuePair("user-id", user_id));
		    String url = URLEncodedUtils.format(nvps,"utf-8");
		    HttpGet post = new HttpGet(
		            "http://service.example/CanDo/service/account/get-lineNumber?"+url);
			HttpResponse response = execute(post);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				return content;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Checks one item for the stored current user from User.getUserId(), not a caller-supplied id.
	 * The item id is sent as a decimal string, for example 15 becomes "15".
	 */
	public PurchasedItemModel hasPurchased(long itemId){
		try {
			Log.d(TAG, "hasPurchased");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
			
		    String url = URLEncodedUtils.format(params,"utf-8");
		    HttpGet post = new HttpGet(
		            "http://service.example/CanDo/service/account/has-purchased?"+url);
			HttpResponse response = execute(post);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				System.err.println(content);
				// The whole body is parsed into a single PurchasedItemModel, and null is returned
				// on any failure.
				PurchasedItemModel result = PurchasedItemPullParser.parse(content);
				entity.consumeContent();
				return result;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lists the packages bought by the given user and parses them with ApplicationPullParser into
	 * PackageModels. Unlike hasPurchased, the user id is passed in explicitly.
	 */
	public List<PackageModel> getPurchased(String user_id) {
		try {
			Log.d(TAG, "getPurchased");
			List<NameValuePair> nvps = new LinkedList<NameValuePair>();
			nvps.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			nvps.add(new BasicNameValuePair("user-id", user_id));
		    String url = URLEncodedUtils.format(nvps,"utf-8");
		    HttpGet post = new HttpGet(
		            "http://service.example/CanDo/service/account/purchased?"+url);
			HttpResponse response = execute(post);
			// As in the other lookups, a status of 300 or more or an exception ends in the null
			// return below.
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = response.getEntity();
				String content = EntityUtils.toString(entity, HTTP.UTF_8);
				System.err.println(content);
				List<PackageModel> result = ApplicationPullParser.parse(content);
				entity.consumeContent();
				return result;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
