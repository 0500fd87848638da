/*
 * Turns review XML into ReviewModel objects with the DOM parser. Both public methods build a
 * document from the string, find every review element at any depth, and map each element's direct
 * children onto model setters by case-insensitive name, reading leaf text through getText. parse
 * keeps only the last review it builds and returns null on any failure. parseAll collects every
 * review and also reads device details. Owner data becomes a UserModel that is attached only when
 * an account id is found.
 */
package com.lannedor.parser;

import android.os.Build;

import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.UserModel;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReviewPullParser {
	
	/**
	 * Parses the review elements of the given XML and returns the last one,
	 * or null if there is none.
	 */
	public static ReviewModel parse(String xml) {
		ReviewModel re = null;
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is);
			// Merging adjacent text nodes matters for the pre-API-8 branch of getText, which reads
			// only the first child node.
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("review");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// Each review replaces the previous model, so after the loop re holds the last
				// review; with no review elements it stays null.
				re = new ReviewModel();
				// Child nodes include whitespace text nodes named #text; these match no branch and
				// are skipped.
				for (int n = 0; n < node.getChildNodes().getLength(); n++) {
					Node temp = node.getChildNodes().item(n);
					// A value that does not parse as a number throws, and the catch below then
					// ends the whole parse.
					if (temp.getNodeName().equalsIgnoreCase("id"))
						re.setId(Long.parseLong(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("target-item"))
						re.setTargetItem(Long.parseLong(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("text"))
						re.setText(getText(temp));
					else if (temp.getNodeName().equalsIgnoreCase("rate"))
						re.setRate(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("useful"))
						re.setUseful(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("like"))
						re.setLike(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("sendDate")) {
						// The pattern has no time part, so the Calendar holds midnight of that day
						// in the device's default time zone.
						Date date = new SimpleDateFormat("yyyy-MM-dd")
								.parse(getText(temp));
						Calendar pdate = Calendar.getInstance();
						pdate.setTimeInMillis(date.getTime());
						re.setSendDate(pdate);
					} else if (temp.getNodeName().equalsIgnoreCase("owner")) {
						UserModel user = new UserModel();

						Element el = (Element) temp;

						// getElementsByTagName searches all descendants, so account, id and
						// nickname may sit at any depth under owner; only the first match of each
						// is used.
						Element account = (Element) el.getElementsByTagName(
								"account").item(0);

						String id = null;
						NodeList idTag = account.getElementsByTagName("id");
						if (idTag.getLength() > 0)
							id = getText(idTag.item(0));
						el = (Element) temp;
						NodeList nicknameTag = el
								.getElementsByTagName("nickname");
						user.setNickname(nicknameTag.getLength() > 0 ? getText(nicknameTag
								.item(0)) : "");

						// Without an account id the nickname is still read, but the user is
						// dropped and the review keeps no owner.
						if (id != null) {
							user.setId(id);
							re.setOwner(user);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parsing or conversion error discards the partly built review, so the caller gets
			// null.
			e.printStackTrace();
			re = null;
		}
		return re;
	}

	/**
	 * Parses all review elements of the given XML.
	 */
	public static List<ReviewModel> parseAll(String xml) {
		// The list is returned even after an error, holding the reviews finished before the
		// exception; null input gives an empty list.
		List<ReviewModel> reviews = new ArrayList<ReviewModel>();
		if (xml == null)
			return reviews;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("review");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				ReviewModel re = new ReviewModel();
				for (int n = 0; n < node.getChildNodes().getLength(); n++) {
					Node temp = node.getChildNodes().item(n);
					if (temp.getNodeName().equalsIgnoreCase("id"))
						re.setId(Long.parseLong(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("target-item"))
						re.setTargetItem(Long.parseLong(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("text"))
						re.setText(getText(temp));
					else if (temp.getNodeName().equalsIgnoreCase("rate"))
						re.setRate(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("useful"))
						re.setUseful(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("like"))
						re.setLike(Integer.parseInt(getText(temp)));
					else if (temp.getNodeName().equalsIgnoreCase("sendDate")) {
						Date date = new SimpleDateFormat("yyyy-MM-dd")
								.parse(getText(temp));
						Calendar pdate = Calendar.getInstance();
						pdate.setTimeInMillis(date.getTime());
						re.setSendDate(pdate);
					} else if (temp.getNodeName().equalsIgnoreCase("owner")) {
						UserModel user = new UserModel();

						Element el = (Element) temp;

						Element account = (Element) el.getElementsByTagName(
								"account").item(0);

						String id = null;
						NodeList idTag = account.getElementsByTagName("id");
						if (idTag.getLength() > 0)
							id = getText(idTag.item(0));
						el = (Element) temp;
						NodeList nicknameTag = el
								.getElementsByTagName("nickname");
						user.setNickname(nicknameTag.getLength() > 0 ? getText(nicknameTag
								.item(0)) : "");

						if (id != null) {
							user.setId(id);
							re.setOwner(user);
						}
					} else if (temp.getNodeName().equalsIgnoreCase("device")) {
						// A missing uuid leaves the device id null, while a missing name or OS
						// version becomes an empty string.
						Element el = (Element) temp;
						String id = null;
						NodeList idTag = el.getElementsByTagName("uuid");
						if (idTag.getLength() > 0)
							id = getText(idTag.item(0));
						String name = "";
						NodeList deviceTag = el
								.getElementsByTagName("deviceName");
						if (deviceTag.getLength() > 0)
							name = getText(deviceTag.item(0));
						String os = "";
						NodeList osTag = el.getElementsByTagName("osVersion");
						if (osTag.getLength() > 0)
							os = getText(osTag.item(0));
						re.setDeviceId(id);
						re.setDeviceName(name);
						re.setDeviceOS(os);
					}
				}
				// A review is added even if no child matched, carrying only the fields the loop
				// set.
				reviews.add(re);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reviews;
	}

	// getTextContent() is only available from API level 8 on
	private static String getText(Node node) {
		// From API 8 on, the text of all descendants is joined, so <text>a<b>c</b></text> gives
		// "ac", whereas the older branch returns only "a"; an element with no children gives an
		// empty string there.
		return Build.VERSION.SDK_INT >= 8 ? 
				node.getTextContent() : 
				node.getChildNodes().getLength()>0 ?
				node.getChildNodes().item(0).getNodeValue() : 
				"";
	}

}
