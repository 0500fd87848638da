/*
 * Turns a dynamic list, given as JSON text or as a parsed object, into a DynamicListModel. The
 * string form parses the text and hands it to the object form, which fills info, items and the
 * price setting from optional keys.
 */
package com.lannedor.market.model.jsonparser;

import com.lannedor.market.model.DynamicListModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicListModelParser {

	/**
	 * Null text returns null, and malformed text makes the JSONObject constructor throw
	 * JSONException to the caller.
	 */
	public static DynamicListModel parseDynamicList(String jsonContent) throws JSONException {
		DynamicListModel model = null;
		if (jsonContent != null) {
			JSONObject dynLisJson = new JSONObject(jsonContent);
			model = parseDynamicList(dynLisJson);
		}

		return model;

	}
	
	public static DynamicListModel parseDynamicList(JSONObject dynListJson) throws JSONException {
		DynamicListModel model = null;
		if (dynListJson != null) {
			model = new DynamicListModel();
			if(dynListJson.has("info")) {
				model.info = LinkModelParser.parseLink(dynListJson.getJSONObject("info"));
			}
			
			if (dynListJson.has("items")) {
				model.packages = PackageModelParser.parseItems(dynListJson.getJSONArray("items"));
			}

			if (dynListJson.has("setting")) {
				JSONObject settingJson = dynListJson.getJSONObject("setting");
				if(settingJson.has("showPrice")) {
					// The fallback true applies when showPrice is present but cannot be read as a
					// boolean; when the key is absent, the model keeps its own default.
					model.showPrice = settingJson.optBoolean("showPrice", true);
				}
			}
		}
		
		return model;

	}


}
