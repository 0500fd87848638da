/*
 * Turns an XML string into a tree of XMLObject nodes. A pull-parser pass keeps the open elements
 * on a stack of KeyValue entries and moves each finished element into its parent's child list,
 * leaving only the root. That root is then converted recursively, with attributes copied as
 * XMLAttribute entries.
 */
package com.lannedor.market.model.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelParserUtil {
    /**
     * Returns a wrapper whose one key is the root element's name. For example,
     * "<app><id>5</id></app>" gives key app holding an object with id "5". Null comes back when
     * parsing throws, elements stay open, or no root was read. With namespace awareness on, names
     * are local names without a prefix.
     */
    public static XMLObject parse(String data) {
        Stack keyValues = new Stack();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();

            xmlPullParser.setInput(new StringReader(data));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        KeyValue kv1 = new KeyValue(xmlPullParser.getName());
                        int attrCount = xmlPullParser.getAttributeCount();

                        for (int i = 0; i < attrCount; i++)
                            kv1.attributes.add(new KeyValue(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i)));

                        keyValues.push(kv1);

                        break;
                    // Text is ignored once an element has a child list. In "<a>\n<b>x</b>\n</a>"
                    // the first newline is a's value until b closes, and the final newline is
                    // skipped.
                    case XmlPullParser.TEXT:
                        KeyValue kv2 = (KeyValue) keyValues.pop();
                        if (!(kv2.value instanceof ArrayList))
                            kv2.value = xmlPullParser.getText();
                        keyValues.push(kv2);
                        break;

                    case XmlPullParser.END_TAG:
                        KeyValue kv3 = (KeyValue) keyValues.pop();
                        // When a parent remains, the finished element joins the parent's list.
                        // Otherwise it is the root and goes back on the stack unchanged, so an
                        // empty root keeps a null value and adds no key below.
                        if (keyValues.size() > 0) {
                            KeyValue kv4 = (KeyValue) keyValues.pop();
                            // An empty child such as <x/> gets "" so it still shows as a text
                            // entry. Any text the parent held is replaced by a list when its first
                            // child closes.
                            if (kv3.value == null)
                                kv3.value = "";
                            if (kv4.value == null || !(kv4.value instanceof ArrayList))
                                kv4.value = new ArrayList();
                            ArrayList ar = (ArrayList) kv4.value;
                            ar.add(kv3);

                            keyValues.push(kv4);
                        } else
                            keyValues.push(kv3);
                        break;
                }

                eventType = xmlPullParser.next();
            }

            // A document cut off with elements still open ends without an error, but is incomplete
            // too.
            if (xmlPullParser.getDepth() > 0)
                return null;

        } catch (Exception e) {
            // After a parse error, the partly built tree is incomplete, so no result is returned.
            e.printStackTrace();
            return null;
        }

        if (keyValues.size() > 0) {

            KeyValue rootObj = (KeyValue) keyValues.pop();
            XMLObject ret = new XMLObject();
            if (rootObj.value instanceof String)
                ret.add(rootObj.key, (String) rootObj.value);
            else if (rootObj.value instanceof ArrayList)
                ret.add(rootObj.key, keyValueArrayToXMLObject((ArrayList) rootObj.value, null));

            ret.attributes.addAll(keyValueArrayToXMLAttributes(rootObj.attributes));

            return ret;
        }

        return null;
    }

    /**
     * Entries with a String value become text keys and those with a list become nested objects, in
     * document order. Attributes are attached only to nested objects, so those of text-only
     * elements are not kept.
     */
    static XMLObject keyValueArrayToXMLObject(List kvArr, List attrs) {
        XMLObject ret = new XMLObject();
        for (Object o : kvArr) {
            KeyValue kv = (KeyValue) o;
            if (kv.value instanceof String)
                ret.add(kv.key, (String) kv.value);
            else if (kv.value instanceof ArrayList)
                ret.add(kv.key, keyValueArrayToXMLObject((ArrayList) kv.value, kv.attributes));
        }

        if (attrs != null) {
            for (Object o : attrs) {
                KeyValue kv = (KeyValue) o;
                if (kv.value instanceof String)
                    ret.attributes.add(new XMLAttribute(kv.key, (String) kv.value));
            }
        }

        return ret;
    }

    /**
     * Attribute entries always carry String values, set by the two-argument KeyValue constructor.
     */
    static List keyValueArrayToXMLAttributes(List kvArr) {
        List ret = new ArrayList();
        for (Object o : kvArr) {
            KeyValue kv = (KeyValue) o;
            ret.add(new XMLAttribute(kv.key, (String) kv.value));
        }

        return ret;
    }
}
