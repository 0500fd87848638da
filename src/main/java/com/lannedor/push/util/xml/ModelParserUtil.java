/*
 * Turns an XML string into an XMLObject tree in two stages. parse walks pull-parser events with a
 * stack of KeyValue nodes: a start tag pushes a node carrying its attributes, text sets the top
 * node's value, and an end tag pops the node and appends it to its parent's child list. The root
 * left on the stack is then converted, recursively through keyValueArrayToXMLObject for children
 * and keyValueArrayToXMLAttributes for the root's attributes.
 */
package com.lannedor.push.util.xml;

import com.lannedor.market.model.parser.XMLAttribute;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelParserUtil {

    /**
     * Returns null when no element was pushed, on a parse error (which is printed) and for a
     * document cut off with elements still open, so no partial tree comes back.
     */
    public static XMLObject parse(String latestFeedXML){
        Stack<KeyValue> stack = new Stack<KeyValue>();
        try {
            int eventType;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns local names without prefixes.
            factory.setNamespaceAware(true);
            XmlPullParser xrp = factory.newPullParser();
            xrp.setInput(new StringReader(latestFeedXML));

            eventType = xrp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        KeyValue keyValue1 = new KeyValue(xrp.getName());
                        int n = xrp.getAttributeCount();
                        for (int i = 0; i < n; i++){
                            KeyValue keyValue2 = new KeyValue(xrp.getAttributeName(i), xrp.getAttributeValue(i));
                            keyValue1.attributes.add(keyValue2);
                        }
                        stack.push(keyValue1);
                        break;
                    case XmlPullParser.TEXT:
                        KeyValue keyValue = stack.pop();
                        // Text only sets the value while it is not yet a child list, so text after
                        // a child element is dropped instead of replacing the children.
                        if (!(keyValue.value instanceof ArrayList)){
                            keyValue.value = xrp.getText();
                        }
                        stack.push(keyValue);
                        break;
                    case XmlPullParser.END_TAG:
                        KeyValue keyValue3 = stack.pop();
                        if (stack.size() > 0){
                            KeyValue keyValue4 = stack.pop();
                            if (keyValue3.value == null){
                                // An empty element gets "" so the converters, which handle only
                                // String or list values, keep it.
                                keyValue3.value = "";
                            }
                            // The first child replaces any text the parent held with a new list;
                            // later children append. Example: <a>x<b>1</b><c>2</c></a> leaves a's
                            // value as [b="1", c="2"] and "x" is lost.
                            if (keyValue4.value != null && keyValue4.value instanceof ArrayList){
                                ((ArrayList)keyValue4.value).add(keyValue3);
                            }else {
                                keyValue4.value = new ArrayList();
                                ((ArrayList)keyValue4.value).add(keyValue3);
                            }
                            stack.push(keyValue4);
                        }else{
                            // The root stays on the stack after its end tag so it can be read once
                            // the loop ends.
                            stack.push(keyValue3);
                        }
                        break;
                }
                eventType = xrp.next();
            }
            // a document cut off with elements still open is incomplete too
            if (xrp.getDepth() > 0)
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        XMLObject obj = null;
        if (stack.size() > 0) {
            KeyValue keyValue = stack.pop();
            obj = new XMLObject();
            // A text-only root becomes a single String entry; a root with children becomes one
            // nested object under the root's name.
            if (keyValue.value instanceof String) {
                obj.add(keyValue.key, (String) keyValue.value);
            } else if (keyValue.value instanceof ArrayList) {
                XMLObject objA = keyValueArrayToXMLObject((ArrayList) keyValue.value, null);
                obj.add(keyValue.key, objA);
            }
            // Root attributes go on the outer wrapper object, whereas nested elements keep theirs
            // on their own object.
            obj.attributes.addAll(keyValueArrayToXMLAttributes(keyValue.attributes));
        }
        return obj;
    }

    /**
     * Builds one XMLObject from a list of child nodes in document order; only a child that has
     * children of its own becomes a nested object, and that nested object receives that child's
     * attributes.
     */
    static XMLObject keyValueArrayToXMLObject(List arr, List attributeArr){
        XMLObject obj = new XMLObject();

        for (Object i : arr){
            KeyValue keyValue = (KeyValue)i;
            // A text-valued child becomes a String entry and its attributes are not kept.
            if (keyValue.value instanceof String){
                obj.add(keyValue.key, (String)keyValue.value);
            }else if (keyValue.value instanceof ArrayList){
                XMLObject objA = keyValueArrayToXMLObject((ArrayList)keyValue.value, keyValue.attributes);
                obj.add(keyValue.key, objA);
            }
        }
        // attributeArr is null when converting the root's content, since parse attaches root
        // attributes itself.
        if (attributeArr != null){
            for (Object i : attributeArr){
                KeyValue keyValue = (KeyValue)i;
                if (keyValue.value instanceof String){
                    obj.attributes.add(new XMLAttribute(keyValue.key, (String) keyValue.value));
                }
            }
        }
        return obj;
    }

    static List keyValueArrayToXMLAttributes(List arr){
        List res = new ArrayList();
        for (Object i : arr){
            KeyValue keyValue = (KeyValue)i;
            // Every value is cast to String; attribute nodes are built from parser strings.
            res.add(new XMLAttribute(keyValue.key, (String)keyValue.value));
        }
        return res;
    }

}
