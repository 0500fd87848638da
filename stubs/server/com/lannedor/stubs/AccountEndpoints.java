package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lannedor.stubs.MarketServer.esc;

/**
 * Stand-in for the sign-in (account) server under CanDo/service/asr/, which is not part of this
 * project. It keeps the catalogue's users and those signed up while it runs (as "user" items),
 * answers a right password with a new session token and a wrong one with code 401 (404 for an
 * unknown user), and answers <account><code>N</code>...</account> as AccountServiceProxy reads
 * it. Verification codes are numbered from 1001 on; a code for an e-mail is not mailed but printed.
 */
public class AccountEndpoints {

	static final String PATH = "CanDo/service/asr/";

	final Catalogue catalogue;
	final Map<String, Item> sessions = new ConcurrentHashMap<>();
	final AtomicInteger codes = new AtomicInteger(1000);

	AccountEndpoints(Catalogue catalogue) {
		this.catalogue = catalogue;
	}

	static void register(MarketServer server) {
		AccountEndpoints a = new AccountEndpoints(server.catalogue);
		server.route(PATH + "login", a::login);
		server.route(PATH + "signup", a::signup);
		server.route(PATH + "reset-password-request", r -> a.resetRequest(r, false));
		server.route(PATH + "reset-password-mobile", r -> a.resetRequest(r, true));
		server.route(PATH + "reset-password", a::resetPassword);
		server.route(PATH + "verify-emails", a::verifyEmails);
		server.route(PATH + "change-username", r -> a.signedIn(r, a::changeUsername));
		server.route(PATH + "change-nickname", r -> a.signedIn(r, (q, user) -> {
			user.put("nickname", q.param("nickname"));
			return account(0, "");
		}));
		server.route(PATH + "profile", r -> a.signedIn(r, (q, user) -> account(0, profile(user))));
		server.route(PATH + "set-profile", r -> a.signedIn(r, (q, user) -> {
			for (String field : new String[] { "nickname", "full-name", "gender", "birth-date" })
				if (q.param(field) != null)
					user.put(field, q.param(field));
			return account(0, "");
		}));
	}

	interface SignedIn {
		Reply answer(Request request, Item user);
	}

	Item user(String username) {
		return catalogue.find("user", "username", username);
	}

	Reply login(Request r) {
		Item user = user(r.param("user"));
		if (user == null)
			return account(404, "");
		if (!user.get("password").equals(r.param("password")))
			return account(401, "");
		return account(0, session(user));
	}

	Reply signup(Request r) {
		if (user(r.param("user")) != null)
			return account(4, "");
		Item user = new Item("user");
		int id;
		synchronized (catalogue) {
			id = 501 + catalogue.all("user").size();
			user.put("id", String.valueOf(id));
			user.put("system-id", String.valueOf(90000 + id));
			user.put("username", r.param("user"));
			user.put("password", r.param("password"));
			user.put("nickname", r.param("name"));
			catalogue.add(user);
		}
		if (!"true".equals(r.param("request-verify")))
			return account(0, session(user));
		return account(0, verification(user, "true".equals(r.param("is-email"))));
	}

	/** A reset by e-mail mails a code; by mobile the code is answered, to be sent by SMS. */
	Reply resetRequest(Request r, boolean mobile) {
		Item user = user(r.param("user"));
		if (user == null)
			return account(1, "");
		return account(0, verification(user, !mobile));
	}

	Reply resetPassword(Request r) {
		Item user = user(r.param("user"));
		if (user == null)
			return account(1, "");
		if (r.param("code") == null || !r.param("code").equals(user.get("code")))
			return account(401, "");
		user.put("password", r.param("password"));
		user.remove("code");
		return account(0, "");
	}

	Reply changeUsername(Request r, Item user) {
		if (user(r.param("user")) != null)
			return account(4, "");
		user.put("username", r.param("user"));
		if (!"true".equals(r.param("request-verify")))
			return account(0, "");
		return account(0, verification(user, "true".equals(r.param("is-email"))));
	}

	Reply verifyEmails(Request r) {
		StringBuilder xml = new StringBuilder("<emailVerificationResponses>");
		List<String> emails = r.params.get("email");
		if (emails != null)
			for (String email : emails)
				xml.append("<responses><email>").append(esc(email)).append("</email><status>")
						.append(user(email) != null ? "ACTIVE" : "NON_EXIST").append("</status></responses>");
		return Reply.xml(xml.append("</emailVerificationResponses>").toString());
	}

	/** Calls that need the session token the app sends as its cookie; without one, HTTP 401. */
	Reply signedIn(Request r, SignedIn call) {
		Item user = r.session() == null ? null : sessions.get(r.session());
		return user == null ? Reply.status(401) : call.answer(r, user);
	}

	String session(Item user) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		return "<token>" + token + "</token><user-id>" + user.get("id") + "</user-id><system-user-id>" + user.get("system-id")
				+ "</system-user-id><nickname>" + esc(user.get("nickname", "")) + "</nickname>";
	}

	String verification(Item user, boolean email) {
		String code = String.valueOf(codes.incrementAndGet());
		user.put("code", code);
		if (email) {
			System.out.println("[sign-in server] mail to " + user.get("username") + ": verification code " + code);
			return "";
		}
		return "<verification-code>" + code + "</verification-code>";
	}

	static String profile(Item user) {
		StringBuilder xml = new StringBuilder();
		for (String field : new String[] { "nickname", "full-name", "gender", "birth-date" })
			if (user.get(field) != null)
				xml.append('<').append(field).append('>').append(esc(user.get(field))).append("</").append(field).append('>');
		return xml.toString();
	}

	static Reply account(int code, String fields) {
		return Reply.xml("<account><code>" + code + "</code>" + fields + "</account>");
	}
}
