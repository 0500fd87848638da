/*
 * An ordered multimap from tag names to either String or nested XMLObject values, held in two
 * parallel lists that share an index. Each add appends to both lists, so duplicate keys are kept
 * in insertion order. Key lookups scan linearly and skip values of the other type. The index
 * accessors read by position, from 0 up to size().
 */
package com.lannedor.account.model.parser;

import java.util.ArrayList;
import java.util.List;

public class XMLObject {
	/**
	 * keys and values must stay the same length. Only the two add methods write to them.
	 */
	List keys = new ArrayList();
	List values = new ArrayList();
	
	public XMLObject(){
		
	}
	
	public int add(String key, String value){
		keys.add(key);
		values.add(value);
		
		return keys.size() - 1;
	}
	public int add(String key, XMLObject value){
		keys.add(key);
		values.add(value);
		
		return keys.size() - 1;
	}
	public boolean containsKey(String key){
		return keys.contains(key);
	}

	public String[] getKeys(){
		String[] r = new String[keys.size()];
		keys.toArray(r);
		
		return r;
	}
	
	/**
	 * Only String values count, so a key that holds only XMLObjects gives an empty array, never
	 * null.
	 */
	public String[] getString(String key){
		List retval = new ArrayList();
		for (int i = 0; i < keys.size(); i++) {
			if(keys.get(i).equals(key)){
				if(values.get(i) instanceof String){
					retval.add((String)values.get(i));
				}
			}
		}
		
		String[] r = new String[retval.size()];
		retval.toArray(r);
		
		return r;
	}
	
	/**
	 * Returns the earliest String stored under the key, or null if there is none.
	 */
	public String getFirstString(String key){
		String ret = null;
		
		for (int i = 0; i < keys.size(); i++) {
			if(keys.get(i).equals(key)){
				if(values.get(i) instanceof String){
					ret = (String)values.get(i);
					break;
				}
			}
		}
		
		
		return ret;
	}
	
	/**
	 * An XMLObject array built the same way, empty when nothing matches.
	 */
	public XMLObject[] getXMLObject(String key){
		List retval = new ArrayList();
		for (int i = 0; i < keys.size(); i++) {
			if(keys.get(i).equals(key)){
				if(values.get(i) instanceof XMLObject){
					retval.add((XMLObject)values.get(i));
				}
			}
		}
		
		XMLObject[] r = new XMLObject[retval.size()];
		retval.toArray(r);
		
		return r;
	}
	
	public XMLObject getFirstXMLObject(String key){
		XMLObject ret = null;
		
		for (int i = 0; i < keys.size(); i++) {
			if(keys.get(i).equals(key)){
				if(values.get(i) instanceof XMLObject){
					ret = (XMLObject)values.get(i);
					break;
				}
			}
		}
		
		
		return ret;
	}
	
	public int size(){
		return keys.size();
	}
	public String getKey(int index){
		return (String)keys.get(index);
	}
	
	/**
	 * An index outside 0..size()-1 throws from List.get. A value of the other type gives null.
	 */
	public String getString(int i){
		return (values.get(i) instanceof String)?(String)values.get(i):null;
	}
	public XMLObject getXMLObject(int i){
		return (values.get(i) instanceof XMLObject)?(XMLObject)values.get(i):null;
	}
	
	
	
}
