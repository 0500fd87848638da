/*
 * Turns XML text into an AppListsModel from its applists element. Each list child becomes a
 * FilterItemsModel with a title block and items parsed by PackageModelParser. An optional category
 * child is parsed by CategoryModelParser. A model is always returned; it has no lists when the
 * text does not parse or the container is missing.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.AppListsModel;
import com.lannedor.market.model.FilterItemsModel;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

public class AppListsModelParser {
	
	public static AppListsModel parse(String xmlString) {
		AppListsModel model = new AppListsModel();
		XMLObject xmlObj = ModelParserUtil.parse(xmlString);
		XMLObject container = xmlObj == null ? null : xmlObj.getFirstXMLObject("applists");
		if (container != null) {
			XMLObject[] lists = null;
			lists = container.getXMLObject("list");
			if (lists != null && lists.length > 0) {
				for (XMLObject list : lists) {
					// A list without info or items is still added, with its default fields.
					FilterItemsModel listModel = new FilterItemsModel();
					if (list.containsKey("info")) {
						XMLObject info = list.getFirstXMLObject("info");
						if (info != null) {
							listModel.href = info.getFirstString("href");
							listModel.titleEn = info.getFirstString("titleEn");
							listModel.titleFa = info.getFirstString("titleFa");
							// A non-empty titleFa is reshaped for display on right-to-left
							// locales; otherwise titleEn is shown.
							if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(listModel.titleFa)) {
								listModel.displayName = StringUtil.reshape(listModel.titleFa);
							} else {
								listModel.displayName = listModel.titleEn;
							}
						}
					}
					if (list.containsKey("items")) {
						XMLObject items = list.getFirstXMLObject("items");
						if (items != null) {
							listModel.packages = PackageModelParser.parseItems(items);
						}
					}
					model.lists.add(listModel);
				}
			}
			
			XMLObject categoryObj = container.getFirstXMLObject("category");
			if (categoryObj != null) {
				model.category = CategoryModelParser.parseCategory(categoryObj);
			}
		}
		return model;
	}
}
