/*
 * Uploads the device's application list to the sync service as one form-encoded POST sent through
 * the inherited execute. Each PackageModel is serialized with toXml and sent as a repeated
 * "applications" field, next to the device id, user id, batch index and clear flag. Nothing is
 * returned and any exception is printed and dropped, so callers cannot tell whether the upload
 * succeeded.
 */
package com.lannedor.communication;

import android.util.Log;

import com.lannedor.market.local.Device;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.User;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SyncServiceProxy extends AbstractProxy {

	private static final String URL = "http://api.example/CanDo/service/sync/";
	/**
	 * Created lazily by instance(); newInstance bypasses it.
	 */
	static SyncServiceProxy INSTANCE;
	private static final String TAG = SyncServiceProxy.class.getSimpleName();

	
	public static SyncServiceProxy instance() {
		if (INSTANCE == null)
			INSTANCE = new SyncServiceProxy();
		return INSTANCE;
	}
	
	public static SyncServiceProxy newInstance() {
		return new SyncServiceProxy();
	}
	
	/**
	 * idx and clear are sent as text, so 2 and true become "index=2" and "clear=true". An empty
	 * list still posts, with no applications field.
	 */
	public void sendMyApp(List<PackageModel> applications, int idx, boolean clear) {
		try {
			Log.d(TAG, "sendMyApp");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("index", Integer.toString(idx)));
			params.add(new BasicNameValuePair("clear", Boolean.toString(clear)));

			for (PackageModel packageModel : applications) {
				params.add(new BasicNameValuePair("applications", packageModel.toXml()));
			}
			
			Log.i(TAG, "add parameters");
			HttpPost request = new HttpPost(URL + "fromDevice");
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = execute(request);
			Log.i(TAG, "post request");
			int resultCode = response.getStatusLine().getStatusCode();
			Log.i(TAG, "statusCode : " + resultCode);
			// The body is released only on success; error responses are left unread.
			if (resultCode < 300) {
				HttpEntity resEntity = response.getEntity();
				resEntity.consumeContent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
