package com.lannedor.stubs;

import com.lannedor.stubs.Catalogue.Item;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.MarketServer.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lannedor.stubs.MarketServer.esc;

/**
 * Stand-in for the market's billing back end and the banks' payment gateways, which are not part
 * of this project: the in-app, payment and credit calls of InappServiceProxy. Products are the
 * catalogue's paid apps and "credit" packages (app-id 0, item-id their code) and its "inapp" items
 * (app-id their app's package, item-id their sku); purchases are "purchase" items, a user's credit
 * and bill account a "wallet" item, the credit codes a user redeems "coupon" items. A call names its
 * user by the user-id the app sends.
 * A payment is saved under a pay reference; its gateway page (transfer-forward, or the invoice page
 * confirm-async after the mobile bank) reports it unpaid, as no bank answers here. Only a test's own
 * call setting bankConfirms (each new server clears it) makes the page report it paid, and only a
 * payment reported paid is finalized into a purchase (or, for a credit package, into credit).
 */
public class PaymentEndpoints {

	/** Set by tests only: the bank confirms the payments made on the gateway pages. */
	public static volatile boolean bankConfirms;

	static final String MARKET = "CanDo/service/market/";
	static final String PROTECTED = MARKET + "protected/";
	static final String PAYMENT = "CanDo/service/payment/protected/";
	static final String[] METHODS = { "SHETAB_SAMAN", "SHETAB_PASARGAD", "SHETAB_MELLAT", "ASR", "BILLING", "TEJARAT_MOBILE_BANK" };

	final MarketServer server;
	final Catalogue catalogue;
	/** Payments saved and not yet finalized, by pay reference. */
	final Map<String, Item> payments = new ConcurrentHashMap<>();
	final AtomicInteger numbers = new AtomicInteger(3000);

	PaymentEndpoints(MarketServer server) {
		this.server = server;
		this.catalogue = server.catalogue;
	}

	static void register(MarketServer server) {
		bankConfirms = false;
		PaymentEndpoints p = new PaymentEndpoints(server);
		server.route(PROTECTED + "in-app/check-purchase", p::checkPurchase);
		server.route(PAYMENT + "prepare-purchase2", p::prepare);
		server.route(PROTECTED + "save-temp-purchase", p::save);
		server.route(PROTECTED + "in-app/finalize-purchase", p::finalizePurchase);
		server.route(PROTECTED + "verify-confirm-ownership", r -> {
			Item purchase = p.purchase(r.param("user-id"), r.param("app-id"), r.param("item-id"));
			String invoice = r.param("invoice-id");
			return text(purchase != null && purchase.get("invoice").equals(invoice) ? invoice : "");
		});
		server.route(PAYMENT + "get-my-credit", r -> text(String.valueOf(p.wallet(r).getLong("credit"))));
		server.route(PAYMENT + "redeem", p::redeem);
		server.route(MARKET + "cando-credit-types", r -> {
			StringBuilder xml = new StringBuilder("<creditInfo>");
			for (Item credit : p.catalogue.all("credit"))
				xml.append("<credits>").append(fields(credit, "code", "name", "persianName", "price")).append("</credits>");
			return Reply.xml(xml.append("</creditInfo>").toString());
		});
		server.route(PAYMENT + "is-billing-enabled", r -> text(String.valueOf(p.wallet(r).get("billTel") != null)));
		server.route(PAYMENT + "activate-billing", r -> {
			Item wallet = p.wallet(r);
			for (String field : new String[] { "billTel", "billUsername", "billPassword" })
				if (r.param(field) == null || r.param(field).isEmpty())
					return billing(0, false);
			for (String field : new String[] { "billTel", "billUsername", "billPassword" })
				wallet.put(field, r.param(field));
			return billing(0, true);
		});
		server.route(PAYMENT + "inactivate-billing", r -> {
			Item wallet = p.wallet(r);
			if (wallet.get("billTel") == null)
				return billing(1, false);
			wallet.keySet().removeIf(key -> key.startsWith("bill"));
			return billing(0, false);
		});
		server.route(PAYMENT + "get-billing", r -> {
			Item wallet = p.wallet(r);
			return Reply.xml("<userBillingInfo><billingUsername>" + esc(wallet.get("billUsername")) + "</billingUsername><billingPass>"
					+ esc(wallet.get("billPassword")) + "</billingPass><tel>" + esc(wallet.get("billTel")) + "</tel></userBillingInfo>");
		});
		server.route(PROTECTED + "in-app/get-paged-purchases-response", p::pagedPurchases);
		server.route(MARKET + "in-app/get-purchases-response", p::purchaseOfApp);
		server.route(MARKET + "in-app/sku-details", p::skuDetails);
		server.route(PROTECTED + "in-app/verify-confirm-ownership", p::consume);
	}

	/** An item-id as the purchases keep it: the older screens name a market's app by its id, not its code. */
	String code(String appId, String itemId) {
		Item app = "0".equals(appId) ? catalogue.find("app", "id", itemId) : null;
		return app != null ? app.get("code") : itemId;
	}

	/** What an app-id and item-id sell: type, desc, price (rials), icon; null if nothing. */
	Item product(String appId, String itemId) {
		Item product = new Item("product");
		if ("0".equals(appId)) {
			Item app = catalogue.find("app", "code", code(appId, itemId));
			Item credit = catalogue.find("credit", "code", itemId);
			if (app != null && app.getLong("price") > 0) {
				product.put("type", "APPLICATION");
				product.put("desc", app.get("name"));
				product.put("price", String.valueOf(app.getLong("price") * (100 - app.getLong("discount")) / 100));
				product.put("icon", "cando://icon?id=" + app.get("id"));
			} else if (credit != null) {
				product.put("type", "CREDIT");
				product.put("desc", credit.get("name"));
				product.put("price", credit.get("price"));
				product.put("icon", "");
			} else
				return null;
			return product;
		}
		Item item = inapp(appId, itemId);
		Item app = catalogue.find("app", "namespace", appId);
		if (item == null)
			return null;
		product.put("type", item.get("type"));
		product.put("desc", item.get("title"));
		product.put("price", item.get("price"));
		product.put("icon", app == null ? "" : "cando://icon?id=" + app.get("id"));
		return product;
	}

	Item inapp(String namespace, String sku) {
		for (Item item : catalogue.all("inapp"))
			if (item.get("namespace").equals(namespace) && item.get("sku").equals(sku))
				return item;
		return null;
	}

	/** The user's purchases of an app's items (app-id 0: the market's apps and credit) in order. */
	List<Item> purchases(String user, String appId) {
		List<Item> list = new ArrayList<>();
		synchronized (catalogue) {
			for (Item purchase : catalogue.all("purchase"))
				if (purchase.get("user").equals(user) && purchase.get("app-id").equals(appId))
					list.add(purchase);
		}
		return list;
	}

	Item purchase(String user, String appId, String itemId) {
		for (Item purchase : purchases(user, appId))
			if (purchase.get("item-id").equals(code(appId, itemId)))
				return purchase;
		return null;
	}

	/** The user's credit and bill account. */
	Item wallet(Request r) {
		synchronized (catalogue) {
			Item wallet = catalogue.find("wallet", "user", r.param("user-id"));
			if (wallet == null) {
				wallet = new Item("wallet");
				wallet.put("user", r.param("user-id"));
				wallet.put("credit", "0");
				catalogue.add(wallet);
			}
			return wallet;
		}
	}

	Reply checkPurchase(Request r) {
		if (product(r.param("app-id"), r.param("item-id")) == null)
			return purchaseResponse(-1, null);
		Item purchase = purchase(r.param("user-id"), r.param("app-id"), r.param("item-id"));
		return purchaseResponse(purchase == null ? 1 : 0, purchase);
	}

	Reply prepare(Request r) {
		Item product = product(r.param("app-id"), r.param("item-id"));
		if (product == null)
			return Reply.status(404);
		String methods = ("CREDIT".equals(product.get("type")) ? "" : "\"ASR\",") + "\"BILLING\",\"TEJARAT_MOBILE_BANK\",\"SHETAB_SAMAN\"";
		return Reply.json("{\"resourceType\":" + quote(product.get("type")) + ",\"resourceUrl\":" + quote(product.get("icon"))
				+ ",\"paymentLookupDto\":{\"price\":" + product.get("price") + ",\"desc\":" + quote(product.get("desc"))
				+ ",\"acceptedPaymentMethods\":[" + methods + "]}}");
	}

	/** Saves a payment and answers its pay reference; its gateway and invoice pages open under it. */
	Reply save(Request r) {
		if (product(r.param("app-id"), r.param("item-id")) == null)
			return Reply.status(404);
		String ref = String.valueOf(numbers.incrementAndGet());
		Item payment = new Item("payment");
		for (String field : new String[] { "user-id", "app-id", "item-id", "callback", "dev_payload" })
			payment.put(field, r.param(field) == null ? "" : r.param(field));
		payment.put("item-id", code(r.param("app-id"), r.param("item-id")));
		payments.put(ref, payment);
		for (String method : METHODS) {
			server.route(PAYMENT + "transfer-forward/" + method + "/" + ref, q -> gateway(q, payment, method));
			server.route(PAYMENT + "confirm-async/" + method + "/" + ref, q -> page(q, payment));
		}
		return text(ref);
	}

	/** The bank's page for a card, credit or bill payment; the mobile bank app pays on its own. */
	Reply gateway(Request r, Item payment, String method) {
		return "TEJARAT_MOBILE_BANK".equals(method) ? text("OK") : page(r, payment);
	}

	/** The bank's answer as a page: it tells the app through its CanDo bridge, and links back to it. */
	Reply page(Request r, Item payment) {
		if (r.session() == null)
			return Reply.status(401);
		boolean paid = bankConfirms;
		payment.put("paid", String.valueOf(paid));
		String price = String.format(Locale.US, "%,d", Long.parseLong(product(payment.get("app-id"), payment.get("item-id")).get("price")));
		return Reply.text(200, "text/html; charset=utf-8", "<html><body><p>" + (paid ? "The bank confirmed the payment of "
				: "The bank did not confirm the payment of ") + price + " rials.</p><script>CanDo."
				+ (paid ? "purchaseSuccess" : "purchaseFail") + "();</script><a href=\"" + esc(payment.get("callback")) + "\">OK</a></body></html>");
	}

	Reply finalizePurchase(Request r) {
		Item payment = payments.get(String.valueOf(r.param("pay-ref")));
		if (payment == null || !"true".equals(payment.get("paid")) || !payment.get("user-id").equals(r.param("user-id"))
				|| !payment.get("app-id").equals(r.param("app-id"))
				|| !payment.get("item-id").equals(code(r.param("app-id"), r.param("item-id"))))
			return purchaseResponse(1, null);
		payments.remove(r.param("pay-ref"));
		Item purchase = new Item("purchase");
		purchase.put("user", payment.get("user-id"));
		purchase.put("app-id", payment.get("app-id"));
		purchase.put("item-id", payment.get("item-id"));
		purchase.put("invoice", String.valueOf(numbers.incrementAndGet()));
		purchase.put("time", String.valueOf(System.currentTimeMillis()));
		purchase.put("payload", payment.get("dev_payload"));
		synchronized (catalogue) {
			Item product = product(payment.get("app-id"), payment.get("item-id"));
			if ("CREDIT".equals(product.get("type"))) {
				Item wallet = wallet(r);
				wallet.put("credit", String.valueOf(wallet.getLong("credit") + Long.parseLong(product.get("price"))));
			} else
				catalogue.add(purchase);
		}
		return purchaseResponse(0, purchase);
	}

	/** A coupon's serial adds its amount to the user's credit once; an unknown one is refused (404), a used one (409). */
	Reply redeem(Request r) {
		synchronized (catalogue) {
			Item coupon = catalogue.find("coupon", "serial", r.param("serial"));
			if (coupon == null || coupon.get("redeemed-by") != null)
				return Reply.status(coupon == null ? 404 : 409);
			coupon.put("redeemed-by", r.param("user-id"));
			Item wallet = wallet(r);
			wallet.put("credit", String.valueOf(wallet.getLong("credit") + coupon.getLong("amount")));
		}
		return Reply.status(200);
	}

	/** One page (from 1, count) of the user's purchases of an app's items of a type. */
	Reply pagedPurchases(Request r) {
		List<Item> list = new ArrayList<>();
		for (Item purchase : purchases(r.param("user-id"), r.param("namespace"))) {
			Item item = inapp(purchase.get("app-id"), purchase.get("item-id"));
			if (item != null && item.get("type").equals(r.param("type")))
				list.add(purchase);
		}
		int from = Math.max(1, r.intParam("from", 1)) - 1;
		return purchasesResponse(list.subList(Math.min(from, list.size()), Math.min(list.size(), from + r.intParam("count", 21))));
	}

	/** The user's purchase of an app (item-code its package) in the market (namespace). */
	Reply purchaseOfApp(Request r) {
		Item app = catalogue.find("app", "namespace", r.param("item-code"));
		String appId = "com.lannedor.market".equals(r.param("namespace")) ? "0" : r.param("namespace");
		Item purchase = app == null ? null : purchase(r.param("user-id"), appId, app.get("code"));
		return purchasesResponse(purchase == null ? new ArrayList<>() : List.of(purchase));
	}

	Reply skuDetails(Request r) {
		StringBuilder xml = new StringBuilder("<skuDetails>");
		List<String> skus = r.params.get("item-code");
		for (String sku : skus == null ? new ArrayList<String>() : skus) {
			Item item = inapp(r.param("namespace"), sku);
			if (item != null && item.get("type").equals(r.param("type")))
				xml.append("<details>").append(esc("{\"productId\":" + quote(sku) + ",\"type\":" + quote(googleType(item))
						+ ",\"price\":" + quote(String.format(Locale.US, "%,d rials", item.getLong("price"))) + ",\"title\":"
						+ quote(item.get("title")) + ",\"description\":" + quote(item.get("description")) + "}")).append("</details>");
		}
		return Reply.xml(xml.append("</skuDetails>").toString());
	}

	/** Consumes a purchase of the app's (namespace) by its invoice, the purchase token. */
	Reply consume(Request r) {
		for (Item purchase : purchases(r.param("user-id"), r.param("namespace")))
			if (purchase.get("invoice").equals(r.param("invoice-id"))) {
				synchronized (catalogue) {
					catalogue.all("purchase").remove(purchase);
				}
				return Reply.xml("<verifyOwnershipResponse><status>OK</status></verifyOwnershipResponse>");
			}
		return Reply.xml("<verifyOwnershipResponse><status>NOT_OWNED</status></verifyOwnershipResponse>");
	}

	/** The purchase data an app's billing client reads (in the JSON of Google's billing v3). */
	String data(Item purchase) {
		return "{\"orderId\":" + quote(purchase.get("invoice")) + ",\"packageName\":"
				+ quote("0".equals(purchase.get("app-id")) ? "com.lannedor.market" : purchase.get("app-id")) + ",\"productId\":"
				+ quote(productId(purchase)) + ",\"purchaseTime\":" + purchase.get("time")
				+ ",\"purchaseState\":0,\"developerPayload\":" + quote(purchase.get("payload", "")) + ",\"purchaseToken\":"
				+ quote(purchase.get("invoice")) + "}";
	}

	/** What was bought: an in-app item's sku, a credit package's code, or an app's package. */
	String productId(Item purchase) {
		Item app = "0".equals(purchase.get("app-id")) ? catalogue.find("app", "code", purchase.get("item-id")) : null;
		return app != null ? app.get("namespace") : purchase.get("item-id");
	}

	/** Stands in for the server's signature of the data: a digest of it, not a key's signature. */
	static String signature(String data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	Reply purchaseResponse(int code, Item purchase) {
		String fields = purchase == null ? "" : "<purchaseData>" + esc(data(purchase)) + "</purchaseData><dataSignature>"
				+ signature(data(purchase)) + "</dataSignature>";
		return Reply.xml("<inappPurchaseResponse><responseCode>" + code + "</responseCode>" + fields + "</inappPurchaseResponse>");
	}

	Reply purchasesResponse(List<Item> purchases) {
		StringBuilder xml = new StringBuilder("<inappPurchasesResponse><responseCode>0</responseCode>");
		StringBuilder items = new StringBuilder("<items>");
		for (Item purchase : purchases) {
			xml.append("<purchases>").append(esc(data(purchase))).append("</purchases><purchasesSignature>")
					.append(signature(data(purchase))).append("</purchasesSignature>");
			items.append("<details>").append(esc(productId(purchase))).append("</details>");
		}
		return Reply.xml(xml.append(items).append("</items></inappPurchasesResponse>").toString());
	}

	static String googleType(Item item) {
		return "Subscription".equals(item.get("type")) ? "subs" : "inapp";
	}

	static Reply billing(int code, boolean enabled) {
		return Reply.xml("<billingResponse><code>" + code + "</code><enabled>" + enabled + "</enabled></billingResponse>");
	}

	static String fields(Item item, String... names) {
		StringBuilder xml = new StringBuilder();
		for (String name : names)
			xml.append('<').append(name).append('>').append(esc(item.get(name))).append("</").append(name).append('>');
		return xml.toString();
	}

	static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	static Reply text(String body) {
		return Reply.text(200, "text/plain; charset=utf-8", body);
	}
}
