/*
 * Stores the value of any response header named "mobile", matched regardless of case, through
 * SystemPrefs as the last GPRS tel number, for both GET and POST. It reads the response after the
 * filter layer's retry, so it sees the headers of the final answer.
 */
package com.lannedor.market.communication;

import com.lannedor.market.util.pref.SystemPrefs;

import org.apache.http.Header;

public class BaseResponceHeaderProxy extends BaseFilterProxy {

	@Override
	protected BasicResponse doGet(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doGet(url, params, authToken, headers);
		
		// Headers are null on errors and 204 answers, so nothing is stored then; with several
		// matches, the last one stays.
		if (response.headers != null) {
			for(Header header: response.headers) {
				if (header.getName().equalsIgnoreCase("mobile")) {
					setTelNumber(header.getValue());
				}
			}
		}
		
		return response;
	}
	
	@Override
	protected BasicResponse doPost(String url, BasicRequestParam[] params, String authToken, BasicRequestHeader[] headers) {
		BasicResponse response = super.doPost(url, params, authToken, headers);
		
		if (response.headers != null) {
			for(Header header: response.headers) {
				if (header.getName().equalsIgnoreCase("mobile")) {
					setTelNumber(header.getValue());
				}
			}
		}
		
		return response;
	}

	private void setTelNumber(String number) {
		SystemPrefs spref = SystemPrefs.getInstance();
		spref.setLastGPRSTelNumber(number);
	}

}
