/*
 * Asks a payment service whether the current user and device own an in-app item, in two HTTP steps
 * through one shared client. checkPurchased posts the device, user, app and item ids as a UTF-8
 * form, with the access token sent as a JSESSIONID cookie, and reads the reply body. A non-blank
 * body other than "false" is passed to verifyPurchase as an invoice id. verifyPurchase sends the
 * same ids plus that invoice in a GET query and expects the body to echo the invoice back. Every
 * outcome is folded into one of the RESULT_ codes.
 */
package com.lannedor.market.payment;

import android.util.Log;

import com.lannedor.communication.AbstractProxy;
import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.market.local.Device;
import com.lannedor.util.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PaymentUtil {
	/**
	 * Log lines from this class carry AccountServiceProxy's simple name as their tag.
	 */
	private static final String TAG = AccountServiceProxy.class.getSimpleName();
	public final static String URL_IS_PURCHASED = "http://payments.example/CanDo/service/in-app/protected/is-purchased"; 
	public final static String URL_CHECK_PURCHASE = "http://payments.example/CanDo/service/in-app/protected/check-purchase"; 
	public final static String URL_VERIFY_PURCHASED = "http://payments.example/CanDo/service/in-app/protected/verify-purchase-voucher"; 
	
	/**
	 * Outcome codes of checkPurchased; the network code covers both IOExceptions and check replies
	 * with status 300 or above.
	 */
	public final static int RESULT_ERROR_UNKNOWN = 0;
	public final static int RESULT_ERROR_NETWORK = 1;
	public final static int RESULT_PURCHASED = 2;
	public final static int RESULT_NOT_PURCHASED = 3;
	
	
	
	/**
	 * One client is built per instance and reused for both requests; the shared instance below is
	 * created when the class loads.
	 */
	HttpClient client;
	/**
	 * Timeouts in milliseconds: 20 s to connect and 25 s of socket silence before a read fails.
	 */
	static final int timeoutConnection = 20000;
	static final int timeoutSocket = 25000;
	
	static PaymentUtil instance = new PaymentUtil();
	public static PaymentUtil getInstance(){
		return instance;
	}
	
	public PaymentUtil() {
		HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	 	client = new DefaultHttpClient(httpParameters);
	 	// Every request from this client carries a user agent of "CanDo-" plus the app version.
	 	client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CanDo-" + User.appVersion());	
	}
	
	public int checkPurchased(long appId,long itemId){
		int status;
		try {
			Log.d(TAG, "Payment checkPurchase?");
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device-id", Device.uniqueId()));
			nameValuePairs.add(new BasicNameValuePair("user-id", User.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("app-id", Long.toString(appId)));
			nameValuePairs.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
			HttpPost req = new HttpPost(URL_CHECK_PURCHASE);
			req.setHeader("Cookie","JSESSIONID=" + User.getAccessToken() + ";");
			req.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			System.out.println("CheckPurchase: " + URL_CHECK_PURCHASE + "?"
					+ URLEncodedUtils.format(nameValuePairs, "utf-8"));
			AbstractProxy.toServer(req);
			HttpResponse response = client.execute(req);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("CheckPurchase Status-Code=" + statusCode);
			// Any status below 300 counts as a reply; 300 and above give RESULT_ERROR_NETWORK
			// without the body being read.
			if (statusCode < 300) {
		    	String  res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		    	System.out.println("CheckPurchase Res=" + res);
		    	// A blank body means not purchased, and a body of "false" in any letter case means
		    	// an unknown error. Anything else is taken as the invoice id to verify: body
		    	// "INV7" leads to verifyPurchase(appId, itemId, "INV7"), with the body passed
		    	// untrimmed.
		    	if(res == null || "".equals(res.trim()))
		    		status = RESULT_NOT_PURCHASED;
		    	else if("false".equalsIgnoreCase(res.trim()))
		    		status = RESULT_ERROR_UNKNOWN; 
		    	else{
		    		int result = verifyPurchase(appId, itemId, res);
		    		// Only a verify result of 1 means purchased. A result of 0 (invoice not
		    		// echoed), -1 or -2 becomes RESULT_ERROR_UNKNOWN, so a network failure during
		    		// verification is not reported as RESULT_ERROR_NETWORK.
		    		if(result > 0)
		    			status =  RESULT_PURCHASED;
		    		else
		    			status =  RESULT_ERROR_UNKNOWN;
		    	}
		    	
			}else{
				status =  RESULT_ERROR_NETWORK;
			}
		} catch(IOException e){
			// IOExceptions, timeouts from the client included, map to a network error; any other
			// exception maps to unknown.
			status =  RESULT_ERROR_NETWORK;
			e.printStackTrace();
		
		}catch (Exception e) {
			status =  RESULT_ERROR_UNKNOWN;
			e.printStackTrace();
		
		}
		return status;
	}
	
	//-1 network error -2 unknown error 0 no 1 yes
	public int verifyPurchase(long appId , long itemId ,  String invoiceId){ 
		try {
			Log.d(TAG, "Payment Verify Purchase");
			String urlStr = URL_VERIFY_PURCHASED;  
			urlStr += "?user-id=" + User.getUserId();
			urlStr += "&app-id=" + appId;
			urlStr += "&item-id=" + itemId;
			urlStr += "&device-id=" + Device.uniqueId();
			urlStr += "&invoice-id=" + invoiceId;
			
			HttpGet get = new HttpGet(urlStr);
			get.setHeader("Cookie","JSESSIONID=" + User.getAccessToken() + ";");
			AbstractProxy.toServer(get);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Statuses above 300 return -1; a status of exactly 300 falls through and its body is
			// read.
			if (statusCode > 300) {
				return -1;
			}
			String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			// The purchase is confirmed only when the trimmed reply equals the invoice id,
			// ignoring case: reply " inv7 " for invoice "INV7" gives 1.
			if(result.trim().equalsIgnoreCase(invoiceId))
				return 1;
			else
				return 0;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every exception, network ones included, gives -2 here, never -1.
			return -2;
		}
	}
}
