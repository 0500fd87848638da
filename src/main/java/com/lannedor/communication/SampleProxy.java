/*
 * Sends credentials to a login server with its own DefaultHttpClient instead of the AbstractProxy
 * path, as form-encoded POSTs. login exchanges a username and password for a user id and a
 * nickname. isTokenValid resends the credentials with the current token as a JSESSIONID cookie and
 * reads a token back. Both report the outcome in a Bundle under "status-code": 401 and 404 pass
 * through, any status below 300 becomes 200, and other statuses and every exception become -1.
 */
package com.lannedor.communication;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.lannedor.market.local.Device;
import com.lannedor.util.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SampleProxy {
	
	HttpClient client;
	
	/**
	 * Sets a 20-second connect timeout, a 25-second read timeout and a user agent of "CanDo-" plus
	 * the app version for every request this client sends.
	 */
	public SampleProxy() {
	
		HttpParams parameters = new BasicHttpParams();
				
		//set connection timeout
    	int timeoutConnection = 20000;
    	HttpConnectionParams.setConnectionTimeout(parameters, timeoutConnection); 
    	
    	//set socket timeout
    	int timeoutSocket = 25000;
    	HttpConnectionParams.setSoTimeout(parameters, timeoutSocket);
		client = new DefaultHttpClient(parameters);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CanDo-" + User.appVersion()) ;
	}
	/**
	 * On success the Bundle holds UserID, Nickname and status 200. For example, the body
	 * "17,alice" gives UserID "17" and Nickname "alice".
	 */
	public Bundle login(String username, String password) {
		Bundle ret = new Bundle();
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("extra", "nickname"));
			
			HttpPost request = new HttpPost("http://api.example:8010/BetaCanDo/login");
			
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			HttpResponse response = client.execute(request);
			int resultCode = response.getStatusLine().getStatusCode();
			try {
				// Statuses of 300 or more other than 401 and 404 fall through to the final branch
				// and are reported as -1.
				if (resultCode == 401 ) {
					ret.putInt("status-code", 401);
				} else if (resultCode == 404) {
					ret.putInt("status-code", 404);
				} else if (resultCode < 300) {
					HttpEntity resEntity = response.getEntity();
					
					String data = EntityUtils.toString(resEntity, "UTF-8");
		
					// response body is "<user id>,<nickname>"
					String[] tokens = data.split(",");
											
					ret.putString("UserID", tokens[0]);
					ret.putString("Nickname", tokens[1]);
					ret.putInt("status-code", 200);
					
					resEntity.consumeContent();
				} else {
					ret.putInt("status-code", -1);
				}
				
			} finally {
				// Runs on every status branch, so the body is also released when it was never
				// read, as with 401, 404 and other errors.
				response.getEntity().consumeContent();
			}
			
		} catch (IOException ie) {
			// Network failures are printed and reported with the same -1 as any other failure, so
			// callers cannot tell them apart.
			ie.printStackTrace();
			ret.putInt("status-code", -1);
		} catch (Exception ex) {
			ex.printStackTrace();
			ret.putInt("status-code", -1);
		}
		return ret;
	}
	
	/**
	 * authAccount is set before the request, so it is present in the Bundle even when the call
	 * fails.
	 */
	public Bundle isTokenValid(String username, String password, String accountType, String authToken) {
		Bundle ret = new Bundle();
		ret.putString("authAccount", username);
		try {
				
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("service", accountType));
			
			HttpPost request = new HttpPost("http://api.example:8010/BetaCanDo/get-token");
			// The incoming token is sent as a session cookie, for example "JSESSIONID=abc;". The
			// response body then replaces it.
			request.setHeader("Cookie", "JSESSIONID="+authToken + ";"); 
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			HttpResponse response = client.execute(request);
			int resultCode = response.getStatusLine().getStatusCode();
			try {
				if (resultCode == 401 ) {
					ret.putInt("status-code", 401);
				} else if (resultCode == 404) {
					ret.putInt("status-code", 404);
				} else if (resultCode < 300) {
					ret.putInt("status-code", 200);
					HttpEntity resEntity = response.getEntity();
					authToken = EntityUtils.toString(resEntity, "UTF-8");
					// The raw response body becomes the token stored under
					// AccountManager.KEY_AUTHTOKEN.
					ret.putString(AccountManager.KEY_AUTHTOKEN, authToken);
					resEntity.consumeContent();
				} else {
					ret.putInt("status-code", -1);
				}
			} finally {
				response.getEntity().consumeContent();
			}
		} catch (IOException ie) {
			// Unlike login, failures here are not printed; only the -1 status records them.
			ret.putInt("status-code", -1);
		} catch (Exception ex) {
			ret.putInt("status-code", -1);
		}
		return ret;
	}
}
