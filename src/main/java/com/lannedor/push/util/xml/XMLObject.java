/*
 * Ordered multimap from element names to either text or a nested XMLObject, stored as two parallel
 * lists where keys.get(i) pairs with values.get(i), plus a separate list of XMLAttribute entries.
 * Duplicate keys are kept in insertion order, so lookups by name come in all-matches and
 * first-match forms, each filtering by the value's type. Index-based accessors let callers walk
 * entries in document order.
 */
package com.lannedor.push.util.xml;

import com.lannedor.market.model.parser.XMLAttribute;
import java.util.ArrayList;
import java.util.List;

public class XMLObject {
    List keys = new ArrayList();
    List values = new ArrayList();
    List attributes = new ArrayList();

    public XMLObject() {

    }

    public int add(String key, String value) {
        keys.add(key);
        values.add(value);
        // Returns the new entry's index, usable with getKey, getString(int) and getXMLObject(int).
        return keys.size() - 1;
    }

    public int add(String key, XMLObject value) {
        keys.add(key);
        values.add(value);
        return keys.size() - 1;
    }

    public boolean containsKey(String key) {
        // True whether the key's value is text or a nested object.
        return keys.contains(key);
    }

    public String[] getKeys() {
        String[] obj = new String[keys.size()];
        keys.toArray(obj);
        return obj;
    }

    /**
     * Collects every String value under key in order and returns an empty array when none match.
     * Example: keys [a, b, a] with values ["1", obj, "2"] give ["1", "2"] for "a".
     */
    public String[] getString(String key) {
        List list = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            if (((String) keys.get(i)).equals(key) && values.get(i) instanceof String) {
                list.add((String) values.get(i));
            }
        }
        String[] a = new String[list.size()];
        list.toArray(a);
        return a;
    }

    public String getFirstString(String key) {
        for (int i = 0; i < keys.size(); i++) {
            // Entries under the same key holding a nested object are skipped, so null can come
            // back even when containsKey is true.
            if (((String) keys.get(i)).equals(key) && values.get(i) instanceof String) {
                return (String) values.get(i);
            }
        }
        return null;
    }

    public XMLObject[] getXMLObject(String key) {
        List list = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            // Only nested-object entries are collected; an empty array means no match.
            if (((String) keys.get(i)).equals(key) && values.get(i) instanceof XMLObject) {
                list.add((XMLObject) values.get(i));
            }
        }
        XMLObject[] a = new XMLObject[list.size()];
        list.toArray(a);
        return a;
    }

    public XMLObject getFirstXMLObject(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (((String) keys.get(i)).equals(key) && values.get(i) instanceof XMLObject) {
                return (XMLObject) values.get(i);
            }
        }

        return null;
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int index) {
        // The index is not range-checked, so an out-of-range index makes the list throw
        // IndexOutOfBoundsException.
        return (String) keys.get(index);
    }

    public String getString(int index) {
        // Returns null when the entry at index holds a nested object rather than text.
        if (values.get(index) instanceof String) {
            return (String) values.get(index);
        }
        return null;
    }

    public XMLObject getXMLObject(int index) {
        // Returns null when the entry at index holds text.
        if (values.get(index) instanceof XMLObject) {
            return (XMLObject) values.get(index);
        }
        return null;
    }

    public int getAttributesCount(){
        return attributes.size();
    }
    public String getAttributeName(int index) {
        // Unlike the entry accessors, attribute accessors return null for an out-of-range index
        // instead of throwing.
        if (index < 0 || index >= attributes.size()){
            return null;
        }
        return ((XMLAttribute) attributes.get(index)).name;
    }
    public String getAttributeValue(int index){
        if (index < 0 || index >= attributes.size()){
            return null;
        }
        return ((XMLAttribute) attributes.get(index)).value;
    }

    public XMLAttribute getAttribute(int index){
        if (index < 0 || index >= attributes.size()){
            return null;
        }
        return (XMLAttribute) attributes.get(index);
    }

    public XMLAttribute getAttribute(String name){
        for (int i = 0; i < attributes.size(); i++){
            // Returns the first attribute whose name matches exactly, compared case-sensitively
            // with equals.
            if (((XMLAttribute)attributes.get(i)).name.equals(name)){
                return (XMLAttribute)attributes.get(i);
            }
        }
        return null;
    }
}
