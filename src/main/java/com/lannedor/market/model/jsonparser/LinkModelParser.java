/*
 * Maps a JSON link object to a LinkModel. When the locale is right-to-left and titleFa is
 * non-empty, the display name is the reshaped titleFa; otherwise it is titleEn, even if titleEn is
 * empty.
 */
package com.lannedor.market.model.jsonparser;

import android.text.TextUtils;

import com.lannedor.market.model.LinkModel;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import org.json.JSONObject;

public class LinkModelParser {
	public static LinkModel parseLink(JSONObject linkJson) {
		LinkModel link = new LinkModel();
		// optString gives an empty string for a missing key, so these text fields are not null.
		link.href = linkJson.optString("href");
		link.titleEn = linkJson.optString("titleEn");
		link.titleFa = linkJson.optString("titleFa");
		link.image = linkJson.optString("image");

		if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(link.titleFa)) {
			link.displayName = StringUtil.reshape(link.titleFa);
		} else {
			link.displayName = link.titleEn;
		}

		return link;
	}

}
