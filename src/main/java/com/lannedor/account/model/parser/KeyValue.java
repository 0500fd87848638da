package com.lannedor.account.model.parser;

/**
 * Element collected while parsing XML
 */
class KeyValue {
	public String key;
	/**
	 * Null until text arrives. Then it is a String, or an ArrayList of child KeyValue entries once
	 * a child closes.
	 */
	public Object value;

	public KeyValue(String key) {
		this.key = key;
	}
}
