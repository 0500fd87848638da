/*
 * Builds a PublisherModel from JSON text or from an object. parse wraps parsePublisher: for
 * malformed text it prints the error and returns null.
 */
package com.lannedor.market.model.jsonparser;

import com.lannedor.market.model.PublisherModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherModelParser {

	public static PublisherModel parse(String jsonContent) {
		PublisherModel input = null;
		if(jsonContent!=null) {
			try {
				JSONObject objJson = new JSONObject(jsonContent);
				input = parsePublisher(objJson);
			}
			catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return input;
	}
	public static PublisherModel parsePublisher(JSONObject packgObj) {
		PublisherModel input = null;
		try {
			input = new PublisherModel();

			// The account object is required. If it is missing or is not an object, getJSONObject
			// throws and the result becomes null, dropping any fields already set.
			JSONObject accountJson = packgObj.getJSONObject("account");
			input.id = accountJson.optString("id");
			input.username = accountJson.optString("username");
			
			input.publisherName = packgObj.optString("publisherName");
			input.nickname = packgObj.optString("nickname");
			// The email field is read from the support key.
			input.email = packgObj.optString("support");
			input.website = packgObj.optString("website");
			input.about = packgObj.optString("about");
			input.phone = packgObj.optString("phone");

		} catch (Exception ex) {
			input = null;
		}

		return input;
	}
}
