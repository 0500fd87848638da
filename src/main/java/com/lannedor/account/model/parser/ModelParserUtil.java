package com.lannedor.account.model.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModelParserUtil {
	/**
	 * Builds a tree with a stack of open tags. Each closed element is appended to its parent's
	 * list. Elements with children become XMLObjects and leaf elements become strings. Attributes
	 * are ignored. A parse error is printed and gives null, as do a document cut off with tags
	 * still open and one in which no tag was opened.
	 */
	public static XMLObject parse(String xmlStr) {
		Stack<KeyValue> st = new Stack<KeyValue>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlStr));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					KeyValue newKeyValue = new KeyValue(xpp.getName());
					st.push(newKeyValue);
					break;
				case XmlPullParser.END_TAG:
					KeyValue poppedKeyValue = st.pop();
					if(st.size() > 0){
						KeyValue upperKeyValue = st.pop();

						// Empty elements become "" so they are kept as string entries instead of
						// being dropped when converted.
						if(poppedKeyValue.value == null)
							poppedKeyValue.value = "";

						// The first child replaces any text the parent collected, so mixed content
						// keeps only its children.
						if(upperKeyValue.value == null || !(upperKeyValue.value instanceof ArrayList<?>)){
							upperKeyValue.value = new ArrayList<KeyValue>();
						}
						@SuppressWarnings("unchecked")
						ArrayList<KeyValue> arrList = (ArrayList<KeyValue>) upperKeyValue.value;
						
						arrList.add(poppedKeyValue);
						
						st.push(upperKeyValue);
					}else{
						// The root element closing stays on the stack as the result.
						st.push(poppedKeyValue);
					}
					break;

				case XmlPullParser.TEXT:
					KeyValue topKeyValue = st.pop();
					// Once an element holds children, later text, such as whitespace between tags,
					// is ignored.
					if(!(topKeyValue.value instanceof ArrayList<?>)){
						topKeyValue.value = xpp.getText();
					}
					st.push(topKeyValue);
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
			// a document cut off with tags still open is incomplete too
			if (xpp.getDepth() > 0)
				return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		XMLObject ret = null;
		if(st.size() > 0){
			KeyValue top = st.pop();
			ret = new XMLObject();
			if(top.value instanceof String){
				ret.add(top.key, (String)top.value);
			}else if(top.value instanceof ArrayList<?>){
				// The root itself is one entry, so callers first call getFirstXMLObject with the
				// root tag name.
				ret.add(top.key, keyValueArrayToXMLObject((ArrayList<KeyValue>)top.value));
			}
			
		}
		return ret;
	}
	

	@SuppressWarnings("unchecked")
	static XMLObject keyValueArrayToXMLObject(ArrayList<KeyValue> arrList){
		XMLObject ret = new XMLObject();
		
		for(KeyValue keyvalue : arrList){
			if(keyvalue.value instanceof String){
				ret.add(keyvalue.key, (String)keyvalue.value);
			}else if(keyvalue.value instanceof ArrayList<?>){
				ret.add(keyvalue.key, keyValueArrayToXMLObject((ArrayList<KeyValue>)keyvalue.value));
			}
		}
		
		return ret;
	}
}
