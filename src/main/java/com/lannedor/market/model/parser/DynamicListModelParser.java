/*
 * Reads a dynamic list from XML, either from text whose root holds a dynamicList element or from
 * that element directly. It fills info, items and the showPrice setting.
 */
package com.lannedor.market.model.parser;

import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.util.ConvertUtil;

public class DynamicListModelParser {

	public static DynamicListModel parseDynamicList(String xmlContnet) {
		DynamicListModel result = null;
		if (xmlContnet != null) {
			XMLObject xmlObj = ModelParserUtil.parse(xmlContnet);
			if (xmlObj != null && xmlObj.containsKey("dynamicList")) {
				XMLObject tmpObj = null;
				tmpObj = xmlObj.getFirstXMLObject("dynamicList");
				result = parseDynamicList(tmpObj);
			} else {
				result = new DynamicListModel();
			}

		}

		return result;

	}

	public static DynamicListModel parseDynamicList(XMLObject obj) {
		DynamicListModel model = null;
		if (obj != null) {
			model = new DynamicListModel();
			// parse info
			if (obj.containsKey("info")) {
				XMLObject tmp = obj.getFirstXMLObject("info");
				model.info = LinkModelParser.parseLink(tmp);
			}

			// parse items
			if (obj.containsKey("items")) {
				XMLObject tmp = obj.getFirstXMLObject("items");
				model.packages = PackageModelParser.parseItems(tmp);
			}

			// parse setting
			if (obj.containsKey("setting")) {
				XMLObject tmp = obj.getFirstXMLObject("setting");
				// parse showPrice
				if (tmp.containsKey("showPrice")) {
					// The value string goes through ConvertUtil with true as the fallback. When
					// the setting is absent, the model keeps its default.
					model.showPrice = ConvertUtil.parseBoolean(tmp.getFirstString("showPrice"), true);
				}
			}
		}

		return model;

	}

}
