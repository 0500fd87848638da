/*
 * Collects the info link of each dynamicList under dynamicListPack/children in XML text. Only
 * links whose image is non-null are kept.
 */
package com.lannedor.market.model.parser;

import com.lannedor.market.model.LinkModel;

import java.util.ArrayList;
import java.util.List;

public class GanjeItemModelParser {

	public static List parse(String xmlString) {
		// Stays null unless a dynamicList array is found, so callers get null for null text or
		// missing elements. Otherwise they get a list, which may be empty.
		List ganjes = null;
		if (xmlString != null) {
			XMLObject xmlObj = ModelParserUtil.parse(xmlString);
			if (xmlObj != null && xmlObj.containsKey("dynamicListPack")) {
				XMLObject dynList = xmlObj.getFirstXMLObject("dynamicListPack");
				if (dynList.containsKey("children")) {
					XMLObject children = dynList.getFirstXMLObject("children");
					XMLObject[] dynamicList = children.getXMLObject("dynamicList");
					if (dynamicList != null) {
						ganjes = new ArrayList();
						for (XMLObject dynamic : dynamicList) {
							if (dynamic.containsKey("info")) {
								LinkModel link = LinkModelParser.parseLink(dynamic.getFirstXMLObject("info"));
								if (link != null && link.image != null) {
									ganjes.add(link);
								}
							}
						}

					}
				}
			}
		}
		return ganjes;
	}

}
