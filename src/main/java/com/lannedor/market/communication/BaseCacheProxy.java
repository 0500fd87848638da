/*
 * Caches GET answers on external storage and serves them back when the network fails. Each doGet
 * first sends the request through the rest of the chain. After a network IO or timeout error, it
 * looks up a file whose directory comes from the URL and whose name comes from the encoded
 * parameters, and a copy younger than the expiry replaces the failed response. Any other status
 * below 300 writes the save time and the body to that file. setCacheMode chooses the expiry
 * setting, and CACHE_MODE_NONE turns off both reading and writing.
 */
package com.lannedor.market.communication;

import android.os.Environment;

import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.Path;
import com.lannedor.market.util.pref.ServerPrefs;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class BaseCacheProxy extends BaseResponceHeaderProxy {

	private static final String CACHE_PATH = "/Android/data/com.lannedor.market/cache/request";

	protected static final int CACHE_MODE_NONE = 0;
	protected static final int CACHE_MODE_HOME = 1;
	protected static final int CACHE_MODE_NORM = 2;
	
	/**
	 * Expiry values are minutes, compared with the file's age in minutes; the ServerPrefs keys
	 * CacheExpireTimeHome and CacheExpireTime can override both.
	 */
	public static final int DEFAULT_CACHE_EXPIRE_TIME_HOME = 60 * 1;
	public static final int DEFAULT_CACHE_EXPIRE_TIME = 60 * 2;
	
	private int cacheMode = CACHE_MODE_NORM;
	
	protected void setCacheMode(int mode) {
		cacheMode = mode;
	}

	@Override
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String sessionId, BasicRequestHeader[] headers) {
		BasicResponse response = super.doGet(url, params, sessionId, headers);
		
		// On network errors fall back to a cached copy that has not expired yet
		if ((response.statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO || response.statusCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT) && cacheMode != CACHE_MODE_NONE) {
			try {
				File cacheRoot = new File(Environment.getExternalStorageDirectory(), CACHE_PATH);
				if (cacheRoot.exists()) {
					File cacheDir = new File(cacheRoot, getPathFromUrl(url));
					if (cacheDir.exists()) {
						Path filePath = new Path(new File(cacheDir, getFilenameFromParams(params)));
						if (filePath.exists() && filePath.isFile()) {
							String fromFile = filePath.readToEnd();
							// The first line holds the save time in milliseconds. A file saved 90
							// minutes ago gives minutes = 90, so it is served in normal mode
							// (limit 120) but not in home mode (limit 60). With no newline, f is
							// -1 and substring throws; the catch then leaves the failed response
							// as it was.
							int f = fromFile.indexOf("\n");
							long cacheTime = ConvertUtil.parseLong(fromFile.substring(0, f), 0);
							long minutes = (System.currentTimeMillis() - cacheTime) / 60000L;
							
							if (minutes <= getCacheExpireTime()) {
								// Status 0 passes the callers' statusCode < 300 test, and IsCached
								// lets them tell cached data from fresh data.
								response.statusCode = 0;
								response.result = fromFile.substring(f + 1);
								response.extras.putBoolean("IsCached", true);
							}
						}
					}
				}
			} catch(Exception e) { }
		} else if (response.statusCode < 300 && cacheMode != CACHE_MODE_NONE) {
			// Cache file format: timestamp on the first line, response body after it
			try {
				File cacheRoot = new File(Environment.getExternalStorageDirectory(), CACHE_PATH);
				if (!cacheRoot.exists()) cacheRoot.mkdirs();
				File cacheDir = new File(cacheRoot, getPathFromUrl(url));
				if (!cacheDir.exists()) cacheDir.mkdirs();
				
				Path filePath = new Path(new File(cacheDir, getFilenameFromParams(params)));
				filePath.writeStringContent(System.currentTimeMillis() + "\n" + response.result, false);
			} catch(Exception e) { }
		}
		
		return response;
	}
	
	/**
	 * Keeps what follows the first "cando" plus one more character, in lower case. For
	 * "%URL_CONTEXT%service/info/myReview" there is no "cando", so f is -1 and the result is
	 * "context%service/info/myreview".
	 */
	private String getPathFromUrl(String url) {
		url = url.toLowerCase().trim();
		int f = url.indexOf("cando");
		return url.substring(f + 6);
	}
	
	/**
	 * Returns "last" for null params; otherwise it returns the encoded query, for example
	 * "uuid=a&item-id=7".
	 */
	private String getFilenameFromParams(BasicRequestParam[] params) {
		String result = "last";
		if (params != null) {
			List<NameValuePair> items = new LinkedList<NameValuePair>();
			for(int i = 0; i < params.length; i++) {
				items.add(new BasicNameValuePair(params[i].key, params[i].value));
			}
			result = URLEncodedUtils.format(items, "utf-8");
		}
		return result;
	}

	private int getCacheExpireTime() {
		return (cacheMode == CACHE_MODE_HOME) ? ServerPrefs.getInstance().getInteger("CacheExpireTimeHome", DEFAULT_CACHE_EXPIRE_TIME_HOME) : ServerPrefs.getInstance().getInteger("CacheExpireTime", DEFAULT_CACHE_EXPIRE_TIME);
	}

}
