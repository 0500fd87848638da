package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The market server's answers for downloads and updates (stand-in, see MarketServer): an app's
 * APK in the byte range asked for, the confirmation of a finished download, the updates of the
 * apps a device has (a catalogue version newer than the installed one) and the device's app list.
 * Confirmations ("download") and the devices' apps ("device-app") are catalogue items kept in
 * memory.
 */
public class DownloadEndpoints {

	static final String MARKET = "CanDo/service/market/";
	/** An APK comes at 1 MB a second, as over a phone's network, so that its progress shows. */
	static final int RATE = 1 << 20;

	public static void register(MarketServer server) {
		Catalogue catalogue = server.catalogue;
		server.route(MARKET + "apk", request -> {
			Item app = catalogue.find("app", "id", request.param("item-id"));
			if (app == null)
				return Reply.status(404);
			byte[] apk = apk(app.getLong("size"));
			long from = Long.parseLong(request.param("from-byte"));
			long to = Math.min(apk.length, Long.parseLong(request.param("to-byte")));
			if (from > to)
				return Reply.status(416);
			Reply reply = Reply.bytes("application/vnd.android.package-archive", Arrays.copyOfRange(apk, (int) from, (int) to));
			reply.status = from > 0 ? 206 : 200;
			reply.bytesPerSecond = RATE;
			return reply;
		});
		server.route(MARKET + "idc", request -> {
			Item download = new Item("download");
			download.put("item", request.param("item-id"));
			download.put("uuid", request.param("uuid"));
			download.put("type", request.param("dl-type"));
			catalogue.add(download);
			return Reply.status(200);
		});
		server.route(MARKET + "find-updates", request -> {
			List<String> namespaces = request.params.getOrDefault("namespace", List.of());
			List<String> versions = request.params.getOrDefault("version", List.of());
			StringBuilder xml = new StringBuilder("<applicationInfoResponses>");
			for (int i = 0; i < namespaces.size() && i < versions.size(); i++) {
				Item app = catalogue.find("app", "namespace", namespaces.get(i));
				if (app != null && app.getLong("versionCode") > Long.parseLong(versions.get(i)))
					xml.append("<applicationInfoResponse><app>").append(DetailsEndpoints.appXml(catalogue, app, request)).append("</app></applicationInfoResponse>");
			}
			return Reply.xml(xml.append("</applicationInfoResponses>").toString());
		});
		server.route(MARKET + "save-apps", request -> {
			String uuid = request.param("uuid");
			synchronized (catalogue) {
				// installed (i), updated (u) and uninstalled (d) apps of the device
				catalogue.all("device-app").removeIf(app -> app.get("uuid", "").equals(uuid)
						&& (request.params.getOrDefault("dnamespace", List.of()).contains(app.get("namespace"))
						|| request.params.getOrDefault("unamespace", List.of()).contains(app.get("namespace"))));
				for (String prefix : new String[] { "i", "u" }) {
					List<String> namespaces = request.params.getOrDefault(prefix + "namespace", List.of());
					for (int i = 0; i < namespaces.size(); i++) {
						Item app = new Item("device-app");
						app.put("uuid", uuid);
						app.put("namespace", namespaces.get(i));
						app.put("version", request.params.get(prefix + "version").get(i));
						catalogue.add(app);
					}
				}
			}
			return Reply.status(200);
		});
	}

	/**
	 * The APK of an app of that size: the entries of apk/app.apk, and a stored entry of zeros that
	 * brings the file to the size the catalogue gives (at least the data's own size).
	 */
	static byte[] apk(long size) throws IOException {
		byte[] apk = zip(0);
		for (int pad = 0; apk.length != size && pad + size - apk.length >= 0;) {
			pad += size - apk.length;
			apk = zip(pad);
		}
		return apk;
	}

	static byte[] zip(int pad) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream data = DownloadEndpoints.class.getResourceAsStream("apk/app.apk");
				ZipInputStream in = new ZipInputStream(data); ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				in.transferTo(out);
			}
			if (pad > 0) {
				ZipEntry fill = new ZipEntry("assets/fill");
				byte[] zeros = new byte[pad];
				CRC32 crc = new CRC32();
				crc.update(zeros);
				fill.setMethod(ZipEntry.STORED);
				fill.setSize(pad);
				fill.setCrc(crc.getValue());
				out.putNextEntry(fill);
				out.write(zeros);
			}
		}
		return bytes.toByteArray();
	}
}
