/*
 * Builds PackageModel objects from XML responses: app lists, full detail responses, single apps
 * and recommendation entries. Each string entry point parses through ModelParserUtil, checks the
 * expected root key, then hands child objects to parsePackage, which fills the basic fields.
 * parseFullSingle adds detail fields on top of that same object. Links in lists go to
 * LinkModelParser and publishers to PublisherModelParser. Only null input yields null from the
 * list methods; a missing root key or failed parse gives an empty list, or null from the
 * single-item methods.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PackageModelParser {
    /**
     * Keeps document order and mixes link and package results in one list. Keys are matched
     * ignoring case here, while containsKey checks are exact, and other children are skipped.
     */
    public static List parseList(String rawData) {
        if (rawData == null)
            return null;

        List list = new ArrayList();
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("applications")) {
            XMLObject root = xml.getFirstXMLObject("applications");
            String[] rootKeys = root.getKeys();
            for (int i = 0; i < rootKeys.length; i++) {
                if (rootKeys[i].equalsIgnoreCase("link"))
                    list.add(LinkModelParser.parseLink(root.getXMLObject(i)));
                else if (rootKeys[i].equalsIgnoreCase("app"))
                    list.add(parsePackage(root.getXMLObject(i)));
            }
        }

        return list;
    }

    public static List parseFullList(String rawData) {
        if (rawData == null)
            return null;

        List list = new ArrayList();
        XMLObject xml = ModelParserUtil.parse(rawData);
        // Each "applicationInfoResponse" child becomes one detailed model; getXMLObject returns an
        // empty array, not null, when there are none.
        if (xml != null && xml.containsKey("applicationInfoResponses")) {
            XMLObject root = xml.getFirstXMLObject("applicationInfoResponses");
            XMLObject[] appInfos = root.getXMLObject("applicationInfoResponse");
            if (appInfos != null) {
                for (XMLObject xo : appInfos)
                    list.add(parseFullSingle(xo));
            }
        }

        return list;
    }

    public static PackageModel parseSingle(String rawData) {
        if (rawData == null)
            return null;

        PackageModel ret = null;
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("app"))
            ret = parsePackage(xml.getFirstXMLObject("app"));

        return ret;
    }

    public static PackageModel parseFullSingle(String rawData) {
        if (rawData == null)
            return null;

        PackageModel ret = null;
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("applicationInfoResponse"))
            ret = parseFullSingle(xml.getFirstXMLObject("applicationInfoResponse"));

        return ret;
    }

    /**
     * Returns null for a null or empty object. The basic fields come from the "app" child through
     * parsePackage into the same model; without that child they keep the values a new PackageModel
     * starts with. Each detail field below is set only when its key is present.
     */
    public static PackageModel parseFullSingle(XMLObject xml) {
        PackageModel ret = null;
        if (xml == null || xml.size() <= 0)
            return ret;

        ret = new PackageModel();
        if (xml.containsKey("app"))
            parsePackage(xml.getFirstXMLObject("app"), ret);

        if (xml.containsKey("description"))
            ret.description = xml.getFirstString("description");
        if (xml.containsKey("whatsNew"))
            ret.whatsnew = xml.getFirstString("whatsNew");
        if (xml.containsKey("permissions"))
            ret.permissions = xml.getFirstString("permissions");
        // Screenshot ids arrive as one comma-separated string per kind.
        if (xml.containsKey("thumbnailScreenShots"))
            ret.screenShotsThumbnail = ConvertUtil.parseLongArray(xml.getFirstString("thumbnailScreenShots"), ",");
        if (xml.containsKey("screenShots"))
            ret.screenShotsNormal = ConvertUtil.parseLongArray(xml.getFirstString("screenShots"), ",");
        // The second argument of each ConvertUtil call is the value used when the text can't be
        // read, so an unreadable "wished" gives false and "cver" gives 0.
        if (xml.containsKey("wished"))
            ret.wish = ConvertUtil.parseBoolean(xml.getFirstString("wished"), false);
        if (xml.containsKey("cver"))
            ret.compatibleVersionCode = ConvertUtil.parseInt(xml.getFirstString("cver"), 0);
        if (xml.containsKey("cver-name"))
            ret.compatibleVersionName = xml.getFirstString("cver-name");
        // Like the other numbers, an empty or non-numeric cver-size falls back to 0.
        if (xml.containsKey("cver-size"))
            ret.compatibleSize = ConvertUtil.parseInt(xml.getFirstString("cver-size"), 0);
        // relatedApps is replaced by a new list only when the recommendations object has an
        // "application" key. Each nested entry goes through the reduced recommendation parser.
        if (xml.containsKey("recommendations")) {
            XMLObject xmlRec = xml.getFirstXMLObject("recommendations");
            if (xmlRec != null) {
                if (xmlRec.containsKey("application")) {
                    XMLObject[] relatedApps = xmlRec.getXMLObject("application");
                    if (relatedApps != null) {
                        ret.relatedApps = new ArrayList<>();
                        for (XMLObject relApp : relatedApps) {
                            ret.relatedApps.add(parseRecommendationsAppPackage(relApp));
                        }
                    }
                }
            }
        }

        if (xml.containsKey("lazyLoaded"))
            ret.packageLazyLoaded = ConvertUtil.parseBoolean(xml.getFirstString("lazyLoaded"), false);

        return ret;
    }

    /**
     * Same key loop as parseList, for callers that already hold a parsed object; a null object
     * gives null.
     */
    public static List parseItems(XMLObject xml) {
        if (xml == null)
            return null;

        List list = new ArrayList();

        String[] rootKeys = xml.getKeys();
        if (rootKeys != null) {
            for (int i = 0; i < rootKeys.length; i++) {
                if (rootKeys[i].equalsIgnoreCase("link"))
                    list.add(LinkModelParser.parseLink(xml.getXMLObject(i)));
                else if (rootKeys[i].equalsIgnoreCase("app"))
                    list.add(parsePackage(xml.getXMLObject(i)));
            }
        }

        return list;
    }

    /**
     * Parses single PackageModel
     *
     * @param appElement Application item
     * @return Created PackageModel
     */
    public static PackageModel parsePackage(XMLObject appElement) {
        return parsePackage(appElement, null);
    }

    /**
     * Parses single PackageModel and attaches to optional ret variable
     *
     * @param appElement Application item
     * @param ret        PackageModel to attach to
     * @return Created PackageModel
     */
    public static PackageModel parsePackage(XMLObject appElement, PackageModel ret) {
        // Reusing a given model lets parseFullSingle layer detail fields onto the same object.
        // Each string field here is overwritten, becoming null when its key is missing, since
        // getFirstString returns null then.
        if (ret == null)
            ret = new PackageModel();
        ret.id = ConvertUtil.parseLong(appElement.getFirstString("id"), 0L);
        ret.code = appElement.getFirstString("code");
        ret.name = appElement.getFirstString("name");
        ret.persianName = appElement.getFirstString("persianName");

        // Set name that will be used to visualize in UI
        if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(ret.persianName))
            ret.displayName = StringUtil.reshape(ret.persianName);
        else
            ret.displayName = ret.name;

        // Numeric fallbacks differ: minSdk falls back to 7 and versionCode to 1, the other numbers
        // to 0.
        ret.price = ConvertUtil.parseInt(appElement.getFirstString("price"), 0);
        ret.size = ConvertUtil.parseInt(appElement.getFirstString("size"), 0);
        ret.minSdk = ConvertUtil.parseInt(appElement.getFirstString("minSdk"), 7);
        ret.versionCode = ConvertUtil.parseInt(appElement.getFirstString("versionCode"), 1);
        ret.versionName = appElement.getFirstString("versionName");
        ret.support = appElement.getFirstString("support");
        ret.website = appElement.getFirstString("website");
        ret.phone = appElement.getFirstString("phone");
        ret.recommendation = ConvertUtil.parseInt(appElement.getFirstString("recommendation"), 0);
        ret.namespace = appElement.getFirstString("namespace");

        ret.rateAverage = ConvertUtil.parseFloat(appElement.getFirstString("rate-avg"), 0);
        ret.rateCount = ConvertUtil.parseInt(appElement.getFirstString("rateCount"), 0);
        ret.downloadCount = ConvertUtil.parseInt(appElement.getFirstString("downloadCount"), 0);
        // installCount is kept as the raw string, unlike the other counts.
        ret.installCount = appElement.getFirstString("installCount");

        // The yyyy-MM-dd text is read as midnight in the default time zone. A non-text or
        // malformed value throws inside the try, is printed, and leaves publishDate unchanged.
        if (appElement.containsKey("publishDate")) {
            try {
                Date dt = (new SimpleDateFormat("yyyy-MM-dd")).parse(appElement.getFirstString("publishDate"));
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dt.getTime());
                ret.publishDate = c;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // parsePublisher returns null on any failure, and publisherName then becomes "" rather
        // than null.
        if (appElement.containsKey("publisher")) {
            ret.publisher = PublisherModelParser.parsePublisher(appElement.getFirstXMLObject("publisher"));
            ret.publisherName = ret.publisher == null ? "" : ret.publisher.publisherName;
        }

        // Only the nested category id is kept, e.g. <category><id>12</id></category> gives
        // mainCategory 12.
        if (appElement.containsKey("category"))
            ret.mainCategory = ConvertUtil.parseInt(appElement.getFirstXMLObject("category").getFirstString("id"), 0);

        if (appElement.containsKey("currentDiscount"))
            ret.discountPercent = ConvertUtil.parseFloat(appElement.getFirstXMLObject("currentDiscount").getFirstString("percent"), 0);

        // Only a number above 0 counts as in-app purchase: "0" gives false, and unreadable text
        // falls back to -1 and gives false. Without the key, inAppPurchase keeps its prior value.
        if (appElement.containsKey("inApp")) {
            int tIA = ConvertUtil.parseInt(appElement.getFirstString("inApp"), -1);
            ret.inAppPurchase = tIA > 0;
        }

        ret.downloadURL = appElement.getFirstString("downloadURL");
        return ret;
    }


    /**
     * Reads only id, name, persianName, namespace and versionCode, each only when present.
     * displayName also uses the reshaped persianName when name is empty, so an entry with only
     * persianName still gets a display name.
     */
    public static PackageModel parseRecommendationsAppPackage(XMLObject appElement) {
        PackageModel ret = new PackageModel();
        if (appElement.containsKey("id"))
            ret.id = ConvertUtil.parseLong(appElement.getFirstString("id"), 0L);
        if (appElement.containsKey("name"))
            ret.name = appElement.getFirstString("name");
        if (appElement.containsKey("persianName"))
            ret.persianName = appElement.getFirstString("persianName");

        // Set name that will be used to visualize in UI
        if ((LocaleUtil.RightToLeft && !TextUtils.isEmpty(ret.persianName)) || TextUtils.isEmpty(ret.name))
            ret.displayName = StringUtil.reshape(ret.persianName);
        else
            ret.displayName = ret.name;

        if (appElement.containsKey("namespace"))
            ret.namespace = appElement.getFirstString("namespace");
        if (appElement.containsKey("versionCode"))
            ret.versionCode = ConvertUtil.parseInt(appElement.getFirstString("versionCode"), 1);

        return ret;
    }
}
