/*
 * Reads categories from XML text. Each category element under categories becomes a CategoryModel
 * with an id, both titles, a selected flag and a display title that depends on the locale.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.CategoryModel;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryModelParser {
	/**
	 * Returns null only for null text. Otherwise it returns a list that stays empty when the text
	 * does not parse or has no categories element.
	 */
	public static List parse(String xmlString) {
		List data = null;
		if (xmlString != null) {
			data = new ArrayList();
			XMLObject xmlObj = ModelParserUtil.parse(xmlString);
			if (xmlObj != null && xmlObj.containsKey("categories")) {
				XMLObject tmpObj = null;
				tmpObj = xmlObj.getFirstXMLObject("categories");
				XMLObject[] categories = null;
				categories = tmpObj.getXMLObject("category");

				if (categories != null) {
					for (XMLObject category : categories) {
						CategoryModel tmpCat = parseCategory(category);
						data.add(tmpCat);
					}
				}
			}

		}
		return data;
	}

	public static CategoryModel parseCategory(XMLObject input) {
		CategoryModel cat = new CategoryModel();
		cat.id = ConvertUtil.parseInt(input.getFirstString("id"), 0);
		cat.titleEn = input.getFirstString("name");
		cat.titleFa = input.getFirstString("name_fa");
		// Boolean.parseBoolean is true only for "true" in any case. So "TRUE" gives true, while
		// "1", "yes" or a missing value give false.
		cat.selected = Boolean.parseBoolean(input.getFirstString("selected"));

		if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(cat.titleFa)) {
			cat.displayTitle = StringUtil.reshape(cat.titleFa);
		} else {
			cat.displayTitle = cat.titleEn;
		}

		return cat;
	}
}
