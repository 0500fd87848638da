/*
 * Reads the purchase confirmation XML with a DOM parser and returns the item id found in the first
 * item-id element.
 */
package com.lannedor.parser;

import android.os.Build;

import com.lannedor.market.model.PurchasedItemModel;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PurchasedItemPullParser {

	/**
	 * Parses the purchase the server confirms (an item-id element); null when there is none.
	 */
	public static PurchasedItemModel parse(String xml) {
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("item-id");
			// Only the first item-id counts; with none, the method falls through to null.
			if (nodeList.getLength() > 0) {
				PurchasedItemModel item = new PurchasedItemModel();
				// The text is trimmed before parsing; non-numeric text throws, is caught below and
				// also gives null.
				item.itemId = Long.parseLong(getText(nodeList.item(0)).trim());
				return item;
			}
		} catch (Exception e) {
			// Malformed XML and parse errors are printed and swallowed, so callers see null for
			// them just as for a missing element.
			e.printStackTrace();
		}
		return null;
	}

	// getTextContent() is only available from API level 8 on
	private static String getText(Node node) {
		return Build.VERSION.SDK_INT >= 8 ? node.getTextContent()
				: node.getChildNodes().getLength() > 0 ? node.getChildNodes().item(0).getNodeValue() : "";
	}
}
