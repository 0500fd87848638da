/*
 * Parses package JSON into PackageModel objects and mixed lists. The list readers walk a JSON
 * array and branch on each element's tn field: application gives a PackageModel, link gives a
 * LinkModel, and any other value is dropped. The full parser reads the summary fields through
 * parsePackage from a nested app object, then reads detail fields from the outer object into the
 * same model. parsePackage is the shared core: it reads fields with defaults and guards the
 * optional sub-objects, so a bad date, publisher, category or discount does not abort the package.
 */
package com.lannedor.market.model.jsonparser;

import android.text.TextUtils;

import com.lannedor.market.model.LinkModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageModelParser {
	/**
	 * Null text gives null, and an empty array gives an empty list. The raw List can hold both
	 * PackageModel and LinkModel entries. Example: tn values application, banner and LINK give two
	 * entries, because the match ignores case.
	 */
	public static List parseList(String jsonContent) throws JSONException {
		List pkgs = null;
		if (jsonContent != null) {
			pkgs = new ArrayList();
			JSONArray list = new JSONArray(jsonContent);
			for (int i = 0; i < list.length(); i++) {
				JSONObject objJson = list.getJSONObject(i);
				String tn = objJson.optString("tn");
				if ("application".equalsIgnoreCase(tn)) {
					pkgs.add(parsePackage(objJson));
				} else if ("link".equalsIgnoreCase(tn)) {
					pkgs.add(LinkModelParser.parseLink(objJson));
				}
			}
		}

		return pkgs;

	}

	/**
	 * Unlike parseList, every element is read as a full package, with no tn check.
	 */
	public static List parseFullList(String jsonContent) throws JSONException {
		List pkgs = null;
		if (jsonContent != null) {
			pkgs = new ArrayList();
			JSONArray list = new JSONArray(jsonContent);
			for (int i = 0; i < list.length(); i++) {
				JSONObject pkgJson = list.getJSONObject(i);
				PackageModel pkg = parseFullSingle(pkgJson);
				pkgs.add(pkg);
			}
		}

		return pkgs;

	}

	public static PackageModel parseSingle(String jsonContent) throws JSONException {
		PackageModel item = null;
		if (jsonContent != null) {
			JSONObject objJson = new JSONObject(jsonContent);
			item = parsePackage(objJson);
		}

		return item;

	}

	public static PackageModel parseFullSingle(String jsonContent) throws JSONException {
		PackageModel model = null;
		if (jsonContent != null) {
			JSONObject objJson = new JSONObject(jsonContent);
			model = parseFullSingle(objJson);
		}

		return model;

	}

	/**
	 * Detail fields are set only when their key is present, so absent keys keep the model's
	 * defaults.
	 */
	public static PackageModel parseFullSingle(JSONObject objJson) {
		PackageModel item = null;
		if (objJson != null) {
			item = new PackageModel();
			// parse app
			if (objJson.has("app")) {
				// parsePackage fills this same instance, so the summary and detail fields end up
				// on one object.
				parsePackage(objJson.optJSONObject("app"), item);
			}

			if (objJson.has("description")) {
				item.description = objJson.optString("description");
			}

			if (objJson.has("whatsNew")) {
				item.whatsnew = objJson.optString("whatsNew");
			}

			if (objJson.has("permissions")) {
				item.permissions = objJson.optString("permissions");
			}

			if (objJson.has("thumbnailScreenShots")) {
				String tmpStr = objJson.optString("thumbnailScreenShots");
				// Screenshots arrive as one comma-separated string, which is turned into a long
				// array.
				item.screenShotsThumbnail = ConvertUtil.parseLongArray(tmpStr, ",");
			}

			if (objJson.has("screenShots")) {
				String tmpStr = objJson.optString("screenShots");
				item.screenShotsNormal = ConvertUtil.parseLongArray(tmpStr, ",");
			}
			if (objJson.has("wished")) {
				item.wish = objJson.optBoolean("wished", false);
			}

			if (objJson.has("cver")) {
				item.compatibleVersionCode = objJson.optInt("cver");
			}
			if (objJson.has("cver-name")) {
				item.compatibleVersionName = objJson.optString("cver-name");
			}
			if (objJson.has("cver-size")) {
				item.compatibleSize = objJson.optInt("cver-size");
			}

		}

		return item;

	}

	/**
	 * Uses the same tn branching as parseList, but over an array that is already parsed; a null
	 * array gives null.
	 */
	public static List parseItems(JSONArray list) throws JSONException {
		List appList = null;
		if (list != null) {
			appList = new ArrayList();
			for (int i = 0; i < list.length(); i++) {
				JSONObject objJson = list.getJSONObject(i);
				String tn = objJson.optString("tn");
				if ("application".equalsIgnoreCase(tn)) {
					PackageModel app = parsePackage(objJson);
					appList.add(app);
				} else if ("link".equalsIgnoreCase(tn)) {
					LinkModel link = LinkModelParser.parseLink(objJson);
					appList.add(link);
				}
			}
		}

		return appList;

	}

	public static PackageModel parsePackage(JSONObject packgJson) {
		return parsePackage(packgJson, null);
	}

	/**
	 * With a null input a new model is created; otherwise the given model is overwritten field by
	 * field and returned. Missing numbers take the defaults shown, such as minSdk 7 and
	 * versionCode 1.
	 */
	public static PackageModel parsePackage(JSONObject packgJson, PackageModel input) {
		if (input == null) {
			input = new PackageModel();
		}
		input.id = packgJson.optLong("id", 0);
		input.code = packgJson.optString("code");
		input.name = packgJson.optString("name");
		input.persianName = packgJson.optString("persianName");

		if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(input.persianName)) {
			input.displayName = StringUtil.reshape(input.persianName);
		} else {
			input.displayName = input.name;
		}

		input.price = packgJson.optInt("price", 0);
		input.size = packgJson.optInt("size", 0);
		input.minSdk = packgJson.optInt("minSdk", 7);
		input.versionCode = packgJson.optInt("versionCode", 1);
		input.versionName = packgJson.optString("versionName");

		input.support = packgJson.optString("support");
		input.website = packgJson.optString("website");
		input.phone = packgJson.optString("phone");

		input.recommendation = packgJson.optInt("recommendation", 0);
		input.namespace = packgJson.optString("namespace");

		input.rateAverage = (float) packgJson.optDouble("rate-avg", 0);
		input.rateCount = packgJson.optInt("rateCount", 0);

		input.downloadCount = packgJson.optInt("downloadCount", 0);
		input.installCount = packgJson.optString("installCount");

		// parse publishDate
		if (packgJson.has("publishDate")) {
			try {
				// A date string that does not parse throws here; the error is printed and
				// publishDate keeps its earlier value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(packgJson.optString("publishDate"));
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(date.getTime());
				input.publishDate = cal;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// parse publisher
		if (packgJson.has("publisher")) {
			try {
				input.publisher = PublisherModelParser.parsePublisher(packgJson.getJSONObject("publisher"));
				// parsePublisher returns null when the publisher has no account object, and the
				// name then becomes an empty string.
				input.publisherName = (input.publisher == null ? "" : input.publisher.publisherName);
			} catch (Exception ex) {
			}
		}

		// parse category
		if (packgJson.has("category")) {
			try {
				JSONObject category = packgJson.getJSONObject("category");
				// A category value that is not an object throws inside the try and is ignored,
				// which leaves mainCategory unchanged.
				input.mainCategory = category.optInt("id", 0);
			} catch (Exception ex) {
			}
		}

		// parse discount
		if (packgJson.has("currentDiscount")) {
			try {
				JSONObject discount = packgJson.getJSONObject("currentDiscount");
				input.discountPercent = (float) discount.optDouble("percent", 0);
			} catch (Exception ex) {
			}
		}

		if (packgJson.has("inAppPurchase")) {
			input.inAppPurchase = ConvertUtil.parseBoolean(packgJson.optString("inAppPurchase"), false);
		}

		// The explicit empty fallback means downloadURL is never null.
		input.downloadURL = packgJson.optString("downloadURL", "");
		return input;
	}

}
