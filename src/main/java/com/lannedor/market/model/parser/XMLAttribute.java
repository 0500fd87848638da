package com.lannedor.market.model.parser;

/**
 * One attribute of an XML element: its name and its value.
 */
public class XMLAttribute {

	public String name;
	public String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
