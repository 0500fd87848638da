package com.lannedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the market's server, which is not part of this project: a JDK HttpServer on
 * 127.0.0.1 (a free port) that answers the app's calls from the catalogue data file. Each group of
 * endpoints registers its paths (relative to the server root, e.g. "CanDo/service/market/home-pack").
 */
public class MarketServer {

	/** One call: its method, path, query and form parameters, and request headers. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(HttpExchange exchange, String path) throws IOException {
			this.method = exchange.getRequestMethod();
			this.path = path;
			this.headers = exchange.getRequestHeaders();
			this.body = readAll(exchange.getRequestBody());
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String encoded) {
			if (encoded == null || encoded.isEmpty())
				return;
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}

		/** The first value of a parameter, or null. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(param(name));
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** The session token the app sends as the JSESSIONID cookie, or null. */
		public String session() {
			String cookie = header("Cookie");
			if (cookie == null)
				return null;
			for (String part : cookie.split(";")) {
				part = part.trim();
				if (part.startsWith("JSESSIONID="))
					return part.substring("JSESSIONID=".length());
			}
			return null;
		}
	}

	/** An answer: status, content type, body and extra headers. */
	public static class Reply {
		public int status = 200;
		public String contentType = "text/xml; charset=utf-8";
		public byte[] body = new byte[0];
		/** The rate the body is sent at, as over a phone's network; 0: at once. */
		public int bytesPerSecond;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public static Reply text(int status, String contentType, String text) {
			Reply reply = new Reply();
			reply.status = status;
			reply.contentType = contentType;
			reply.body = text.getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		public static Reply xml(String xml) {
			return text(200, "text/xml; charset=utf-8", xml);
		}

		public static Reply json(String json) {
			return text(200, "application/json; charset=utf-8", json);
		}

		public static Reply status(int status) {
			return text(status, "text/plain; charset=utf-8", "");
		}

		public static Reply bytes(String contentType, byte[] body) {
			Reply reply = new Reply();
			reply.contentType = contentType;
			reply.body = body;
			return reply;
		}
	}

	public interface Endpoint {
		Reply answer(Request request) throws IOException;
	}

	public final Catalogue catalogue;
	private final HttpServer server;
	private final Map<String, Endpoint> routes = new LinkedHashMap<>();
	/** The push server's host that the configuration names, where one runs; else this server's. */
	public volatile String notificationHost;
	/** The start command's -Dserver=busy: every call is answered 503, as a server too busy to serve. */
	public volatile boolean busy;
	/** Every call, in order, as "METHOD path": tests read what the app asked for. */
	public final List<String> calls = new ArrayList<>();

	public MarketServer() throws IOException {
		this(Catalogue.load());
	}

	public MarketServer(Catalogue catalogue) throws IOException {
		this.catalogue = catalogue;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// calls are answered side by side, as a slow download does not hold the others up
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "market-server");
			thread.setDaemon(true);
			return thread;
		}));
		// each group of endpoints registers its paths here
		AdEndpoints.register(this);
		AccountEndpoints.register(this);
		OldGenEndpoints.register(this);
		StoreEndpoints.register(this);
		DetailsEndpoints.register(this);
		HomeEndpoints.register(this);
		DownloadEndpoints.register(this);
		PaymentEndpoints.register(this);
		PushEndpoints.register(this);
		OldGenPagesEndpoints.register(this);
	}

	/** Registers the answer of a path; a later one replaces an earlier one (tests give their own). */
	public void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	/** "127.0.0.1:port": the value of the app's ServerIP setting. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public MarketServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		Reply reply;
		try {
			Endpoint endpoint = routes.get(path);
			synchronized (calls) {
				calls.add(exchange.getRequestMethod() + " " + path);
			}
			reply = busy ? Reply.status(503) : endpoint == null ? Reply.status(404) : endpoint.answer(new Request(exchange, path));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.status(500);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> header : reply.headers.entrySet())
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		boolean empty = reply.body.length == 0;
		exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		if (!empty) {
			try (OutputStream out = exchange.getResponseBody()) {
				int chunk = reply.bytesPerSecond > 0 ? Math.max(1, reply.bytesPerSecond / 20) : reply.body.length;
				for (int at = 0; at < reply.body.length; at += chunk) {
					out.write(reply.body, at, Math.min(chunk, reply.body.length - at));
					if (reply.bytesPerSecond > 0)
						sleep(50);
				}
			}
		}
		exchange.close();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** XML-escapes a value. */
	public static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
