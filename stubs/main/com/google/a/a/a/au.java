/*
 * Stand-in for the hit builder of the obfuscated Google Analytics library (com.google.a.a.a.au,
 * the library's MapBuilder) that GoogleAnalyticsHelper calls: it builds a hit as a map of
 * named values for the tracker stand-in p.
 */
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class au {

	private final Map<String, String> values = new HashMap<String, String>();

	private au(String type) {
		values.put("hitType", type);
	}

	private au put(String name, Object value) {
		if (value != null) {
			values.put(name, String.valueOf(value));
		}
		return this;
	}

	/** An event. */
	public static au a(String category, String action, String label, Long value) {
		return new au("event").put("category", category).put("action", action).put("label", label).put("value", value);
	}

	/** A timing, interval in milliseconds. */
	public static au a(String category, Long interval, String name, String label) {
		return new au("timing").put("category", category).put("interval", interval).put("name", name).put("label", label);
	}

	/** A transaction. */
	public static au a(String transactionId, String affiliation, Double revenue, Double tax, Double shipping, String currency) {
		return new au("transaction").put("transactionId", transactionId).put("affiliation", affiliation).put("revenue", revenue)
				.put("tax", tax).put("shipping", shipping).put("currency", currency);
	}

	/** One item of a transaction. */
	public static au a(String transactionId, String name, String sku, String category, Double price, Long quantity, String currency) {
		return new au("item").put("transactionId", transactionId).put("name", name).put("sku", sku).put("category", category)
				.put("price", price).put("quantity", quantity).put("currency", currency);
	}

	/** The hit built. */
	public Map<String, String> a() {
		return new HashMap<String, String>(values);
	}
}
