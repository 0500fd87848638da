/*
 * Holds an email address with an integer status and converts it to and from JSON, either singly or
 * as a JSON array string. parseStatus maps status words to the STATUS_ constants. toString and
 * fromStringArray wrap toJSON and fromJSON for each element. JSON errors are printed rather than
 * thrown, so callers get partial results.
 */
package com.lannedor.account.model;

import com.lannedor.market.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailModel extends  BaseModel{

	public static final int STATUS_NONE = 0;
	public static final int STATUS_ACTIVE = 1; 
	public static final int STATUS_NON_EXIST= 2;
	public static final int STATUS_TEMP = 3;
	public static final int STATUS_DISABLED = 4;
	
	
	private static final long serialVersionUID = 7121495924884546990L;
	public String email;
	public int status;
	
	
	public EmailModel(){
		
	}
	public EmailModel(String email, int status) {
		super();
		this.email = email;
		this.status = status;
		
	}
	
	/**
	 * The match ignores case, so "temp" gives STATUS_TEMP (3). A null or unknown word fails every
	 * check and gives STATUS_NONE.
	 */
	public static int parseStatus(String statusStr){
		int ret = STATUS_NONE;
		
		if("ACTIVE".equalsIgnoreCase(statusStr)){
			ret = STATUS_ACTIVE;
		}else if("NON_EXIST".equalsIgnoreCase(statusStr)){
			ret = STATUS_NON_EXIST;
		}else if("TEMP".equalsIgnoreCase(statusStr)){
			ret = STATUS_TEMP;
		}else if("DISABLED".equalsIgnoreCase(statusStr)){
			ret = STATUS_DISABLED;
		}
		
		return ret;
	}
	
	@Override
	public JSONObject toJSON(){
		JSONObject jo = new JSONObject();
		try {
			jo.put("email",email);
			jo.put("status",status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo;
	}
	
	/**
	 * getString runs before getInt, so a missing "email" stops the read and leaves email null and
	 * status 0.
	 */
	public static EmailModel fromJSON(JSONObject jo){
		EmailModel model = new EmailModel();
		try {
			model.email = jo.getString("email");
			model.status = jo.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return model;
	}
	/**
	 * A null list gives an empty string, while an empty list gives "[]".
	 */
	public static String toString(List<EmailModel> emails){
		String ret = "";
		
		if(emails != null){
			
			JSONArray jarray = new JSONArray();
			
			for (EmailModel model : emails) {
				jarray.put(model.toJSON());
			}		
			
			ret = jarray.toString();
		}
		
		return ret;
	}
	
	/**
	 * If an element fails to parse, the models read before it are kept and the rest are dropped.
	 */
	public static List<EmailModel> fromStringArray(String value){
		List<EmailModel> ret = new ArrayList<EmailModel>();
		try {
			JSONArray jarray = new JSONArray(value);
			for (int i = 0; i < jarray.length(); i++) {
				EmailModel model = EmailModel.fromJSON(jarray.getJSONObject(i));
				ret.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
		
	}
	
}
