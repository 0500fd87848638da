package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static com.lannedor.stubs.MarketServer.esc;

/**
 * The market server's answers for an app's details (stand-in, see MarketServer): the app's info,
 * its reviews (posted, liked), the signed-in user's wishes, publishers, and the icon and image
 * files. Reviews, likes, wishes and reports are catalogue items; those made while the server runs
 * live in memory. A user is the session the app sends (its sign-in token), or the user-id the older
 * screens send; calls that need one answer 401 without it.
 */
public class DetailsEndpoints {

	static final String MARKET = "CanDo/service/market/";
	static final String INFO = "CanDo/service/info/";

	public static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		server.route(MARKET + "infoOf", request -> {
			Item app = request.param("item-id") != null ? catalogue.find("app", "id", request.param("item-id"))
					: catalogue.find("app", "namespace", request.param("package"));
			return app == null ? Reply.status(404) : Reply.xml(infoXml(catalogue, app, request));
		});
		server.route(MARKET + "reviewsOf", request -> {
			String order = request.param("order-by");
			List<Item> reviews = reviewsOf(catalogue, request.param("item-id"));
			reviews.sort(Comparator.comparing((Item r) -> "like".equals(order) ? useful(r) : 0)
					.thenComparing(r -> r.get("sendDate", ""))
					.thenComparing(r -> r.getLong("id")).reversed());
			// "from" counts from 1 (the details screen's first page asks for 0)
			int from = Math.max(0, request.intParam("from", 1) - 1);
			int count = request.intParam("count", 10);
			StringBuilder xml = new StringBuilder("<reviews>");
			for (Item review : reviews.subList(Math.min(from, reviews.size()), Math.min(from + count, reviews.size())))
				xml.append(reviewXml(catalogue, review, user(request)));
			return Reply.xml(xml.append("</reviews>").toString());
		});
		server.route(INFO + "myReview", request -> {
			Item app = request.param("item-id") != null ? catalogue.find("app", "id", request.param("item-id"))
					: catalogue.find("app", "namespace", request.param("namespace"));
			if (app == null)
				return Reply.status(404);
			if (user(request) == null)
				return Reply.status(401);
			Item mine = reviewBy(catalogue, app.get("id"), user(request));
			return mine == null ? Reply.status(204) : Reply.xml(reviewXml(catalogue, mine, user(request)));
		});
		server.route(INFO + "reviewFor", request -> {
			if (user(request) == null)
				return Reply.status(401);
			String itemId = request.param("item-id");
			if ("true".equals(request.param("report")) || "0".equals(itemId)) {
				// a report of an app, or feedback on the market itself (item 0)
				Item report = new Item("report");
				report.put("item", itemId);
				report.put("session", user(request));
				report.put("text", request.param("comment"));
				catalogue.add(report);
				return Reply.status(200);
			}
			if (catalogue.find("app", "id", itemId) == null)
				return Reply.status(404);
			synchronized (catalogue) {
				Item review = reviewBy(catalogue, itemId, user(request));
				if (review == null) {
					review = new Item("review");
					long id = 1;
					for (Item other : catalogue.all("review"))
						id = Math.max(id, other.getLong("id") + 1);
					review.put("id", "" + id);
					review.put("item", itemId);
					review.put("session", user(request));
					Item user = catalogue.find("user", "id", request.param("user-id"));
					review.put("nickname", user == null ? request.param("user-id") : user.get("nickname"));
					review.put("user", request.param("user-id"));
					review.put("useful", "0");
					catalogue.add(review);
				}
				review.put("rate", request.param("rate"));
				review.put("text", request.param("comment"));
				review.put("appVersionCode", request.param("app-version-code"));
				review.put("sendDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			}
			return Reply.status(200);
		});
		server.route(INFO + "like-review", request -> {
			if (user(request) == null)
				return Reply.status(401);
			Item review = catalogue.find("review", "id", request.param("review-id"));
			if (review == null)
				return Reply.status(404);
			synchronized (catalogue) {
				Item like = likeOf(catalogue, review, user(request));
				boolean add = "true".equals(request.param("add"));
				// the older screens send like=false for a dislike, which counts -1
				int vote = "false".equals(request.param("like")) ? -1 : 1;
				if (like != null && (!add || vote != vote(like))) {
					catalogue.all("like").remove(like);
					review.put("useful", "" + (useful(review) - vote(like)));
					like = null;
				}
				if (add && like == null) {
					like = new Item("like");
					like.put("review", review.get("id"));
					like.put("session", user(request));
					like.put("vote", "" + vote);
					catalogue.add(like);
					review.put("useful", "" + (useful(review) + vote));
				}
			}
			// the review's count, as a bare integer
			return Reply.text(200, "text/plain; charset=utf-8", "" + useful(review));
		});
		server.route(MARKET + "protected/add-wish", request -> wish(catalogue, request, true));
		server.route(MARKET + "protected/remove-wish", request -> wish(catalogue, request, false));
		server.route(MARKET + "protected/get-wishlist", request -> {
			if (request.session() == null)
				return Reply.status(401);
			List<Item> wished = new ArrayList<>();
			synchronized (catalogue) {
				for (Item wish : catalogue.all("wish"))
					if (request.session().equals(wish.get("session")))
						wished.add(catalogue.find("app", "id", wish.get("app")));
			}
			// "from" counts from 1, like the app's other pages
			int from = Math.max(0, request.intParam("from", 1) - 1);
			int count = request.intParam("count", wished.size());
			StringBuilder xml = new StringBuilder("<wishList>");
			for (Item app : wished.subList(Math.min(from, wished.size()), Math.min(from + count, wished.size())))
				xml.append("<wishes><wish>").append(appXml(catalogue, app, request)).append("</wish></wishes>");
			return Reply.xml(xml.append("</wishList>").toString());
		});
		server.route(MARKET + "publisherById", request -> publisher(catalogue.find("publisher", "id", request.param("publisher"))));
		server.route(MARKET + "publisherByUsername", request -> publisher(catalogue.find("publisher", "username", request.param("publisher"))));
		server.route(INFO + "productOf", request -> {
			StringBuilder xml = new StringBuilder("<applications>");
			for (Item app : new ArrayList<>(catalogue.all("app")))
				if (app.get("publisher", "").equals(request.param("publisher-id")))
					xml.append("<app>").append(appXml(catalogue, app, request)).append("</app>");
			return Reply.xml(xml.append("</applications>").toString());
		});
	}

	/** An <applicationInfoResponse>: the app, its texts, screenshots, and whether the user wished it. */
	static String infoXml(Catalogue catalogue, Item app, Request request) {
		String shots = app.get("screenshots", "");
		String session = user(request);
		return "<applicationInfoResponse><app>" + appXml(catalogue, app, request) + "</app>"
				+ "<description>" + esc(app.get("description")) + "</description>"
				+ "<whatsNew>" + esc(app.get("whatsNew")) + "</whatsNew>"
				+ "<permissions>" + esc(app.get("permissions")) + "</permissions>"
				+ "<thumbnailScreenShots>" + shots + "</thumbnailScreenShots><screenShots>" + shots + "</screenShots>"
				+ "<cver>" + app.get("versionCode", "") + "</cver><cver-name>" + esc(app.get("versionName")) + "</cver-name>"
				+ "<cver-size>" + app.get("size", "0") + "</cver-size>"
				+ "<wished>" + (session != null && wishOf(catalogue, app.get("id"), session) != null) + "</wished>"
				+ "</applicationInfoResponse>";
	}

	/** The fields of an <app> element, with its publisher, category, discount and recommendations, as the caller's generation reads them. */
	public static String appXml(Catalogue catalogue, Item app, Request request) {
		StringBuilder xml = new StringBuilder();
		for (String key : new String[] { "id", "code", "name", "persianName", "price", "size", "minSdk", "versionCode",
				"versionName", "namespace", "rate-avg", "rateCount", "downloadCount", "installCount", "publishDate" })
			if (app.get(key) != null)
				xml.append('<').append(key).append('>').append(esc(app.get(key))).append("</").append(key).append('>');
		Item publisher = catalogue.find("publisher", "id", app.get("publisher"));
		if (publisher != null)
			xml.append("<support>").append(esc(publisher.get("support"))).append("</support><website>")
					.append(esc(publisher.get("website"))).append("</website><phone>").append(esc(publisher.get("phone")))
					.append("</phone><publisher>").append(publisherXml(publisher)).append("</publisher>");
		// the newer generation (its proxies send app.ver) reads the app's own category; the older one the
		// top category (1 applications, 2 games), which its screens pick their details screen by
		Item category = catalogue.find("category", "id", app.get("category"));
		xml.append("<category><id>").append(esc(category != null && request.header("app.ver") == null
				? category.get("parent", category.get("id")) : app.get("category"))).append("</id></category>");
		if (app.get("discount") != null)
			xml.append("<currentDiscount><percent>").append(esc(app.get("discount"))).append("</percent></currentDiscount>");
		// the users who recommend it (the older details' count)
		xml.append("<recommendation>").append(OldGenPagesEndpoints.recommendsOf(catalogue, app).size()).append("</recommendation>");
		return xml.toString();
	}

	static String publisherXml(Item publisher) {
		return "<account><id>" + esc(publisher.get("id")) + "</id><username>" + esc(publisher.get("username")) + "</username></account>"
				+ "<publisherName>" + esc(publisher.get("publisherName")) + "</publisherName>"
				+ "<nickname>" + esc(publisher.get("nickname")) + "</nickname>"
				+ "<support>" + esc(publisher.get("support")) + "</support>"
				+ "<website>" + esc(publisher.get("website")) + "</website>"
				+ "<about>" + esc(publisher.get("about")) + "</about>"
				+ "<phone>" + esc(publisher.get("phone")) + "</phone>";
	}

	static Reply publisher(Item publisher) {
		return publisher == null ? Reply.status(404) : Reply.xml("<publisher>" + publisherXml(publisher) + "</publisher>");
	}

	/** A <review>; "like" is 1 when this caller liked it, "dislike" 1 when it disliked it. */
	static String reviewXml(Catalogue catalogue, Item review, String session) {
		return "<review><id>" + review.get("id") + "</id><target-item>" + esc(review.get("item")) + "</target-item>"
				+ "<text>" + esc(review.get("text")) + "</text><rate>" + esc(review.get("rate")) + "</rate>"
				+ "<sendDate>" + esc(review.get("sendDate")) + "</sendDate><useful>" + useful(review) + "</useful>"
				+ "<like>" + (vote(catalogue, review, session) > 0 ? 1 : 0) + "</like><dislike>" + (vote(catalogue, review, session) < 0 ? 1 : 0) + "</dislike>"
				+ "<appVersionCode>" + esc(review.get("appVersionCode", "-1")) + "</appVersionCode>"
				+ "<device><deviceName>" + esc(review.get("deviceName")) + "</deviceName><osVersion>" + esc(review.get("osVersion"))
				+ "</osVersion></device><owner><nickname>" + esc(review.get("nickname")) + "</nickname><account><id>"
				+ esc(review.get("user")) + "</id></account></owner></review>";
	}

	static List<Item> reviewsOf(Catalogue catalogue, String itemId) {
		List<Item> reviews = new ArrayList<>();
		synchronized (catalogue) {
			for (Item review : catalogue.all("review"))
				if (review.get("item", "").equals(itemId))
					reviews.add(review);
		}
		return reviews;
	}

	static Item reviewBy(Catalogue catalogue, String itemId, String session) {
		for (Item review : reviewsOf(catalogue, itemId))
			if (session.equals(review.get("session")))
				return review;
		return null;
	}

	static int useful(Item review) {
		return Integer.parseInt(review.get("useful", "0"));
	}

	/** The caller: its session (sign-in token) or, for the older screens, its user-id; null for none. */
	static String user(Request request) {
		String userId = request.param("user-id");
		return request.session() != null ? request.session() : userId == null || userId.isEmpty() ? null : "user-" + userId;
	}

	/** A like's vote: 1, or -1 for a dislike. */
	static int vote(Item like) {
		return Integer.parseInt(like.get("vote", "1"));
	}

	/** This caller's vote on the review, 0 for none. */
	static int vote(Catalogue catalogue, Item review, String session) {
		Item like = session == null ? null : likeOf(catalogue, review, session);
		return like == null ? 0 : vote(like);
	}

	static Item likeOf(Catalogue catalogue, Item review, String session) {
		synchronized (catalogue) {
			for (Item like : catalogue.all("like"))
				if (review.get("id").equals(like.get("review")) && session.equals(like.get("session")))
					return like;
		}
		return null;
	}

	static Item wishOf(Catalogue catalogue, String appId, String session) {
		synchronized (catalogue) {
			for (Item wish : catalogue.all("wish"))
				if (appId.equals(wish.get("app")) && session.equals(wish.get("session")))
					return wish;
		}
		return null;
	}

	static Reply wish(Catalogue catalogue, Request request, boolean add) {
		if (request.session() == null)
			return Reply.status(401);
		Item app = catalogue.find("app", "id", request.param("wish"));
		if (app == null)
			return Reply.status(404);
		synchronized (catalogue) {
			Item wish = wishOf(catalogue, app.get("id"), request.session());
			if (add && wish == null) {
				wish = new Item("wish");
				wish.put("app", app.get("id"));
				wish.put("session", request.session());
				catalogue.add(wish);
			} else if (!add && wish != null) {
				catalogue.all("wish").remove(wish);
			}
		}
		return Reply.status(200);
	}

	/** images/<id>.png beside this class. */
}
