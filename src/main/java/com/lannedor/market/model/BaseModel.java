/*
 * Common serializable base for the model types, with a JSON hook and a factory that picks the
 * concrete model from a JSON object's "model" key.
 */
package com.lannedor.market.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseModel implements Serializable
{
	private static final long		serialVersionUID	= 5625399969812775767L;
	public static final String	FIELD_TYPE_NAME		= "tn";																																												//$NON-NLS-1$
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	/**
	 * Returns null here; PackageModel overrides it to build a real object.
	 */
	public JSONObject toJSON()
	{
		return null;
	}
	
	public static BaseModel fromJSON(JSONObject obj)
	{
		BaseModel result = null;
		try
		{
			// getString throws when the key is absent, and the catch turns that into a null
			// result; any key other than "package" also yields null.
			String typeName = obj.getString("model");
			if (TextUtils.isEmpty(typeName) == false)
			{
				if (typeName.equalsIgnoreCase("package"))
				{
					result = (BaseModel) PackageModel.fromJSON(obj);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
