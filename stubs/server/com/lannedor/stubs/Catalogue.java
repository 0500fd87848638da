package com.lannedor.stubs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The stand-in servers' data: catalogue.xml (next to this class on the class path), read into
 * items. An item is one element: its attributes and the text of its child elements, by name.
 * Items added while a server runs (reviews, sign-ups, wishes) live only in memory.
 */
public class Catalogue {

	public static class Item extends LinkedHashMap<String, String> {
		public final String kind;

		public Item(String kind) {
			this.kind = kind;
		}

		public String get(String key, String fallback) {
			String value = get(key);
			return value == null ? fallback : value;
		}

		public long getLong(String key) {
			String value = get(key);
			return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
		}
	}

	private final Map<String, List<Item>> items = new LinkedHashMap<>();

	public static Catalogue load() throws IOException {
		try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.xml")) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Catalogue catalogue = new Catalogue();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (!(nodes.item(i) instanceof Element))
					continue;
				Element element = (Element) nodes.item(i);
				Item item = new Item(element.getTagName());
				for (int a = 0; a < element.getAttributes().getLength(); a++) {
					Node attribute = element.getAttributes().item(a);
					item.put(attribute.getNodeName(), attribute.getNodeValue());
				}
				NodeList children = element.getChildNodes();
				for (int c = 0; c < children.getLength(); c++)
					if (children.item(c) instanceof Element)
						item.put(((Element) children.item(c)).getTagName(), children.item(c).getTextContent().trim());
				catalogue.add(item);
			}
			return catalogue;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** All items of a kind ("app", "category", ...), in file order; a live list. */
	public synchronized List<Item> all(String kind) {
		return items.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	public synchronized void add(Item item) {
		all(item.kind).add(item);
	}

	/** The first item of a kind whose attribute has that value, or null. */
	public synchronized Item find(String kind, String key, String value) {
		for (Item item : all(kind))
			if (value != null && value.equals(item.get(key)))
				return item;
		return null;
	}
}
