/*
 * Builds a HomePackModel from JSON text that holds banners, tiles and list packs. Each section is
 * read in its own try block, so a failure in one section keeps what the other sections added and
 * the entries that came before it in its own section. List packs go through parseDynamicListPack,
 * which parses each child with DynamicListModelParser; a pack that fails comes back null and is
 * left out.
 */
package com.lannedor.market.model.jsonparser;

import com.lannedor.market.model.DynamicListPackModel;
import com.lannedor.market.model.HomePackModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePackModelParser {

	public static HomePackModel parse(String xmlString) throws JSONException {
		HomePackModel model = null;
		if (xmlString != null) {
			model = new HomePackModel();
			// This is outside every try block, so malformed root text throws JSONException to the
			// caller.
			JSONObject root = new JSONObject(xmlString);
			// parse banners
			try {
				if (root.has("banners")) {
					JSONArray banners = root.getJSONArray("banners");
					for (int i = 0; i < banners.length(); i++) {
						JSONObject banner = banners.getJSONObject(i);
						model.banners.add(LinkModelParser.parseLink(banner));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// parse tiles
			try {

				if (root.has("tiles")) {
					JSONArray tiles = root.getJSONArray("tiles");
					for (int i = 0; i < tiles.length(); i++) {
						JSONObject tile = tiles.getJSONObject(i);
						model.tiles.add(LinkModelParser.parseLink(tile));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// parse listPacks
			try {

				if (root.has("listPacks")) {
					JSONArray packs = root.getJSONArray("listPacks");
					for (int i = 0; i < packs.length(); i++) {
						JSONObject pack = packs.getJSONObject(i);
						DynamicListPackModel tmpPack = parseDynamicListPack(pack);
						if (tmpPack != null) {
							model.lists.add(tmpPack);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return model;
	}

	/**
	 * A failing child only skips that child. Any other exception, such as a children value that is
	 * not an array, discards the whole pack and returns null.
	 */
	public static DynamicListPackModel parseDynamicListPack(JSONObject dynamicListPack) {
		DynamicListPackModel model = null;
		if (dynamicListPack != null) {
			try {
				model = new DynamicListPackModel();
				// parse info
				if (dynamicListPack.has("info")) {
					model.info =LinkModelParser.parseLink(dynamicListPack.optJSONObject("info"));
				}

				// parse children
				if (dynamicListPack.has("children")) {
					JSONArray children = dynamicListPack.getJSONArray("children");
					for (int i = 0; i < children.length(); i++) {
						JSONObject child = children.getJSONObject(i);
						try {
							model.packLists.add(DynamicListModelParser.parseDynamicList(child));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				
				// parse is custom list
				model.isUserList = dynamicListPack.optBoolean("custom");
			} catch (Exception ex) {
				ex.printStackTrace();
				model = null;
			}
		}

		return model;
	}

}
