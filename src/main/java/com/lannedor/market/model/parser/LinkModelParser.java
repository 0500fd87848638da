/*
 * Maps an XML link element to a new LinkModel on every call. The display name is the reshaped
 * titleFa on right-to-left locales when titleFa is non-empty; otherwise it is titleEn.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.LinkModel;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

public class LinkModelParser {
	public static LinkModel parseLink(XMLObject linkObj) {
		LinkModel link = new LinkModel();
		link.href = linkObj.getFirstString("href");
		link.titleEn = linkObj.getFirstString("titleEn");
		link.titleFa = linkObj.getFirstString("titleFa");
		link.image = linkObj.getFirstString("image");

		if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(link.titleFa)) {
			link.displayName = StringUtil.reshape(link.titleFa);
		} else {
			link.displayName = link.titleEn;
		}

		return link;
	}

}
