/*
 * Fetches item icons, images and text from the resource service over HTTP GET. Each request
 * carries the device id, the user id and an item or resource id as URL-encoded query parameters,
 * and is sent through the inherited execute. A status below 300 has its body decoded into a Bitmap
 * or a UTF-8 string. IOExceptions go to notifyError and other exceptions are printed. The caller
 * then gets null, or an empty string from textOf.
 */
package com.lannedor.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannedor.market.local.Device;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ResourceServiceProxy extends AbstractProxy {
	public static final String URL = "http://api.example/CanDo/service/resources/";
	static ResourceServiceProxy INSTANCE;
	
	private static final String LOG_TAG = ResourceServiceProxy.class.getSimpleName();
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards;
	 * newInstance gives a separate object instead.
	 */
	public static ResourceServiceProxy instance() {
		if (INSTANCE == null)
			INSTANCE = new ResourceServiceProxy();
		return INSTANCE;
	}
	
	public static ResourceServiceProxy newInstance() {
		return new ResourceServiceProxy();
	}
	
	private ResourceServiceProxy() {
	}
	
	public Bitmap iconOf(PackageModel pkg) {
		return iconOf(pkg.getId()); 
	}
	
	/**
	 * The result stays null on a status of 300 or more, on any exception, or when BitmapFactory
	 * cannot decode the returned bytes.
	 */
	public Bitmap iconOf(long itemId) {
		Bitmap ret = null;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
			// For item 42 this yields "uuid=<device>&user-id=<user>&item-id=42", which is appended
			// after "icon?".
			String paramString = URLEncodedUtils.format(params, "utf-8");
			HttpGet request = new HttpGet(URL + "icon?" + paramString);
				
			HttpResponse response = execute(request);
			// Any status under 300 counts as success; redirects and errors skip decoding and leave
			// ret null.
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity resEntity = response.getEntity();
				byte[] b = EntityUtils.toByteArray(resEntity);
				ret = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		} 
		catch (IOException ie) {
			notifyError(ie);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}


	public Bitmap image(long resourceId) {
		Bitmap ret = null;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("resource-id", Long.toString(resourceId)));
			String paramString = URLEncodedUtils.format(params, "utf-8");
			HttpGet request = new HttpGet(URL + "image?" + paramString);
				
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity resEntity = response.getEntity();
				byte[] b = EntityUtils.toByteArray(resEntity);
				// The entity is released only after its bytes have been copied into b, so decoding
				// does not depend on the open stream.
				resEntity.consumeContent();
				ret = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		} 
		catch (IOException ie) {
			notifyError(ie);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The resource id is sent under the "item-id" key, together with the caller's type string. On
	 * failure the method returns "" rather than null.
	 */
	public String textOf(long resourceId, String type) {
		String ret = "";
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("item-id", Long.toString(resourceId)));
			params.add(new BasicNameValuePair("type", type));
			String paramString = URLEncodedUtils.format(params, "utf-8");
			HttpGet request = new HttpGet(URL + "textOf?" + paramString);
				
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() < 300) {
				HttpEntity resEntity = response.getEntity();
				
				ret = EntityUtils.toString(resEntity, "UTF-8");
				resEntity.consumeContent();
			}
		} 
		catch (IOException ie) {
			notifyError(ie);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
}
