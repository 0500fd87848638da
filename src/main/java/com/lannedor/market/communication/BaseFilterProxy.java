/*
 * Retries a request the server refused with 403 after refreshing the server settings, and also
 * fetches those settings itself. When updatePrefsFromServer(this) reports success, init rebuilds
 * the shared URL_CONTEXT from the stored ServerIP and the request is sent once more. A second
 * refusal is returned as it is. getServerConfiguration reads the configuration XML into a Bundle
 * whose ResultCode is 0 on success.
 */
package com.lannedor.market.communication;

import android.os.Bundle;
import android.text.TextUtils;

import com.lannedor.market.model.parser.ModelParserUtil;
import com.lannedor.market.model.parser.XMLObject;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.pref.ServerPrefs;

public class BaseFilterProxy extends BaseProxy {

	private static final int HTTP_ERROR_FORBIDDEN = 403;
	
	public static void init() {
		String ip = ServerPrefs.getInstance().getString("ServerIP", "");
		if (!TextUtils.isEmpty(ip)) {
			URL_CONTEXT = "http://" + ip + "/CanDo/";
			// the account library's proxies follow the same setting
			com.lannedor.account.auth.BaseProxy.URL_CONTEXT = URL_CONTEXT;
		}
	}
	
	@Override
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doGet(url, params, authToken, headers);
		
		// the configuration itself refused is not retried: fetching it again would loop
		if (response.statusCode == HTTP_ERROR_FORBIDDEN && !URL_SERVER_CONFIG.equals(url)) {
			if (ServerPrefs.getInstance().updatePrefsFromServer(this)) {
				init();
				response = super.doGet(url, params, authToken, headers);
			}
		}
		
		return response;
	}
	
	@Override
	protected BasicResponse doPost(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doPost(url, params, authToken, headers);
		
		// Unlike doGet, no URL is excluded here; the configuration is only fetched by GET.
		if (response.statusCode == HTTP_ERROR_FORBIDDEN) {
			if (ServerPrefs.getInstance().updatePrefsFromServer(this)) {
				init();
				response = super.doPost(url, params, authToken, headers);
			}
		}
		
		return response;
	}

	public Bundle getServerConfiguration() {
		Bundle result = new Bundle();
		
		// The three-argument doGet calls the four-argument one virtually, so on a subclass this
		// request also passes through that subclass's overrides.
		BasicResponse response = doGet(URL_SERVER_CONFIG, new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId())
		
		}, null);
		
		if (response.statusCode < 300) {
			try {
				// Set first. If parsing throws, it is overwritten with the unknown error code, and
				// any keys already stored stay in the Bundle.
				result.putInt("ResultCode", 0);
				
				XMLObject root = ModelParserUtil.parse(response.result);
				XMLObject cfg = root.getFirstXMLObject("config");
				
				result.putString("ServerIP", cfg.getFirstString("server-ip"));
				result.putString("NotificationIP", cfg.getFirstString("notification-ip"));
				result.putString("SMSGateway", cfg.getFirstString("sms-gateway"));
				// The cache proxy's defaults are passed as the fallback for missing or non-numeric
				// expiry values.
				result.putInt("CacheExpireTimeHome", ConvertUtil.parseInt(cfg.getFirstString("cache-expire-time-home"), BaseCacheProxy.DEFAULT_CACHE_EXPIRE_TIME_HOME));
				result.putInt("CacheExpireTime", ConvertUtil.parseInt(cfg.getFirstString("cache-expire-time"), BaseCacheProxy.DEFAULT_CACHE_EXPIRE_TIME));
			} catch(Exception e) {
				result.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
				e.printStackTrace();
			}
		} else {
			result.putInt("ResultCode", response.statusCode);
		}
		
		return result;
	}

}
