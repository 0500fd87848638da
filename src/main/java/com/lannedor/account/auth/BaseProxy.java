/*
 * Sends HTTP GET and POST requests through one Apache HttpClient and turns each outcome into a
 * BasicResponse. The constructor sets that client up with 30-second connect and read timeouts and
 * a fixed user agent. The shorter doGet and doPost overloads pass null for the session id and
 * headers and hand off to the four-argument forms. Those forms expand the %URL_CONTEXT%
 * placeholder through prepareURL, attach an optional JSESSIONID cookie and any extra headers, and
 * send through execute, which adds device SDK and network-type headers. Failures are not thrown;
 * they come back as the pseudo status codes.
 */
package com.lannedor.account.auth;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.communication.BaseProxy.BasicRequestHeader;
import com.lannedor.market.communication.BaseProxy.BasicRequestParam;
import com.lannedor.market.communication.BaseProxy.BasicResponse;
import com.lannedor.market.util.ConnectionUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BaseProxy {

	/**
	 * Mutable base substituted for %URL_CONTEXT%. Reassigning it changes every later prepareURL
	 * call from any instance, while URL_CONTEXT_DEFAULT keeps the starting value.
	 */
	public static String URL_CONTEXT = "http://203.0.113.33/CanDo/";
	public static final String URL_CONTEXT_DEFAULT = "http://203.0.113.33/CanDo/";
	/**
	 * A template, not a usable URL: prepareURL must expand it first, turning it into the current
	 * URL_CONTEXT followed by "service/".
	 */
	public static final String URL_SERVICE = "%URL_CONTEXT%service/";
	
	protected static final String URL_SERVER_CONFIG = "http://apps.nordwind.example/apps/cando-config.xml";

	protected static final String LOG_TAG = "NordwindAccount";

	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 30000;
	/**
	 * Pseudo status codes above the HTTP range. They are written to statusCode when no server
	 * status was obtained, so callers can tell them from real responses.
	 */
	public static final int STATUS_CODE_ERROR_NETWORK = 1001;
	public static final int STATUS_CODE_ERROR_UNKNOWN = 1002;

	/**
	 * Created once in the constructor and shared by every request this instance sends.
	 */
	protected HttpClient client;

	public static String prepareURL(String url) {
		// Replaces every occurrence of the placeholder. A null url throws NullPointerException,
		// which doGet and doPost report as STATUS_CODE_ERROR_UNKNOWN.
		return url.replace("%URL_CONTEXT%", URL_CONTEXT);
	}

	public BaseProxy() {
		HttpParams params = new BasicHttpParams();

		// Both values are milliseconds, so 30000 gives 30 seconds for connecting and 30 seconds of
		// read inactivity.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		// Set the specified user agent.
		client = new DefaultHttpClient(params);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "NORDWIND-1");
	}

	protected HttpResponse execute(HttpUriRequest request) throws IOException {
		// Every send goes through here, so both diagnostic headers are added once per request;
		// addHeader appends rather than replaces.
		request.addHeader(new BasicHeader("device.sdk", Build.VERSION.SDK_INT + ""));
		request.addHeader(new BasicHeader("network", ConnectionUtil.getConnectionName()));
		return client.execute(request);
	}

	protected BasicResponse doGet(String url, BasicRequestParam[] params) {
		return doGet(url, params, null, null);
	}

	protected BasicResponse doGet(String url, BasicRequestParam[] params, String sessionId) {
		return doGet(url, params, sessionId, null);
	}

	protected BasicResponse doGet(String url, BasicRequestParam[] params, String sessionId, BasicRequestHeader[] headers) {
		BasicResponse response = new BasicResponse();
		try {
			url = prepareURL(url);
			String paramStr = "";
			if (params != null) {
				// Parameters are URL-encoded as UTF-8 into the query string; for example, key "q"
				// with value "a b" becomes "q=a+b".
				List<NameValuePair> param = new LinkedList<NameValuePair>();
				for (int i = 0; i < params.length; i++) {
					param.add(new BasicNameValuePair(params[i].key, params[i].value));
				}
				paramStr = URLEncodedUtils.format(param, "utf-8");
			}
			// With null params the query part is empty, so the request URL ends in "?".
			HttpGet get = new HttpGet(url + "?" + paramStr);

			if (!TextUtils.isEmpty(sessionId)) {
				get.setHeader("Cookie", "JSESSIONID=" + sessionId + ";");
			}

			// Extra headers are set after the cookie and setHeader replaces, so a "Cookie" entry
			// here overrides the session cookie.
			if (headers != null) {
				for (BasicRequestHeader rh : headers) {
					get.setHeader(rh.key, rh.value);
				}
			}

			// Parameters may carry credentials, so only the URL is logged.
			Log.i(LOG_TAG, url);

			HttpResponse httpresponse = execute(get);

			int sc = httpresponse.getStatusLine().getStatusCode();
			response.statusCode = sc;
			Log.i(LOG_TAG, "sc=" + sc);
			// The body is read only for statuses below 300 other than 204, which has no content.
			// For example, 200 fills result and headers, while 302 or 404 leave them unset and
			// consume the entity so the connection is released.
			if ((sc < 300) && (sc != 204)) {
				response.result = EntityUtils.toString(httpresponse.getEntity(), HTTP.UTF_8);
				response.headers = httpresponse.getAllHeaders();
			} else if (httpresponse.getEntity() != null) {
				httpresponse.getEntity().consumeContent();
			}
		} catch (IOException e) {
			// IOException covers connection failures and timeouts. Any other exception, including
			// a bad URL, maps to STATUS_CODE_ERROR_UNKNOWN.
			response.statusCode = STATUS_CODE_ERROR_NETWORK;
		} catch (Exception e) {
			response.statusCode = STATUS_CODE_ERROR_UNKNOWN;
			e.printStackTrace();
		}

		return response;
	}

	protected BasicResponse doPost(String url, BasicRequestParam[] params) {
		return doPost(url, params, null, null);
	}

	protected BasicResponse doPost(String url, BasicRequestParam[] params, String sessionId) {
		return doPost(url, params, sessionId, null);
	}

	protected BasicResponse doPost(String url, BasicRequestParam[] params, String sessionId, BasicRequestHeader[] headers) {
		BasicResponse response = new BasicResponse();
		try {
			url = prepareURL(url);
			// Unlike doGet, parameters go into a UTF-8 form-encoded body. With null params an
			// empty form body is still sent.
			List<NameValuePair> param = new LinkedList<NameValuePair>();
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					param.add(new BasicNameValuePair(params[i].key, params[i].value));
				}
			}
			HttpPost post = new HttpPost(url);
			// UrlEncodedFormEntity also sets the Content-Type to
			// application/x-www-form-urlencoded.
			post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));

			if (!TextUtils.isEmpty(sessionId)) {
				post.setHeader("Cookie", "JSESSIONID=" + sessionId + ";");
			}

			if (headers != null) {
				for (BasicRequestHeader rh : headers) {
					post.setHeader(rh.key, rh.value);
				}
			}

			// Form parameters may carry credentials, so only the URL is logged.
			Log.i(LOG_TAG, url);

			HttpResponse httpresponse = execute(post);

			int sc = httpresponse.getStatusLine().getStatusCode();
			response.statusCode = sc;
			Log.i(LOG_TAG, "sc=" + sc);
			// Same status handling as doGet: only non-204 statuses below 300 fill result and
			// headers.
			if ((sc < 300) && (sc != 204)) {
				response.result = EntityUtils.toString(httpresponse.getEntity(), HTTP.UTF_8);
				response.headers = httpresponse.getAllHeaders();
			} else if (httpresponse.getEntity() != null) {
				httpresponse.getEntity().consumeContent();
			}
		} catch (IOException e) {
			response.statusCode = STATUS_CODE_ERROR_NETWORK;
		} catch (Exception e) {
			response.statusCode = STATUS_CODE_ERROR_UNKNOWN;
			e.printStackTrace();
		}

		return response;
	}

}
