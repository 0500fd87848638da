/*
 * Mutable node used while parsing XML: key is an element or attribute name, value holds text or a
 * list of child nodes, and attributes holds name/value entries.
 */
package com.lannedor.push.util.xml;

import java.util.ArrayList;
import java.util.List;

class KeyValue {
    public String key;
    public Object value;
    public List attributes =  new ArrayList();

    public KeyValue(String key, String value){
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key){
        this.key = key;
    }

}
