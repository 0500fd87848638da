package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The older generation's calls of its pages, details, my stuff, downloads and sync (stand-in, see
 * MarketServer): recommended apps, an app's recommendation by a user and who recommends it, item
 * requests, the updates of the device's apps, the user's purchases and the purchase check, the APK
 * of an app and of the market's new version, and the apps a device syncs. Recommendations
 * ("recommend"), requests ("request") and synced apps ("synced-app") are catalogue items kept in
 * memory; the purchases are PaymentEndpoints' ("purchase" items of app-id 0), so an app is unpaid
 * until the user buys it there or a test adds one.
 */
public class OldGenPagesEndpoints {

	static final String INFO = "CanDo/service/info/";
	static final String MARKET = "CanDo/service/market/";
	static final String ACCOUNT = "CanDo/service/account/";
	static final String INAPP = "CanDo/service/in-app/protected/";

	static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		// the apps of a category (its sub-categories too) by their rating; from counts from 1
		server.route(INFO + "recommendation", request -> {
			List<Item> apps = new ArrayList<>();
			for (Item app : catalogue.all("app"))
				if (StoreEndpoints.inCategory(catalogue, app, request.param("category") == null ? "0" : request.param("category")))
					apps.add(app);
			apps.sort(Comparator.comparing((Item app) -> app.get("rate-avg", "0"), StoreEndpoints::compareValues).reversed());
			return Reply.xml(applications(catalogue, request, HomeEndpoints.page(apps, request.intParam("from", 1) - 1, request.intParam("count", 20))));
		});
		server.route(INFO + "like-application", request -> {
			String user = request.param("user-id");
			if (user == null || user.isEmpty())
				return Reply.status(401);
			synchronized (catalogue) {
				catalogue.all("recommend").removeIf(r -> r.get("user").equals(user) && r.get("namespace").equals(request.param("namespace")));
				if ("true".equals(request.param("like"))) {
					Item recommend = new Item("recommend");
					recommend.put("user", user);
					recommend.put("namespace", request.param("namespace"));
					catalogue.add(recommend);
				}
			}
			return Reply.status(200);
		});
		server.route(INFO + "presenters", request -> {
			Item app = catalogue.find("app", "id", request.param("item-id"));
			List<Item> users = new ArrayList<>();
			if (app != null)
				for (Item recommend : recommendsOf(catalogue, app))
					if (catalogue.find("user", "id", recommend.get("user")) != null)
						users.add(catalogue.find("user", "id", recommend.get("user")));
			return Reply.xml(OldGenEndpoints.users(users));
		});
		server.route(INFO + "request-item", request -> {
			Item wanted = new Item("request");
			wanted.put("item", request.param("item"));
			wanted.put("user", request.param("user-id"));
			catalogue.add(wanted);
			return Reply.status(200);
		});
		// find-updates: DownloadEndpoints answers it for both generations
		// the user's purchases, all or a page (from counts from 1)
		server.route(ACCOUNT + "purchased", request -> {
			List<Item> apps = purchasedApps(catalogue, request.param("user-id"));
			return Reply.xml(applications(catalogue, request, HomeEndpoints.page(apps, request.intParam("from", 1) - 1, request.intParam("count", apps.size()))));
		});
		server.route(ACCOUNT + "has-purchased", request -> {
			if (purchasesOf(catalogue, request.param("user-id")).containsKey(request.param("item-id")))
				return Reply.xml("<purchase><item-id>" + request.param("item-id") + "</item-id></purchase>");
			return Reply.status(404);
		});
		// the older details' purchase check (PaymentUtil): the invoice of the user's purchase of the
		// item, or nothing (not purchased)
		server.route(INAPP + "check-purchase", request -> {
			String invoice = purchasesOf(catalogue, request.param("user-id")).get(request.param("item-id"));
			return Reply.text(200, "text/plain; charset=utf-8", invoice == null ? "" : invoice);
		});
		server.route(INAPP + "verify-purchase-voucher", request -> {
			String invoice = purchasesOf(catalogue, request.param("user-id")).get(request.param("item-id"));
			return Reply.text(200, "text/plain; charset=utf-8", invoice != null && invoice.equals(request.param("invoice-id")) ? invoice : "");
		});
		server.route("CanDo/service/download/apk", request -> {
			Item app = catalogue.find("app", "id", request.param("item-id"));
			return app == null ? Reply.status(404) : Reply.bytes("application/vnd.android.package-archive", apk(app));
		});
		// the market's own APK when the catalogue has a version newer than the one asked about
		server.route("CanDo/service/download/newVersion", request -> {
			Item market = catalogue.find("app", "namespace", "com.lannedor.market");
			if (market == null || market.getLong("versionCode") <= request.intParam("version", 0))
				return Reply.status(204);
			Reply reply = Reply.bytes("application/vnd.android.package-archive", apk(market));
			reply.headers.put("CanDo-version", market.get("versionCode"));
			return reply;
		});
		// a device's apps, ten at a time: the first part (clear) replaces what the user sent before
		server.route("CanDo/service/sync/fromDevice", request -> {
			String user = request.param("user-id");
			List<String> sent = new ArrayList<>();
			synchronized (catalogue) {
				if ("true".equals(request.param("clear")))
					catalogue.all("synced-app").removeIf(app -> app.get("user", "").equals(user));
				for (String xml : request.params.getOrDefault("applications", new ArrayList<>())) {
					Item app = new Item("synced-app");
					app.put("user", user);
					app.put("uuid", request.param("uuid"));
					for (String field : new String[] { "name", "namespace", "versionCode" })
						app.put(field, field(xml, field));
					catalogue.add(app);
					sent.add(app.get("namespace") + " " + app.get("versionCode"));
				}
			}
			System.out.println("sync from device " + request.param("uuid") + ", user " + user + ": " + String.join(", ", sent));
			return Reply.status(200);
		});
	}

	static List<Item> recommendsOf(Catalogue catalogue, Item app) {
		List<Item> found = new ArrayList<>();
		synchronized (catalogue) {
			for (Item recommend : catalogue.all("recommend"))
				if (recommend.get("namespace").equals(app.get("namespace")))
					found.add(recommend);
		}
		return found;
	}

	/**
	 * The ids of the market's apps the user bought, each with its invoice: the purchases PaymentEndpoints
	 * keeps of app-id 0, whose item-id is the app's code.
	 */
	/** The apps the user bought. */
	static List<Item> purchasedApps(Catalogue catalogue, String user) {
		List<Item> apps = new ArrayList<>();
		for (String id : purchasesOf(catalogue, user).keySet())
			apps.add(catalogue.find("app", "id", id));
		return apps;
	}

	static Map<String, String> purchasesOf(Catalogue catalogue, String user) {
		Map<String, String> found = new LinkedHashMap<>();
		synchronized (catalogue) {
			for (Item purchase : catalogue.all("purchase")) {
				Item app = catalogue.find("app", "code", purchase.get("item-id"));
				if (purchase.get("user").equals(user) && "0".equals(purchase.get("app-id")) && app != null)
					found.put(app.get("id"), purchase.get("invoice", ""));
			}
		}
		return found;
	}

	/** Apps as the <applications> list the app's parsers read. */
	static String applications(Catalogue catalogue, Request request, List<Item> apps) {
		StringBuilder xml = new StringBuilder("<applications>");
		for (Item app : apps)
			xml.append("<app>").append(DetailsEndpoints.appXml(catalogue, app, request)).append("</app>");
		return xml.append("</applications>").toString();
	}

	/** The text of an element of a small XML text, unescaped, or "". */
	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : "";
	}

	/** A small APK-shaped zip naming the app and its version. */
	static byte[] apk(Item app) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + app.get("namespace") + "\" versionCode=\"" + app.get("versionCode") + "\"/>")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
