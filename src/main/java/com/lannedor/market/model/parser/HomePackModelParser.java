/*
 * Builds a HomePackModel from XML text rooted at homePack. Banners and tiles are the link children
 * of their sections, parsed by LinkModelParser. listPacks holds dynamicListPack children, and
 * parseDynamicListPack turns each into its info plus one DynamicListModel per dynamicList child. A
 * pack that fails comes back null and is left out.
 */
package com.lannedor.market.model.parser;

import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.DynamicListPackModel;
import com.lannedor.market.model.HomePackModel;

public class HomePackModelParser {

	public static HomePackModel parse(String xmlString) {
		HomePackModel model = null;
		if (xmlString != null) {
			// Any non-null text gives a model, which is empty when the text does not parse or
			// lacks homePack; null text gives null.
			model = new HomePackModel();
			XMLObject xmlObj = ModelParserUtil.parse(xmlString);
			if (xmlObj != null && xmlObj.containsKey("homePack")) {
				XMLObject homePack = xmlObj.getFirstXMLObject("homePack");
				// parse banners
				if (homePack.containsKey("banners")) {
					XMLObject banners = homePack.getFirstXMLObject("banners");
					XMLObject[] bannerItems = banners.getXMLObject("link");
					if (bannerItems != null) {
						for (XMLObject banner : bannerItems) {
							model.banners.add(LinkModelParser.parseLink(banner));
						}
					}
				}

				// parse tiles
				if (homePack.containsKey("tiles")) {
					XMLObject tiles = homePack.getFirstXMLObject("tiles");
					XMLObject[] tileItems = tiles.getXMLObject("link");
					if (tileItems != null) {
						for (XMLObject tile : tileItems) {
							model.tiles.add(LinkModelParser.parseLink(tile));
						}
					}
				}

				// parse listPacks
				if (homePack.containsKey("listPacks")) {
					XMLObject listPacks = homePack.getFirstXMLObject("listPacks");
					XMLObject[] lists = listPacks.getXMLObject("dynamicListPack");
					if (lists != null) {
						for (XMLObject listPack : lists) {
							DynamicListPackModel tmpPack = parseDynamicListPack(listPack);
							if (tmpPack != null) {
								model.lists.add(tmpPack);
							}
						}
					}
				}
			}
		}
		return model;
	}

	public static DynamicListPackModel parseDynamicListPack(XMLObject obj) {
		DynamicListPackModel model = null;
		if (obj != null) {
			// One catch covers the whole pack, so an exception from any child discards the entire
			// pack, and the caller then skips it.
			try {
				XMLObject tmpObj;
				model = new DynamicListPackModel();
				// parse info
				if (obj.containsKey("info")) {
					tmpObj = obj.getFirstXMLObject("info");
					// parse link
					model.info = LinkModelParser.parseLink(tmpObj);
				}

				// parse children
				if (obj.containsKey("children")) {
					tmpObj = obj.getFirstXMLObject("children");
					XMLObject[] items = tmpObj.getXMLObject("dynamicList");
					if (items != null) {
						for (XMLObject item : items) {
							DynamicListModel tmpList = DynamicListModelParser.parseDynamicList(item);
							// parseDynamicList returns null only for a null item, so each element
							// found here adds one entry.
							model.packLists.add(tmpList);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				model = null;
			}
		}

		return model;
	}

}
