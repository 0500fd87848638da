/*
 * Builds a tree of XMLObjects from an XML string using a pull parser and a stack of KeyValue
 * nodes. Each start tag pushes a node and text sets its value to a String. Each end tag pops the
 * node and appends it to its parent's ArrayList, leaving only the root on the stack at the end.
 * parse converts that root, and keyValueArrayToXMLObject recursively converts the child lists.
 * Attributes are not read, and any parser exception makes parse return null.
 */
package com.lannedor.account.auth;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelParserUtil {

	/**
	 * One element during parsing: value is null, a String of its text, or an ArrayList<KeyValue>
	 * of closed children.
	 */
	private static class KeyValue {
		String key;
		Object value;

		public KeyValue(String key) {
			this.key = key;
		}
	}

	public static XMLObject parse(String xml) {
		Stack<KeyValue> stack = new Stack<KeyValue>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));

			// Returns the type of the current event (START_TAG, END_TAG, TEXT,
			// etc.)
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						stack.push(new KeyValue(xpp.getName()));
						break;
					case XmlPullParser.TEXT:
						// Text, including whitespace between tags, goes to the element on top of
						// the stack. Once that element has a child list, later text is ignored.
						KeyValue kv = stack.pop();
						if (!(kv.value instanceof ArrayList<?>)) {
							kv.value = xpp.getText();
						}
						stack.push(kv);
						break;
					case XmlPullParser.END_TAG:
						kv = stack.pop();
						if (stack.size() > 0) {
							KeyValue parent = stack.pop();
							// Empty elements become "" so they survive conversion, which keeps
							// only String and list values.
							if (kv.value == null) {
								kv.value = "";
							}
							// The first closed child replaces any text already in the parent; for
							// example, <a>x<b/></a> leaves a with only child b.
							if ((parent.value == null) || !(parent.value instanceof ArrayList<?>)) {
								parent.value = new ArrayList<KeyValue>();
							}
							((ArrayList<KeyValue>) parent.value).add(kv);
							stack.push(parent);
						} else {
							stack.push(kv);
						}
						break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		XMLObject xmlObj = null;
		// The result holds one entry keyed by the root tag name. If no element was read, the
		// result is null.
		if (stack.size() > 0) {
			KeyValue kv = stack.pop();
			xmlObj = new XMLObject();
			if (kv.value instanceof String) {
				xmlObj.add(kv.key, (String) kv.value);
			} else if (kv.value instanceof ArrayList<?>) {
				xmlObj.add(kv.key, keyValueArrayToXMLObject((ArrayList<KeyValue>) kv.value));
			}
		}
		return xmlObj;
	}

	/**
	 * Preserves child order and repeated tag names, since XMLObject allows duplicate keys.
	 */
	static XMLObject keyValueArrayToXMLObject(ArrayList<KeyValue> arr) {
		XMLObject obj = new XMLObject();
		for (KeyValue kv : arr) {
			if (kv.value instanceof String) {
				obj.add(kv.key, (String) kv.value);
			} else if (kv.value instanceof ArrayList<?>) {
				obj.add(kv.key, keyValueArrayToXMLObject((ArrayList<KeyValue>) kv.value));
			}
		}
		return obj;
	}

}
