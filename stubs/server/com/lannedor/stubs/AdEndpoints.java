package com.lannedor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the ad network's server (adWeb/adWebServlet), which is not part of this project.
 * The app asks it on the host of its ServerIP setting, so it answers on the market server.
 * cmd=imprEx: the next ad of the unit ("hst") among the catalogue's "ad" items, in turn, with the
 * headers trc (a trace id per impression), adv (the ad id) and adType, and as body the ad's image,
 * or for Zip-Html its page zipped as index.html. cmd=clckEx: records the click (a "click" item with
 * hst, trc, adv) and answers the ad's action line "id#$data...".
 */
public class AdEndpoints {

	static void register(MarketServer server) {
		int[] impressions = { 0 };
		server.route("adWeb/adWebServlet", request -> {
			String unit = request.param("hst");
			if ("imprEx".equals(request.param("cmd"))) {
				List<Catalogue.Item> ads = server.catalogue.all("ad").stream()
						.filter(ad -> ad.get("unit", "").equals(unit)).toList();
				if (ads.isEmpty())
					return MarketServer.Reply.status(404);
				Catalogue.Item ad;
				int trace;
				synchronized (impressions) {
					trace = ++impressions[0];
					ad = ads.get((trace - 1) % ads.size());
				}
				byte[] content = read(ad.get("file"));
				MarketServer.Reply reply;
				if ("Zip-Html".equals(ad.get("type")))
					reply = MarketServer.Reply.bytes("application/zip", zip("index.html", content));
				else
					reply = MarketServer.Reply.bytes("image/" + ad.get("type").replaceFirst("^Image-?", "").toLowerCase(), content);
				reply.headers.put("trc", "t" + trace);
				reply.headers.put("adv", ad.get("id"));
				reply.headers.put("adType", ad.get("type"));
				return reply;
			}
			if ("clckEx".equals(request.param("cmd"))) {
				Catalogue.Item ad = server.catalogue.find("ad", "id", request.param("adv"));
				if (ad == null)
					return MarketServer.Reply.status(404);
				Catalogue.Item click = new Catalogue.Item("click");
				click.put("hst", unit);
				click.put("trc", request.param("trc"));
				click.put("adv", request.param("adv"));
				server.catalogue.add(click);
				return MarketServer.Reply.text(200, "text/plain; charset=utf-8", ad.get("action"));
			}
			return MarketServer.Reply.status(400);
		});
	}

	static byte[] read(String file) throws IOException {
		try (InputStream in = AdEndpoints.class.getResourceAsStream(file)) {
			return MarketServer.readAll(in);
		}
	}

	static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
