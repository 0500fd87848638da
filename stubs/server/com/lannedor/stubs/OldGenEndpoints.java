/*
 * Registers handlers on the given MarketServer for the home's featured list, the account calls and
 * the resource calls, each answered from the server's shared catalogue. Login and get-token answer
 * 404 for an unknown username and 401 for a wrong password. Sign-up, postInfo and sync-friends
 * change the catalogue. An image comes from a PNG resource beside this class if there is one;
 * otherwise it is a 96-pixel square of one of seven colours, picked by the id modulo seven.
 */
package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The older generation's calls (InfoServiceProxy, AccountServiceProxy, ResourceServiceProxy):
 * the home's featured items, the account (login, sign-up, token, device info, friends, line
 * number) and the resources (icons, images, texts), answered from the catalogue's featured
 * items, users and apps.
 */
public class OldGenEndpoints {

	static final String ACCOUNT = "CanDo/service/account/";
	static final String RESOURCES = "CanDo/service/resources/";

	static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		server.route("CanDo/service/market/home-items", request -> homeItems(catalogue, request));

		server.route(ACCOUNT + "login", request -> {
			Item user = catalogue.find("user", "username", request.param("user"));
			if (user == null)
				return Reply.status(404);
			if (!user.get("password", "").equals(request.param("password")))
				return Reply.status(401);
			return Reply.text(200, "text/plain; charset=utf-8", user.get("id") + "," + user.get("nickname", ""));
		});
		server.route(ACCOUNT + "signUp", request -> {
			String username = request.param("user");
			if (username == null || request.param("password") == null)
				return Reply.text(200, "text/plain; charset=utf-8", "ERROR");
			synchronized (catalogue) {
				if (catalogue.find("user", "username", username) != null)
					return Reply.text(200, "text/plain; charset=utf-8", "EXIST");
				Item user = new Item("user");
				user.put("id", Long.toString(500 + catalogue.all("user").size() + 1));
				user.put("username", username);
				user.put("password", request.param("password"));
				user.put("nickname", request.param("nickname"));
				catalogue.add(user);
				// the reply is the new user's id
				return Reply.text(200, "text/plain; charset=utf-8", user.get("id"));
			}
		});
		server.route(ACCOUNT + "get-token", request -> {
			Item user = catalogue.find("user", "username", request.param("user"));
			if (user == null)
				return Reply.status(404);
			if (!user.get("password", "").equals(request.param("password")))
				return Reply.status(401);
			return Reply.text(200, "text/plain; charset=utf-8", "S" + user.get("id") + "-" + System.nanoTime());
		});
		server.route(ACCOUNT + "postInfo", request -> {
			Item user = catalogue.find("user", "id", request.param("user-id"));
			if (user != null) {
				if (request.param("NICKNAME") != null && !request.param("NICKNAME").isEmpty())
					user.put("nickname", request.param("NICKNAME"));
				if (request.param("LINE_NUMBER") != null && !request.param("LINE_NUMBER").isEmpty())
					user.put("lineNumber", request.param("LINE_NUMBER"));
			}
			return Reply.status(200);
		});
		server.route(ACCOUNT + "get-lineNumber", request -> {
			Item user = catalogue.find("user", "id", request.param("user-id"));
			return user == null ? Reply.status(404) : Reply.text(200, "text/plain; charset=utf-8", user.get("lineNumber", ""));
		});
		server.route(ACCOUNT + "get-friends", request -> {
			Item user = catalogue.find("user", "id", request.param("user-id"));
			if (user == null)
				return Reply.status(404);
			List<Item> friends = new ArrayList<>();
			for (String id : user.get("friends", "").split(","))
				if (catalogue.find("user", "id", id) != null)
					friends.add(catalogue.find("user", "id", id));
			return Reply.xml(users(friends));
		});
		server.route(ACCOUNT + "sync-friends", request -> {
			Item user = catalogue.find("user", "id", request.param("user-id"));
			if (user == null)
				return Reply.status(404);
			List<String> friends = request.params.getOrDefault("friends", new ArrayList<>());
			user.put("friends", String.join(",", friends));
			return Reply.status(200);
		});
		server.route(ACCOUNT + "find-friends", request -> {
			List<String> emails = request.params.getOrDefault("emails", new ArrayList<>());
			List<String> lines = new ArrayList<>();
			for (String line : request.params.getOrDefault("lineNumbers", new ArrayList<>()))
				lines.add(digits(line));
			List<Item> found = new ArrayList<>();
			for (Item user : catalogue.all("user"))
				if (!user.get("id").equals(request.param("user-id"))
						&& (emails.contains(user.get("username")) || lines.contains(digits(user.get("lineNumber", "-")))))
					found.add(user);
			return Reply.xml(users(found));
		});

		server.route(RESOURCES + "icon", request -> {
			Item app = catalogue.find("app", "id", request.param("item-id"));
			return app == null ? Reply.status(404) : image(app.get("icon", app.get("id")));
		});
		server.route(RESOURCES + "image", request -> image(request.param("resource-id")));
		server.route(RESOURCES + "textOf", request -> {
			Item app = catalogue.find("app", "id", request.param("item-id"));
			if (app == null)
				return Reply.status(404);
			String text = "WHATS_NEW".equals(request.param("type")) ? app.get("whatsNew", "") : app.get("description", "");
			return Reply.text(200, "text/plain; charset=utf-8", text);
		});
	}

	/**
	 * The featured items in file order. One that names an app takes its name, rate, type (1 for
	 * an application, 2 for a game, by the app's top category) and icon; one with an href is a
	 * link (type 7).
	 */
	static Reply homeItems(Catalogue catalogue, Request request) {
		boolean persian = "fa".equals(request.header("app.locale"));
		StringBuilder xml = new StringBuilder("<homeItems>");
		for (Item featured : catalogue.all("featured")) {
			Item app = catalogue.find("app", "id", featured.get("app"));
			String name, rate = "0", type = "7", itemId = "0", image = featured.get("image", "0");
			if (app != null) {
				name = persian ? app.get("persianName", app.get("name")) : app.get("name");
				rate = app.get("rate-avg", "0");
				Item category = catalogue.find("category", "id", app.get("category"));
				type = category != null && "2".equals(category.get("parent", category.get("id"))) ? "2" : "1";
				itemId = app.get("id");
				image = featured.get("image", app.get("icon", "0"));
			} else {
				name = featured.get(persian ? "titleFa" : "titleEn", "");
			}
			xml.append("<item><name>").append(MarketServer.esc(name)).append("</name><rate>").append(rate)
					.append("</rate><type>").append(type).append("</type><itemId>").append(itemId)
					.append("</itemId><image>").append(image).append("</image><url>")
					.append(MarketServer.esc(featured.get("href", ""))).append("</url></item>");
		}
		return Reply.xml(xml.append("</homeItems>").toString());
	}

	/** Users as the app's UserPullParser reads them. */
	static String users(List<Item> users) {
		StringBuilder xml = new StringBuilder("<users>");
		for (Item user : users)
			xml.append("<user><nickname>").append(MarketServer.esc(user.get("nickname", ""))).append("</nickname><account><id>")
					.append(user.get("id")).append("</id><username>").append(MarketServer.esc(user.get("username")))
					.append("</username></account></user>");
		return xml.append("</users>").toString();
	}

	/** images/<id>.png beside this class, or else a plain square of a colour picked by the id. */
	static Reply image(String id) throws IOException {
		if (id == null || !id.matches("\\d+"))
			return Reply.status(404);
		try (InputStream in = OldGenEndpoints.class.getResourceAsStream("images/" + id + ".png")) {
			if (in != null)
				return Reply.bytes("image/png", MarketServer.readAll(in));
		}
		int[] colours = { 0xff4caf50, 0xff2196f3, 0xffff9800, 0xffe91e63, 0xff9c27b0, 0xff009688, 0xff795548 };
		BufferedImage square = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[96 * 96];
		Arrays.fill(pixels, colours[(int) (Long.parseLong(id) % colours.length)]);
		square.setRGB(0, 0, 96, 96, pixels, 0, 96);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(square, "png", out);
		return Reply.bytes("image/png", out.toByteArray());
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}
}
