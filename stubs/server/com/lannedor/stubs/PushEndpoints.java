package com.lannedor.stubs;

import com.lannedor.market.CandoApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's installation server, which is not part of this project:
 * payamad/installation/register gives each device (uuid) of a known application (app-id and
 * client-key) one installation, with its id and the user name it logs in to the push server with;
 * payamad/installation/info keeps the info posted for an installation. Result code 1000 is
 * success, 1001 an unknown application, 1002 an unknown installation.
 */
public class PushEndpoints {

	static final String PATH = "payamad/installation/";

	/** The installations by uuid, each as its fields (installation_id, installation_notif_id, info). */
	final Map<String, Map<String, String>> installations = new LinkedHashMap<>();

	static void register(MarketServer server) {
		PushEndpoints endpoints = new PushEndpoints();
		server.route(PATH + "register", endpoints::register);
		server.route(PATH + "info", endpoints::info);
	}

	MarketServer.Reply register(MarketServer.Request request) {
		if (!CandoApplication.PAYAMAD_APP_ID.equals(request.param("app-id"))
				|| !CandoApplication.PAYAMAD_CLIENT_KEY.equals(request.param("client-key")))
			return answer("1001", "");
		synchronized (installations) {
			Map<String, String> installation = installations.get(request.param("uuid"));
			if (installation == null) {
				installation = new LinkedHashMap<>();
				String id = Integer.toString(installations.size() + 1);
				installation.put("installation_id", id);
				installation.put("installation_notif_id", "inst" + id);
				installations.put(request.param("uuid"), installation);
			}
			return answer("1000", "<installation_id>" + installation.get("installation_id") + "</installation_id>"
					+ "<installation_notif_id>" + installation.get("installation_notif_id") + "</installation_notif_id>");
		}
	}

	MarketServer.Reply info(MarketServer.Request request) {
		synchronized (installations) {
			Map<String, String> installation = installations.get(request.param("uuid"));
			if (installation == null)
				return answer("1002", "");
			for (String key : new String[] { "birth-date", "mobile", "gender", "location" })
				if (request.param(key) != null)
					installation.put(key, request.param(key));
			return answer("1000", "");
		}
	}

	static MarketServer.Reply answer(String resultCode, String fields) {
		return MarketServer.Reply.xml("<response><result-code>" + resultCode + "</result-code>" + fields + "</response>");
	}
}
