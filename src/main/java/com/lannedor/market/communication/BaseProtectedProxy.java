/*
 * Sends every request with the logged-in user's session token instead of the token the caller
 * passed. A 401 is answered by logging in once and repeating the request with the new token; a
 * failed login returns the 401 response unchanged.
 */
package com.lannedor.market.communication;

import com.lannedor.account.LoginResult;
import com.lannedor.market.user.User;

public class BaseProtectedProxy extends BaseCacheProxy {
	
	static final int HTTP_ERROR_UNAUTHORIZED = 401;

	@Override
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doGet(url, params, User.getAuthToken(), headers);
		
		if (response.statusCode == HTTP_ERROR_UNAUTHORIZED) {
			LoginResult result = User.login();
			if (result.resultCode == 0) {
				// The retry also runs through the cache and filter layers beneath this one.
				response = super.doGet(url, params, result.authToken, headers);
			}
		}
		
		return response;
	}
	
	@Override
	protected BasicResponse doPost(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doPost(url, params, User.getAuthToken(), headers);
		
		if (response.statusCode == HTTP_ERROR_UNAUTHORIZED) {
			LoginResult result = User.login();
			if (result.resultCode == 0) {
				response = super.doPost(url, params, result.authToken, headers);
			}
		}
		
		return response;
	}

}
