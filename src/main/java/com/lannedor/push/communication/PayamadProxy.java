package com.lannedor.push.communication;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.push.Payamad;
import com.lannedor.push.PushUtil;
import com.lannedor.push.util.xml.ModelParserUtil;
import com.lannedor.push.util.xml.XMLObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.apache.http.util.EntityUtils;

/**
 * The push server's installation API: register an installation (POST installation/register) and
 * post the user's info (POST installation/info). Answers are XML, e.g.
 * <pre>
 * &lt;response&gt;
 *   &lt;result-code&gt;1000&lt;/result-code&gt;
 *   &lt;installation_id&gt;12&lt;/installation_id&gt;
 *   &lt;installation_notif_id&gt;a1b2c3&lt;/installation_notif_id&gt;
 * &lt;/response&gt;
 * </pre>
 * and come back as a Bundle with the same keys. 1000 means success.
 */
public class PayamadProxy {

	public static final String URL_BASE = "http://api.push-server.example/payamad/";
	static final String URL_PATH = "/payamad/";

	public static final int RESULT_OK = 1000;
	public static final String KEY_RESULT_CODE = "result-code";
	public static final String KEY_INSTALLATION_ID = "installation_id";
	public static final String KEY_INSTALLATION_NOTIF_ID = "installation_notif_id";

	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_SOCKET = 15000;

	protected HttpClient client;

	public PayamadProxy() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		client = new DefaultHttpClient(httpParameters);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Payamad.USER_AGENT);
	}

	/**
	 * The server is the host of the ServerIP setting that points the app at its server; URL_BASE
	 * while the setting is empty.
	 */
	static String getUrlBase() {
		String ip = Payamad.getInstance().getContext().getSharedPreferences(ServerPrefs.PrefName, Context.MODE_MULTI_PROCESS)
				.getString(ServerPrefs.PREF_SERVER_IP, "");
		return TextUtils.isEmpty(ip) ? URL_BASE : "http://" + ip + URL_PATH;
	}

	/**
	 * @return result-code, installation_id and installation_notif_id, or null when the server
	 *         cannot be reached
	 */
	public Bundle register(String applicationId, int appVersion, String clientKey, String deviceUUID) {
		List<NameValuePair> nvps = new LinkedList<NameValuePair>();
		nvps.add(new BasicNameValuePair("app-id", applicationId));
		nvps.add(new BasicNameValuePair("app-ver", Integer.toString(appVersion)));
		nvps.add(new BasicNameValuePair("client-key", clientKey));
		nvps.add(new BasicNameValuePair("uuid", deviceUUID));
		nvps.add(new BasicNameValuePair("platform", "android"));
		nvps.add(new BasicNameValuePair("sdk", Integer.toString(Build.VERSION.SDK_INT)));

		XMLObject response = post("installation/register", nvps);
		if (response == null)
			return null;

		Bundle result = new Bundle();
		result.putInt(KEY_RESULT_CODE, PushUtil.parseInt(response.getFirstString(KEY_RESULT_CODE), 0));
		result.putLong(KEY_INSTALLATION_ID, PushUtil.parseLong(response.getFirstString(KEY_INSTALLATION_ID), -1));
		result.putString(KEY_INSTALLATION_NOTIF_ID, response.getFirstString(KEY_INSTALLATION_NOTIF_ID));
		return result;
	}

	/**
	 * Sends the info that is given; a null value is left out. birthDate goes as yyyy-MM-dd.
	 *
	 * @return result-code, or null when the server cannot be reached
	 */
	public Bundle postInfo(String deviceUUID, Date birthDate, String mobile, Integer gender, String location) {
		List<NameValuePair> nvps = new LinkedList<NameValuePair>();
		nvps.add(new BasicNameValuePair("uuid", deviceUUID));
		if (birthDate != null)
			nvps.add(new BasicNameValuePair("birth-date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthDate)));
		if (mobile != null)
			nvps.add(new BasicNameValuePair("mobile", mobile));
		if (gender != null)
			nvps.add(new BasicNameValuePair("gender", gender.toString()));
		if (location != null)
			nvps.add(new BasicNameValuePair("location", location));

		XMLObject response = post("installation/info", nvps);
		if (response == null)
			return null;

		Bundle result = new Bundle();
		result.putInt(KEY_RESULT_CODE, PushUtil.parseInt(response.getFirstString(KEY_RESULT_CODE), 0));
		return result;
	}

	/**
	 * @return the answer's root element, or null on a network error, an HTTP error or an answer
	 *         that is not XML
	 */
	XMLObject post(String path, List<NameValuePair> nvps) {
		try {
			HttpPost httpPost = new HttpPost(getUrlBase() + path);
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			Log.i(Payamad.LOG_TAG, "Posting " + httpPost.getURI());

			HttpResponse response = client.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.i(Payamad.LOG_TAG, "StatusCode=" + statusCode + " Response=" + body);

			if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES)
				return null;

			XMLObject root = ModelParserUtil.parse(body);
			return root != null ? root.getFirstXMLObject("response") : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
