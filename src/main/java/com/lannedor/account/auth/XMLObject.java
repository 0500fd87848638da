/*
 * Ordered multimap from tag names to String or nested XMLObject values, stored in two parallel
 * lists where index i of keys matches index i of values. Duplicate keys are kept in insertion
 * order. Key lookups either collect every match of the requested value type or return the first
 * one, skipping entries of the other type. The index accessors, used with size(), allow positional
 * iteration.
 */
package com.lannedor.account.auth;

import java.util.ArrayList;
import java.util.List;

public class XMLObject {

	List keys = new ArrayList();
	List values = new ArrayList();

	public XMLObject() {
		// do nothing
	}

	public int add(String key, String value) {
		// Returns the new entry's index, which getKey, getString(int) and getXMLObject(int)
		// accept.
		keys.add(key);
		values.add(value);
		return keys.size() - 1;
	}

	public int add(String key, XMLObject value) {
		keys.add(key);
		values.add(value);
		return keys.size() - 1;
	}

	public boolean containsKey(String key) {
		return keys.contains(key);
	}

	public String[] getKeys() {
		String[] s = new String[keys.size()];
		keys.toArray(s);
		return s;
	}

	public String[] getString(String key) {
		// With entries ("id","1"), ("id",obj) and ("id","2"), this returns ["1","2"] and
		// getXMLObject("id") returns [obj]. No match gives an empty array.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.get(i)).equals(key)) {
				if (values.get(i) instanceof String) {
					list.add((String)values.get(i));
				}
			}
		}
		String[] arr = new String[list.size()];
		list.toArray(arr);
		return arr;
	}
	
	public String getFirstString(String key) {
		// Returns null when no String value has this key, even if an XMLObject does.
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.get(i)).equals(key)) {
				if (values.get(i) instanceof String) {
					return (String)values.get(i);
				}
			}
		}
		return null;
	}

	public XMLObject[] getXMLObject(String key) {
		List<XMLObject> list = new ArrayList<XMLObject>();
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.get(i)).equals(key)) {
				if (values.get(i) instanceof XMLObject) {
					list.add((XMLObject)values.get(i));
				}
			}
		}
		XMLObject[] arr = new XMLObject[list.size()];
		list.toArray(arr);
		return arr;
	}
	
	public XMLObject getFirstXMLObject(String key) {
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.get(i)).equals(key)) {
				if (values.get(i) instanceof XMLObject) {
					return (XMLObject)values.get(i);
				}
			}
		}
		return null;
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int idx) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		return (String) keys.get(idx);
	}

	public String getString(int idx) {
		// Returns null when the entry holds an XMLObject; getXMLObject(int) does the reverse.
		return (values.get(idx) instanceof String) ? (String) values.get(idx) : null;
	}

	public XMLObject getXMLObject(int idx) {
		return (values.get(idx) instanceof XMLObject) ? (XMLObject) values.get(idx) : null;
	}
}
