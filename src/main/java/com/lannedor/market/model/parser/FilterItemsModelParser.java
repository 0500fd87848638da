/*
 * Turns XML text into a list of FilterItemsModel, one for each list element under applists. Each
 * entry gets an href, titles, a display name and items from PackageModelParser. The result is
 * never null; it is empty when the text does not parse or holds no lists.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.FilterItemsModel;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterItemsModelParser {

	public static List parse(String xmlString) {
		List data = new ArrayList();
		XMLObject xmlObj = ModelParserUtil.parse(xmlString);
		XMLObject tmpObj = xmlObj == null ? null : xmlObj.getFirstXMLObject("applists");
		if (tmpObj != null) {
			XMLObject[] lists = null;
			lists = tmpObj.getXMLObject("list");

			if (lists != null && lists.length > 0) {
				for (XMLObject list : lists) {
					// Lists without info or items are still added with default fields, so the
					// result keeps one entry per list element.
					FilterItemsModel tmpList = new FilterItemsModel();

					if (list.containsKey("info")) {
						XMLObject info = list.getFirstXMLObject("info");
						if (info != null) {
							tmpList.href = info.getFirstString("href");
							tmpList.titleEn = info.getFirstString("titleEn");
							tmpList.titleFa = info.getFirstString("titleFa");
							// On right-to-left locales a non-empty titleFa is reshaped for
							// display; otherwise titleEn is shown.
							if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(tmpList.titleFa)) {
								tmpList.displayName = StringUtil.reshape(tmpList.titleFa);
							} else {
								tmpList.displayName = tmpList.titleEn;
							}

						}
					}

					if (list.containsKey("items")) {
						XMLObject items = list.getFirstXMLObject("items");
						if (items != null) {
							tmpList.packages = PackageModelParser.parseItems(items);
						}
					}

					data.add(tmpList);
				}
			}
		}

		return data;

	}
}
