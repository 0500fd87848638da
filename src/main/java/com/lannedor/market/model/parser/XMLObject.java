/*
 * Holds one parsed XML element as an ordered list of entries plus its attributes. Duplicate keys
 * are kept, so repeated child elements stay separate entries. Lookups by key scan in insertion
 * order and filter by value type.
 */
package com.lannedor.market.model.parser;

import java.util.ArrayList;
import java.util.List;

public class XMLObject {
    /**
     * keys and values are parallel lists: the same index gives one entry, whose value is a String
     * for a text child or a nested XMLObject.
     */
    List keys;
    List values;
    List attributes;

    public XMLObject() {
        keys = new ArrayList();
        values = new ArrayList();
        attributes = new ArrayList();
    }

    /**
     * Returns the index of the new entry, usable with getKey, getString(int) and
     * getXMLObject(int).
     */
    public int add(String key, String value) {
        keys.add(key);
        values.add(value);

        return keys.size() - 1;
    }

    public int add(String key, XMLObject xml) {
        keys.add(key);
        values.add(xml);

        return keys.size() - 1;
    }

    /**
     * True for a key with either value type, so a following getFirstXMLObject can still return
     * null when the entry holds text.
     */
    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    public String[] getKeys() {
        String[] ret = new String[keys.size()];
        keys.toArray(ret);
        return ret;
    }

    /**
     * Returns every text value for the key in order, or an empty array when none match.
     */
    public String[] getString(String key) {
        List matches = new ArrayList();
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equals(key) && values.get(i) instanceof String)
                matches.add((String) values.get(i));

        String[] ret = new String[matches.size()];
        matches.toArray(ret);
        return ret;
    }

    /**
     * Returns the first text value for the key, or null when none exists or the key only holds
     * objects.
     */
    public String getFirstString(String key) {
        String ret = null;
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equals(key) && values.get(i) instanceof String)
                return (String) values.get(i);

        return ret;
    }

    public XMLObject[] getXMLObject(String key) {
        List matches = new ArrayList();
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equals(key) && values.get(i) instanceof XMLObject)
                matches.add((XMLObject) values.get(i));

        XMLObject[] ret = new XMLObject[matches.size()];
        matches.toArray(ret);
        return ret;
    }

    public XMLObject getFirstXMLObject(String key) {
        XMLObject ret = null;
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equals(key) && values.get(i) instanceof XMLObject)
                return (XMLObject) values.get(i);

        return ret;
    }




    public int size() {
        return keys.size();
    }

    /**
     * The index accessors do no bounds check, so an index outside 0..size()-1 throws, unlike the
     * attribute accessors below, which return null. getString and getXMLObject give null when the
     * entry holds the other type.
     */
    public String getKey(int index) {
        return (String) keys.get(index);
    }

    public String getString(int index) {
        return values.get(index) instanceof String ? (String) values.get(index) : null;
    }

    public XMLObject getXMLObject(int key) {
        return values.get(key) instanceof XMLObject ? (XMLObject) values.get(key) : null;
    }




    public int getAttributesCount() {
        return attributes.size();
    }

    public String getAttributeName(int index) {
        return (index >= 0 && index < attributes.size()) ? ((XMLAttribute) attributes.get(index)).name : null;
    }

    public String getAttributeValue(int index) {
        return (index >= 0 && index < attributes.size()) ? ((XMLAttribute) attributes.get(index)).value : null;
    }

    public XMLAttribute getAttribute(int index) {
        return (index >= 0 && index < attributes.size()) ? (XMLAttribute) attributes.get(index) : null;
    }

    public  XMLAttribute getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++)
            if (((XMLAttribute) attributes.get(i)).name.equals(name))
                return (XMLAttribute) attributes.get(i);

        return null;
    }


}
