/*
 * Holds one parsed element or attribute: its name, a value that is text or a list of child
 * entries, and its attribute entries.
 */
package com.lannedor.market.model.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Element or attribute collected while parsing XML
 */
class KeyValue {
    public String key;
    public Object value;
    public List attributes;

    public KeyValue(String key) {
        attributes = new ArrayList();
        this.key = key;
    }

    public KeyValue(String key, String value) {
        attributes = new ArrayList();
        this.key = key;
        this.value = value;
    }
}
