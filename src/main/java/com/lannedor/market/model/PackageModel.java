package com.lannedor.market.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageModel extends BaseModel
{
	private static final long		serialVersionUID	= -7148121527290224113L;
	
	public long						id;
	public String					code;
	public String					namespace;
	public int						versionCode;
	public String					versionName;
	public int						size;
	public int						minSdk;
	
	public String					name;
	public String                   persianName;
	public String					displayName;
	public String					activityName;
	public String					permissions;
	
	public String					downloadURL;
	
	public int						recommendation;
	public int						mainCategory;
	public float					rateAverage;
	public int						rateCount;
	public String					installCount;
	public boolean					wish;
	
	public String					publisherName;
	
	public PublisherModel			publisher;
	public Calendar					publishDate;
	
	public String					description;
	public String					whatsnew;
	public int						downloadCount;

	// Credit
	public int						price;
	public float					discountPercent		= 0;
	
	// Compatibility
	public int						compatibleSize;
	public String					compatibleVersionName;
	public int						compatibleVersionCode	= 0;
	
	// For Details
	public boolean					system;
	public String					phone;
	public String					website;
	public String                   support;
	
	public List						screenShotsNormal		= new ArrayList();
	public List						screenShotsThumbnail	= new ArrayList();
	public Bitmap					logo;
	
	public Boolean					inAppPurchase			= false;
	
	/**
	 * Null until filled in, unlike the screenshot lists, which start empty.
	 */
	public List						relatedApps				= null;
	public List						publisherApps			= null;
	
	// Lazy Loaded
	public boolean					packageLazyLoaded		= false;
	
	/**
	 * Two packages are equal when their namespaces match; every other field is ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		PackageModel that = (PackageModel) o;
		if (!namespace.equals(that.namespace))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes by namespace so equal packages land in the same bucket; without a namespace it
		// falls back to the identity hash.
		if (TextUtils.isEmpty(namespace) == false)
		{
			return namespace.hashCode();
		}
		else
		{
			return super.hashCode();
		}
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	@Override
	public JSONObject toJSON()
	{
		// Writes exactly the fields fromJSON reads, with "model" set to "package" so
		// BaseModel.fromJSON can route the object back here.
		JSONObject json = new JSONObject();
		try
		{
			json.put("model","package");
			json.put("id",id);
			json.put("code",code);
			json.put("namespace",namespace);
			json.put("versionCode",versionCode);
			json.put("versionName",versionName);
			json.put("size",size);
			json.put("minSdk",minSdk);
			json.put("name",name);
			json.put("persianName",persianName);
			json.put("whatsnew",whatsnew);
			json.put("system",system);
			json.put("downloadURL",downloadURL);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Missing keys read as 0, false or empty strings, so a partial object still yields a model
	 * instead of null.
	 */
	public static PackageModel fromJSON(JSONObject obj)
	{
		PackageModel result = new PackageModel();
		try
		{
			result.id = obj.optLong("id");
			result.code = obj.optString("code");
			result.namespace = obj.optString("namespace");
			result.versionCode = obj.optInt("versionCode");
			result.versionName = obj.optString("versionName");
			result.size = obj.optInt("size");
			result.minSdk = obj.optInt("minSdk");
			result.name = obj.optString("name");
			result.persianName = obj.optString("persianName", "");
			result.whatsnew = obj.optString("whatsnew","");
			result.system = obj.optBoolean("system");
			result.downloadURL = obj.optString("downloadURL");
			
			// displayName is derived rather than stored: the reshaped persianName in right-to-left
			// locales when non-empty, else name.
			if (LocaleUtil.RightToLeft && (TextUtils.isEmpty(result.persianName) == false))
			{
				result.displayName = StringUtil.reshape(result.persianName);
			}
			else
			{
				result.displayName = result.name;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keeps only PackageModel items, in their original order; a null list gives an empty list.
	 */
	public static List fromBaseArray(List lstBase)
	{
		List result = new ArrayList();
		if (lstBase != null)
		{
			for (BaseModel item : (List<BaseModel>) lstBase)
			{
				if (item instanceof PackageModel)
				{
					result.add((PackageModel) item);
				}
			}
		}
		return result;
	}
}
