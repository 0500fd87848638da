package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Stand-in for the market server's store calls: the sub-categories of apps or games (sub-cats), a
 * category's lists (apps-pack), the apps of a list page by page (dynamic-list), search, a random
 * app (the shake), the ganje's link collections (app-lists) and the categories a signed-in user
 * keeps on the home (protected add/remove-custom-list; kept per session as "custom-list" items).
 * A list is a catalogue "list" item, named by the filter or tops value of its href; its apps are
 * those it names (apps) or those of its category (0: all) in descending order of its order field.
 */
public class StoreEndpoints {

	static final String MARKET = "CanDo/service/market/";


	static final Random random = new Random();

	static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		server.route(MARKET + "sub-cats", request -> {
			StringBuilder xml = new StringBuilder("<categories>");
			for (Item category : catalogue.all("category"))
				if (request.param("category") != null && request.param("category").equals(category.get("parent")))
					xml.append(categoryXml(catalogue, category, request.session()));
			return Reply.xml(xml.append("</categories>").toString());
		});
		server.route(MARKET + "apps-pack", request -> {
			String category = request.param("category");
			StringBuilder xml = new StringBuilder("<applists>");
			for (Item list : catalogue.all("list")) {
				if (!"category".equals(list.get("pack")))
					continue;
				xml.append("<list><info>").append(HomeEndpoints.linkXml(list)).append("</info><items>");
				for (Item app : HomeEndpoints.page(listApps(catalogue, list, category), 0, request.intParam("count", 19)))
					xml.append("<app>").append(DetailsEndpoints.appXml(catalogue, app, request)).append("</app>");
				xml.append("</items></list>");
			}
			Item own = catalogue.find("category", "id", category);
			if (own != null)
				xml.append(categoryXml(catalogue, own, request.session()));
			return Reply.xml(xml.append("</applists>").toString());
		});
		// from counts from 1: the app asks from=1, then from=20 after 19 apps
		server.route(MARKET + "dynamic-list", request -> {
			// MINE: the signed-in user's own apps of the category (the older pages), those bought
			boolean mine = "MINE".equals(request.param("type"));
			Item list = mine ? null : findList(catalogue, request.param("type"));
			if (list == null && !mine)
				return Reply.status(404);
			StringBuilder xml = new StringBuilder("<dynamicList><info>").append(mine ? "" : HomeEndpoints.linkXml(list)).append("</info><items>");
			List<Item> apps = mine ? OldGenPagesEndpoints.purchasedApps(catalogue, request.param("user-id"))
					: listApps(catalogue, list, request.param("category"));
			if (mine && request.param("category") != null)
				apps.removeIf(app -> !inCategory(catalogue, app, request.param("category")));
			for (Item app : HomeEndpoints.page(apps, request.intParam("from", 1) - 1, request.intParam("count", 19)))
				xml.append("<app>").append(DetailsEndpoints.appXml(catalogue, app, request)).append("</app>");
			return Reply.xml(xml.append("</items><setting><showPrice>true</showPrice></setting></dynamicList>").toString());
		});
		// from counts from 0: the number of results the app already has
		server.route("CanDo/service/info/search", request -> {
			String text = request.param("text") == null ? "" : request.param("text").trim().toLowerCase(Locale.ROOT);
			List<Item> found = new ArrayList<>();
			for (Item app : catalogue.all("app"))
				if (!text.isEmpty() && (app.get("name", "").toLowerCase(Locale.ROOT).contains(text)
						|| app.get("persianName", "").contains(text)))
					found.add(app);
			StringBuilder xml = new StringBuilder("<applications>");
			for (Item app : HomeEndpoints.page(found, request.intParam("from", 0), request.intParam("count", 20)))
				xml.append("<app>").append(DetailsEndpoints.appXml(catalogue, app, request)).append("</app>");
			return Reply.xml(xml.append("</applications>").toString());
		});
		server.route(MARKET + "random-app", request -> {
			List<Item> apps = catalogue.all("app");
			return Reply.xml("<app>" + DetailsEndpoints.appXml(catalogue, apps.get(random.nextInt(apps.size())), request) + "</app>");
		});
		server.route(MARKET + "app-lists", request -> {
			List<Item> links = new ArrayList<>();
			for (Item link : catalogue.all("link"))
				if ("ganje".equals(link.get("kind")))
					links.add(link);
			StringBuilder xml = new StringBuilder("<dynamicListPack><children>");
			for (Item link : HomeEndpoints.page(links, request.intParam("from", 0), request.intParam("count", 10)))
				xml.append("<dynamicList><info>").append(HomeEndpoints.linkXml(link)).append("</info></dynamicList>");
			return Reply.xml(xml.append("</children></dynamicListPack>").toString());
		});
		server.route(MARKET + "protected/add-custom-list", request -> customList(catalogue, request, true));
		server.route(MARKET + "protected/remove-custom-list", request -> customList(catalogue, request, false));
	}

	/** Adds or removes the href ("CAT" and a category id) of the caller's session; 401 without one. */
	static Reply customList(Catalogue catalogue, Request request, boolean add) {
		String session = request.session();
		String href = request.param("href");
		if (session == null || session.isEmpty())
			return Reply.status(401);
		if (href == null)
			return Reply.status(400);
		synchronized (catalogue) {
			Item kept = customListOf(catalogue, session, href);
			if (add && kept == null) {
				Item item = new Item("custom-list");
				item.put("session", session);
				item.put("href", href);
				catalogue.add(item);
			}
			else if (!add && kept != null)
				catalogue.all("custom-list").remove(kept);
		}
		return Reply.status(200);
	}

	static Item customListOf(Catalogue catalogue, String session, String href) {
		for (Item item : catalogue.all("custom-list"))
			if (item.get("session").equals(session) && item.get("href").equals(href))
				return item;
		return null;
	}

	/** The list named by a filter or tops value, or the list of a category's apps ("CAT" and its id). */
	static Item findList(Catalogue catalogue, String type) {
		if (type == null)
			return null;
		for (Item list : catalogue.all("list"))
			if (type.equals(listName(list.get("href"))))
				return list;
		Item category = type.startsWith("CAT") ? catalogue.find("category", "id", type.substring(3)) : null;
		if (category == null)
			return null;
		Item list = new Item("list");
		list.put("href", "cando://list?filter=" + type);
		list.put("titleEn", category.get("name"));
		list.put("titleFa", category.get("name_fa"));
		list.put("category", category.get("id"));
		return list;
	}

	static String listName(String href) {
		String query = href == null ? null : URI.create(href).getQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith("filter=") || pair.startsWith("tops="))
					return pair.substring(pair.indexOf('=') + 1);
		return null;
	}

	/** The apps of a list, only those of the category when one is given (its sub-categories too). */
	static List<Item> listApps(Catalogue catalogue, Item list, String category) {
		List<Item> apps = new ArrayList<>();
		if (list.get("apps") != null) {
			for (String id : list.get("apps").split(","))
				if (catalogue.find("app", "id", id.trim()) != null)
					apps.add(catalogue.find("app", "id", id.trim()));
		}
		else {
			for (Item app : catalogue.all("app"))
				if (inCategory(catalogue, app, list.get("category", "0")))
					apps.add(app);
		}
		if (category != null)
			apps.removeIf(app -> !inCategory(catalogue, app, category));
		String order = list.get("order");
		if (order != null)
			apps.sort(Comparator.comparing((Item app) -> app.get(order, ""), StoreEndpoints::compareValues).reversed());
		return apps;
	}

	static int compareValues(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	static boolean inCategory(Catalogue catalogue, Item app, String category) {
		if ("0".equals(category) || category.equals(app.get("category")))
			return true;
		Item own = catalogue.find("category", "id", app.get("category"));
		return own != null && category.equals(own.get("parent"));
	}

	static String categoryXml(Catalogue catalogue, Item category, String session) {
		boolean selected = session != null && customListOf(catalogue, session, "CAT" + category.get("id")) != null;
		StringBuilder xml = new StringBuilder("<category>");
		HomeEndpoints.element(xml, "id", category.get("id"));
		HomeEndpoints.element(xml, "name", category.get("name"));
		HomeEndpoints.element(xml, "name_fa", category.get("name_fa"));
		HomeEndpoints.element(xml, "selected", Boolean.toString(selected));
		return xml.append("</category>").toString();
	}

}
