package com.lannedor.communication;

import android.content.Intent;
import android.text.TextUtils;

import com.lannedor.download.NotificationCenter;
import com.lannedor.market.local.Device;
import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class AbstractProxy {

	protected static Intent error = new Intent("market.intent.action.NETWORK_ERROR");
	protected HttpClient client;
	private HttpResponse lastResponse;
	public static final String URL_CONTEXT 			= "http://market.example/CanDo/";
	public static final String URL_SERVICE 			= URL_CONTEXT + "service/";
	public static final String URL_ACCOUNT 			= URL_SERVICE  + "account/";
	public static final String URL_INAPP   			= URL_SERVICE  + "in-app/";
	public static final String URL_INAPP_PROTECTED  = URL_INAPP  + "protected/";
	public static final String URL_SYNC	   			= URL_SERVICE  + "sync/";
	public static final String URL_TOKEN_VALIDATION = URL_ACCOUNT  + "get-token";

	protected AbstractProxy() { 
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 25000);
		client = new DefaultHttpClient(httpParameters);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CanDo-" + User.appVersion());

	}

	protected void notifyError(Exception e){
		e.printStackTrace();
		NotificationCenter.notify("market.intent.action.NETWORK_ERROR",error);
	}

	/**
	 * The host written in each request is the default. When the ServerIP setting (the same one the
	 * newer proxies read) is set, the request goes to http://<ServerIP> with the same path.
	 */
	protected HttpResponse execute(final HttpUriRequest request) throws IOException {
		toServer(request);
		request.addHeader(new BasicHeader("app.locale",AppUtil.appLocale!=null?AppUtil.appLocale.getLanguage():"en"));
		request.addHeader(new BasicHeader("device.sdk",String.valueOf(Device.SDK)));
		// The platform's client took back a connection whose reply was left unread; this one
		// refuses the next request instead, so the last reply is released here.
		if (lastResponse != null)
			EntityUtils.consumeQuietly(lastResponse.getEntity());
		return lastResponse = client.execute(request);
	}

	/** Points a request at http://<ServerIP> with the same path, when the setting is set. */
	public static void toServer(HttpUriRequest request) {
		String serverIP = ServerPrefs.getInstance().getString(ServerPrefs.PREF_SERVER_IP, "");
		if (!TextUtils.isEmpty(serverIP) && request instanceof HttpRequestBase) {
			URI uri = request.getURI();
			((HttpRequestBase) request).setURI(URI.create("http://" + serverIP + uri.getRawPath()
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")));
		}
	}
}
