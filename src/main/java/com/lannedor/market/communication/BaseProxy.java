/*
 * Base of the proxy chain: turns placeholder URLs into real ones, sends GET and POST requests
 * through an HttpClient with 30-second timeouts and common headers, and packs each outcome into a
 * BasicResponse instead of throwing. The shorter doGet and doPost overloads call the four-argument
 * forms, which subclasses override to add filtering, caching and login handling. URL_CONTEXT is a
 * static value shared by all proxies, so changing it redirects every later request.
 */
package com.lannedor.market.communication;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.user.Device;
import com.lannedor.market.util.ConnectionUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.LocaleUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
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
	
	protected static final String LOG_TAG = "Cando2";

	public static final String URL_NETWORK_NA = "http://203.0.113.20/na.txt";
	public static final String URL_SERVER_CONFIG = "http://config.example/apps/cando-config.xml";
	
	public static final String URL_CONTEXT_DEBUG = "http://192.168.2.57:8080/CanDo/";
	public static final String URL_CONTEXT_DEFAULT = "http://203.0.113.10/CanDo/";
	/**
	 * Replaced by BaseFilterProxy.init from the ServerIP setting.
	 */
	public static String URL_CONTEXT = URL_CONTEXT_DEFAULT;
	
	/**
	 * Templates keep the placeholder until prepareURL runs at request time, so a new URL_CONTEXT
	 * applies to them at once.
	 */
	public static final String URL_SERVICE = "%URL_CONTEXT%service/";
	public static final String URL_SERVICE_MARKET = "%URL_CONTEXT%service/market/";
	
	public static final String URL_RESOURCE_IMAGE = "%URL_CONTEXT%service/resources/image";
	public static final String URL_RESOURCE_ICON = "%URL_CONTEXT%service/resources/icon";
	public static final String URL_RESOURCE = "%URL_CONTEXT%service/resources/";
	
	public static final String URL_APK = "%URL_CONTEXT%service/market/apk";
	
	public static String prepareURL(String url) {
		// the fixed hosts follow the ServerIP setting where it is set (BaseFilterProxy.init)
		if (!URL_CONTEXT_DEFAULT.equals(URL_CONTEXT) && (URL_SERVER_CONFIG.equals(url) || URL_NETWORK_NA.equals(url)))
			url = URL_CONTEXT.replace("CanDo/", "") + url.substring(url.indexOf('/', "http://".length()) + 1);
		return url.replace("%URL_CONTEXT%", URL_CONTEXT);
	}
	
	static final boolean DEBUG = false;
	public static final int CONNECTION_TIMEOUT = 1000 * 30;
	public static final int SOCKET_TIMEOUT = 1000 * 30;
	
	/**
	 * Created for each proxy instance, so separate proxies do not share connections.
	 */
	protected HttpClient client;
	
	public BaseProxy() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		client = new DefaultHttpClient(params);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, CandoApplication.UserAgent);
	}
	
	/**
	 * These use addHeader, so a caller header with one of these names is sent alongside them
	 * rather than replaced.
	 */
	protected HttpResponse execute(HttpUriRequest request) throws IOException {
		request.addHeader(new BasicHeader("app.locale", LocaleUtil.CurrentLanguage));
		request.addHeader(new BasicHeader("device.sdk", "" + Device.SDK));
		
		request.addHeader(new BasicHeader("network", ConnectionUtil.getConnectionName()));
		request.addHeader(new BasicHeader("app.ver", Integer.toString(CandoApplication.VERSION_CODE)));
		
		return client.execute(request);
	}

	/**
	 * Both short overloads dispatch to the overridable four-argument form, so subclass behaviour
	 * applies to them too.
	 */
	protected BasicResponse doGet(String url, BasicRequestParam[] params) {
		return doGet(url, params, null, null);
	}
	
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String authToken) {
		return doGet(url, params, authToken, null);
	}
	
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse result = new BasicResponse();
		
		try {
			url = prepareURL(url);
	
			// Params become a UTF-8 query such as "uuid=a&count=10"; with null params the URL
			// still ends in "?".
			String pstr = "";
			if (params != null) {
				List<NameValuePair> items = new LinkedList<NameValuePair>();
				for(int i = 0; i < params.length; i++) {
					items.add(new BasicNameValuePair(params[i].key, params[i].value));
				}
				pstr = URLEncodedUtils.format(items, "utf-8");
			}
			
			HttpGet get = new HttpGet(url + "?" + pstr);
			// The token is sent as a JSESSIONID cookie; a null or empty token sends no cookie.
			if (!TextUtils.isEmpty(authToken)) get.setHeader("Cookie", "JSESSIONID=" + authToken + ";");
			if (headers != null) {
				for(BasicRequestHeader header: headers) {
					// setHeader replaces a header of the same name, so a caller's Cookie header
					// overrides the session cookie.
					get.setHeader(header.key, header.value);
				}
			}
			
			Log.i(LOG_TAG, url + "?" + pstr);
			
			HttpResponse response = execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Stored before the early return, so a failed or empty answer still carries its HTTP
			// code, with result and headers left null.
			result.statusCode = statusCode;
			
			Log.i(LOG_TAG, "sc=" + statusCode);
			
			// an answer left unread keeps the client's one connection: give it back before the next call
			if (statusCode >= 300 || statusCode == 204) EntityUtils.consume(response.getEntity());
			if (statusCode >= 300 || statusCode == 204) return result;
			
			// UTF-8 is used only when the response declares no charset.
			result.result = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Headers are kept only on success; BaseResponceHeaderProxy reads them.
			result.headers = response.getAllHeaders();
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so this catch must stay ahead of the
			// IOException one.
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT;
			
			e.printStackTrace();

			GoogleAnalyticsHelper.Instance.addEvent("network", "error_timeout", "");
		} catch (IOException e) {
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO;
			
			e.printStackTrace();

			GoogleAnalyticsHelper.Instance.addEvent("network", "error_io", "");
		} catch (Exception e) {
			// For example, a URL with illegal characters makes the HttpGet constructor throw
			// IllegalArgumentException, which ends up here.
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN;

			e.printStackTrace();
		}
		
		return result;
	}

	protected BasicResponse doPost(String url, BasicRequestParam[] params) {
		return doPost(url, params, null, null);
	}

	protected BasicResponse doPost(String url, BasicRequestParam[] params, String authToken) {
		return doPost(url, params, authToken, null);
	}
	
	protected BasicResponse doPost(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse result = new BasicResponse();
		
		try {
			url = prepareURL(url);
	
			// Unlike doGet, the params go in a UTF-8 form body; the log line below formats them as
			// a query, which is not what is sent.
			List<NameValuePair> pstr = new LinkedList<NameValuePair>();
			if (params != null) {
				for(int i = 0; i < params.length; i++) {
					pstr.add(new BasicNameValuePair(params[i].key, params[i].value));
				}
			}
			
			HttpPost post = new HttpPost(url);
			// An empty list gives an empty form body.
			post.setEntity(new UrlEncodedFormEntity(pstr, HTTP.UTF_8));
			if (!TextUtils.isEmpty(authToken)) post.setHeader("Cookie", "JSESSIONID=" + authToken + ";");
			if (headers != null) {
				for(BasicRequestHeader header: headers) {
					post.setHeader(header.key, header.value);
				}
			}
			
			Log.i(LOG_TAG, url + "?" + URLEncodedUtils.format(pstr, "utf-8"));
			
			HttpResponse response = execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			result.statusCode = statusCode;
			
			Log.i(LOG_TAG, "sc=" + statusCode);
			
			// an answer left unread keeps the client's one connection: give it back before the next call
			if (statusCode >= 300 || statusCode == 204) EntityUtils.consume(response.getEntity());
			if (statusCode >= 300 || statusCode == 204) return result;
			
			result.result = EntityUtils.toString(response.getEntity(), "UTF-8");
			result.headers = response.getAllHeaders();
		} catch (SocketTimeoutException e) {
			
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT;

			e.printStackTrace();

			GoogleAnalyticsHelper.Instance.addEvent("network", "error_timeout", "");
		} catch (IOException e) {
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO;
			
			e.printStackTrace();

			GoogleAnalyticsHelper.Instance.addEvent("network", "error_io", "");
		}  catch (Exception e) {
			result.statusCode = ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN;
			
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Reports only the two network error codes, as "timeout" or "io"; the report's own response is
	 * discarded.
	 */
	public void reportNetworkNotAvailable(int statusCode) {
		if (statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT || statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO) {
			doGet(URL_NETWORK_NA, new BasicRequestParam[] {
					new BasicRequestParam("uuid", Device.DEVICE_ID),
					new BasicRequestParam("type", statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT ? "timeout" : "io")
			});
		}
	}

	/**
	 * Fills an array of the list's size, in list order; a null list throws NullPointerException.
	 */
	protected BasicRequestParam[] toArray(List<BasicRequestParam> params) {
		BasicRequestParam[] result = new BasicRequestParam[params.size()];
		params.toArray(result);
		return result;
	}

	/**
	 * The typed constructors store the value as text; for example, ("rate", 5) gives "5" and a
	 * float 1.5f gives "1.5".
	 */
	public static class BasicRequestParam {
		public String key;
		public String value;
		
		public BasicRequestParam() { }
		public BasicRequestParam(String pkey, String pvalue) {
			key = pkey;
			value = pvalue;
		}
		
		public BasicRequestParam(String pkey, int pvalue) {
			key = pkey;
			value = Integer.toString(pvalue);
		}
		
		public BasicRequestParam(String pkey, long pvalue) {
			key = pkey;
			value = Long.toString(pvalue);
		}
		
		public BasicRequestParam(String pkey, float pvalue) {
			key = pkey;
			value = Float.toString(pvalue);
		}
		
		public BasicRequestParam(String pkey, boolean pvalue) {
			key = pkey;
			value = Boolean.toString(pvalue);
		}
	}
	
	public static class BasicRequestHeader {
		public String key;
		public String value;
		
		public BasicRequestHeader() { }
		public BasicRequestHeader(String pkey, String pvalue) {
			key = pkey;
			value = pvalue;
		}
	}
	
	/**
	 * statusCode holds the HTTP code, a ServiceResultCode error, or 0 for a cached copy. result
	 * holds the body only for a success other than 204, or for a cached copy. extras is never
	 * null, so layers can add flags such as IsCached.
	 */
	public static class BasicResponse {
		public int statusCode;
		public String result;
		public Bundle extras;
		public Header[] headers;
		
		public BasicResponse() {
			extras = new Bundle();
		}
		
		/**
		 * The same two codes that trigger the cache fallback and reportNetworkNotAvailable.
		 */
		public boolean isNetworkError() {
			return statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO || statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT;
		}
	}
	
}
