package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market server's calls behind the app's start and home: the server
 * configuration, the home pack (JSON), the ganje list (app-lists), the device report (postInfo),
 * an app's info (infoOf; with package=com.lannedor.market it is the market's self-update check),
 * the users' feedback (a review for item 0, from the sliding menu), the no-network report and the
 * images and icons. The home pack ends with the categories the caller's session keeps on the home
 * (StoreEndpoints' add-custom-list). Answers are computed from the catalogue, in the element and key
 * names the app's parsers read.
 */
public class HomeEndpoints {

	static final String MARKET = "CanDo/service/market/";

	static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		// the server configuration; the app reaches it through its ServerIP setting
		server.route("apps/cando-config.xml", request -> Reply.xml("<config><server-ip>" + server.host()
				+ "</server-ip><notification-ip>" + (server.notificationHost != null ? server.notificationHost : server.host())
				+ "</notification-ip>"
				+ "<cache-expire-time-home>1</cache-expire-time-home><cache-expire-time>2</cache-expire-time>"
				+ "<sms-gateway>30001234</sms-gateway></config>"));
		server.route("na.txt", request -> Reply.status(200));
		server.route(MARKET + "home-pack", request -> Reply.json(homePack(catalogue, request.session()).toString()));
		// the device reports are kept as items "deviceInfo"
		server.route("CanDo/service/auth/postInfo", request -> {
			catalogue.add(formItem("deviceInfo", request));
			return Reply.status(200);
		});
	}

	static Item formItem(String kind, MarketServer.Request request) {
		Item item = new Item(kind);
		for (Map.Entry<String, List<String>> param : request.params.entrySet())
			item.put(param.getKey(), param.getValue().get(0));
		return item;
	}

	/** A page of a list: from is the number of items the app already has. */
	public static <T> List<T> page(List<T> items, int from, int count) {
		from = Math.max(0, Math.min(from, items.size()));
		return items.subList(from, Math.max(from, Math.min(items.size(), from + count)));
	}

	/** The URI the app loads an image of the catalogue by. */
	public static String imageUri(String id) {
		return "cando://image?id=" + id;
	}

	/** The catalogue's slides, then one slide marked custom for each category the session keeps on the home. */
	static JSONObject homePack(Catalogue catalogue, String session) {
		try {
			JSONObject pack = new JSONObject();
			JSONArray banners = new JSONArray();
			JSONArray tiles = new JSONArray();
			for (Item link : catalogue.all("link")) {
				if ("banner".equals(link.get("kind")))
					banners.put(linkJson(link));
				else if ("tile".equals(link.get("kind")))
					tiles.put(linkJson(link));
			}
			JSONArray listPacks = new JSONArray();
			for (Item listPack : catalogue.all("listPack")) {
				JSONArray children = new JSONArray();
				for (Item list : catalogue.all("list")) {
					if (listPack.get("id").equals(list.get("pack")))
						children.put(listJson(catalogue, list));
				}
				listPacks.put(new JSONObject().put("info", linkJson(listPack)).put("custom", false).put("children", children));
			}
			for (Item custom : new ArrayList<>(catalogue.all("custom-list"))) {
				Item list = custom.get("session").equals(session) ? StoreEndpoints.findList(catalogue, custom.get("href")) : null;
				if (list != null)
					listPacks.put(new JSONObject().put("info", linkJson(list)).put("custom", true)
							.put("children", new JSONArray().put(listJson(catalogue, list))));
			}
			return pack.put("banners", banners).put("tiles", tiles).put("listPacks", listPacks);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A row of a slide: the list's link, setting and apps. */
	static JSONObject listJson(Catalogue catalogue, Item list) throws JSONException {
		JSONArray items = new JSONArray();
		for (Item app : StoreEndpoints.listApps(catalogue, list, null))
			items.put(appJson(catalogue, app).put("tn", "application"));
		return new JSONObject().put("info", linkJson(list))
				.put("setting", new JSONObject().put("showPrice", Boolean.parseBoolean(list.get("showPrice"))))
				.put("items", items);
	}

	static JSONObject linkJson(Item link) throws JSONException {
		return new JSONObject().put("href", link.get("href", "")).put("titleEn", link.get("titleEn", ""))
				.put("titleFa", link.get("titleFa", "")).put("image", link.get("image") == null ? "" : imageUri(link.get("image")));
	}

	public static String linkXml(Item link) {
		return "<href>" + MarketServer.esc(link.get("href")) + "</href><titleEn>" + MarketServer.esc(link.get("titleEn"))
				+ "</titleEn><titleFa>" + MarketServer.esc(link.get("titleFa")) + "</titleFa><image>"
				+ (link.get("image") == null ? "" : MarketServer.esc(imageUri(link.get("image")))) + "</image>";
	}

	/** The app fields the parsers read, as in the market's app element. */
	static final List<String> APP_FIELDS = Arrays.asList("id", "code", "name", "persianName", "price", "size", "minSdk",
			"versionCode", "versionName", "namespace", "rate-avg", "rateCount", "downloadCount", "installCount", "publishDate");

	/** An app as the JSON object of the home pack's items (without its "tn"). */
	public static JSONObject appJson(Catalogue catalogue, Item app) throws JSONException {
		JSONObject json = new JSONObject();
		for (String field : APP_FIELDS)
			json.put(field, app.get(field, ""));
		Item publisher = catalogue.find("publisher", "id", app.get("publisher"));
		if (publisher != null) {
			json.put("support", publisher.get("support", "")).put("website", publisher.get("website", ""))
					.put("phone", publisher.get("phone", ""));
			JSONObject pub = new JSONObject().put("account",
					new JSONObject().put("id", publisher.get("id")).put("username", publisher.get("username", "")));
			for (String field : Arrays.asList("publisherName", "nickname", "support", "website", "about", "phone"))
				pub.put(field, publisher.get(field, ""));
			json.put("publisher", pub);
		}
		json.put("category", new JSONObject().put("id", app.get("category", "0")));
		if (app.get("discount") != null)
			json.put("currentDiscount", new JSONObject().put("percent", app.get("discount")));
		return json;
	}

	static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(MarketServer.esc(value)).append("</").append(name).append('>');
	}
}
