/*
 * Describes one application package: its identity, versions, listing details, price and
 * screenshots. Two instances are equal when their namespaces match, and the hash follows the
 * namespace, so sets and maps treat any listings of the same package as one. toJSON and fromJSON
 * exchange a fixed subset of fields under the "model" value "package" that BaseModel.fromJSON
 * dispatches on; publisher, price, ratings and screenshots are not carried across. toXml writes a
 * smaller subset as an app element, and fromBaseArray filters mixed model lists down to packages.
 */
package com.lannedor.market.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
	/**
	 * Starts at 0, so a listing that never sets it reads as having no discount.
	 */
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
	
	/**
	 * Boxed, so it can hold null if assigned; it starts as false.
	 */
	public Boolean					inAppPurchase			= false;
	
	/**
	 * Both start as null rather than as empty lists, unlike the screenshot lists, so readers must
	 * check for null before use.
	 */
	public List						relatedApps				= null;
	public List						publisherApps			= null;
	
	// Lazy Loaded
	public boolean					packageLazyLoaded		= false;
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		PackageModel that = (PackageModel) o;
		// Only the namespace counts: two null namespaces or two equal ones make the packages
		// equal, even when their ids or versions differ.
		if (!TextUtils.equals(namespace, that.namespace))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes by namespace so equal packages land in the same bucket; without a namespace it
		// returns 0.
		if (TextUtils.isEmpty(namespace) == false)
		{
			return namespace.hashCode();
		}
		else
		{
			return 0;
		}
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public PackageModel setNamespace(String namespace)
	{
		this.namespace = namespace;
		return this;
	}
	
	public String getName()
	{
		return name;
	}
	
	public PackageModel setName(String name)
	{
		this.name = name;
		return this;
	}
	
	/**
	 * The Persian name under a Persian locale when there is one, else the name.
	 */
	public String getProperName(Locale locale)
	{
		// A null locale, another language or an empty Persian name all fall back to name, which
		// may itself be null.
		if (locale != null && "fa".equalsIgnoreCase(locale.getLanguage()) && (TextUtils.isEmpty(persianName) == false))
		{
			return persianName;
		}
		return name;
	}
	
	public String getActivityName()
	{
		return activityName;
	}
	
	public PackageModel setActivityName(String activityName)
	{
		this.activityName = activityName;
		return this;
	}
	
	public int getVersionCode()
	{
		return versionCode;
	}
	
	public PackageModel setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
		return this;
	}
	
	public String getVersionName()
	{
		return versionName;
	}
	
	public PackageModel setVersionName(String versionName)
	{
		this.versionName = versionName;
		return this;
	}
	
	public void setSysApp(boolean system)
	{
		this.system = system;
	}
	
	public int getPrice()
	{
		return price;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public int getMinSdk()
	{
		return minSdk;
	}
	
	public int getMainCategory()
	{
		return mainCategory;
	}
	
	public int getRecommendation()
	{
		return recommendation;
	}
	
	public float getRateAverage()
	{
		return rateAverage;
	}
	
	public int getRateCount()
	{
		return rateCount;
	}
	
	public int getDownloadCount()
	{
		return downloadCount;
	}
	
	public Calendar getPublishDate()
	{
		return publishDate;
	}
	
	public String getPublisherName()
	{
		return publisherName;
	}
	
	public void setPublisherName(String publisherName)
	{
		this.publisherName = publisherName;
	}
	
	public PublisherModel getPublisher()
	{
		return publisher;
	}
	
	public void setPublisher(PublisherModel publisher)
	{
		this.publisher = publisher;
	}
	
	public String getWebsite()
	{
		return website;
	}
	
	public String getSupport()
	{
		return support;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	/**
	 * The ids of the full-size screenshots.
	 */
	public List<Long> getScreenShots()
	{
		// Returns the live list, not a copy, so changes made through it alter this model.
		return screenShotsNormal;
	}
	
	public void setScreenShots(List<Long> screenShots)
	{
		// Replaces only the full-size list; the thumbnail list is left as it is.
		this.screenShotsNormal = screenShots;
	}
	
	public Bitmap getLogo()
	{
		return logo;
	}
	
	public void setLogo(Bitmap logo)
	{
		this.logo = logo;
	}
	
	/**
	 * One installed application as an {@code <app>} element, as the sync service receives it.
	 */
	public String toXml()
	{
		// Null text fields become empty elements, and text is HTML-escaped, so a name "A&B" is
		// written as "A&amp;B"; the numeric fields are written as plain decimals.
		StringBuilder sb = new StringBuilder();
		sb.append("<app>");
		sb.append("<id>").append(id).append("</id>");
		sb.append("<name>").append(TextUtils.htmlEncode(name == null ? "" : name)).append("</name>");
		sb.append("<namespace>").append(TextUtils.htmlEncode(namespace == null ? "" : namespace)).append("</namespace>");
		sb.append("<versionCode>").append(versionCode).append("</versionCode>");
		sb.append("<versionName>").append(TextUtils.htmlEncode(versionName == null ? "" : versionName)).append("</versionName>");
		sb.append("</app>");
		return sb.toString();
	}
	
	@Override
	public JSONObject toJSON()
	{
		// Keys here must match those read in fromJSON, and the "model" entry is what lets
		// BaseModel.fromJSON route the object back to this class.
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
	
	public static PackageModel fromJSON(JSONObject obj)
	{
		PackageModel result = new PackageModel();
		try
		{
			// Absent keys give 0, false or an empty string instead of failing, so a sparse object
			// still yields a package.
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
			
			// Runs after the names are read: with the right-to-left flag on and persianName
			// non-empty, displayName is the reshaped Persian name; otherwise it copies name.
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
	
	public static List fromBaseArray(List lstBase)
	{
		List result = new ArrayList();
		if (lstBase != null)
		{
			// Models of other types are dropped, and a null input gives an empty list rather than
			// null.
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
