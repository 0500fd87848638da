/*
 * Builds UserModel objects from user elements found at any depth in an XML string. The nickname
 * comes from a direct nickname child, and the id and username come from the first matching
 * descendants of account. A missing id or username leaves null. getText turns a null node into an
 * empty string.
 */
package com.lannedor.parser;

import android.os.Build;

import com.lannedor.market.model.UserModel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UserPullParser {
	
	/**
	 * Parses all user elements of the given XML.
	 */
	public static List<UserModel> parse(String xml) {
		List<UserModel> users = new ArrayList<UserModel>();
		if (xml == null)
			return users;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("user");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				UserModel user = new UserModel();
				for (int n = 0; n < node.getChildNodes().getLength(); n++) {
					Node temp = node.getChildNodes().item(n);
					if (temp.getNodeName().equalsIgnoreCase("nickname"))
						user.setNickname(getText(temp));
					else if (temp.getNodeName().equalsIgnoreCase("account")) {
						NodeList id = ((Element) temp)
								.getElementsByTagName("id");
						user.setId(id.getLength() > 0 ? getText(id.item(0))
								: null);
						NodeList username = ((Element) temp)
								.getElementsByTagName("username");
						user.setUsername(username.getLength() > 0 ? getText(username.item(0))
								: null);
					}
				}
				// Each user is added even if no field was set; an exception stops the loop but
				// keeps the users already added.
				users.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}


	// getTextContent() is only available from API level 8 on
	private static String getText(Node node) {
		// The null check comes first, so a null node never reaches the API-level branch.
		String text = node == null ? "" : Build.VERSION.SDK_INT >= 8 ? 
				node.getTextContent() : 
				node.getChildNodes().getLength()>0 ?
				node.getChildNodes().item(0).getNodeValue() : 
				"";
				
		return text;
	}
}
