/*
 * Builds ReviewModel objects from review XML, either a "reviews" list or a single "review" root.
 * parseReview reads the flat fields, the optional device and owner blocks, and one nested reply,
 * which it parses recursively with the same method.
 */
package com.lannedor.market.model.parser;

import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.UserModel;
import com.lannedor.market.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class ReviewModelParser {
    public static List parseList(String rawData) {
        if (rawData == null)
            return null;

        List allElements = new ArrayList();
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("reviews")) {
            XMLObject root = xml.getFirstXMLObject("reviews");
            // Each "review" child becomes one model in document order. A missing root key or
            // failed parse gives an empty list; only null input gives null.
            XMLObject[] reviews = root.getXMLObject("review");
            if (reviews != null) {
                for (XMLObject xo : reviews)
                    allElements.add(parseReview(xo));
            }
        }

        return allElements;
    }

    public static ReviewModel parseSingle(String rawData) {
        if (rawData == null)
            return null;

        ReviewModel ret = null;
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("review"))
            ret = parseReview(xml.getFirstXMLObject("review"));

        return ret;
    }

    /**
     * Missing numbers fall back to 0, except appVersionCode, which falls back to -1. A missing or
     * unreadable sendDate leaves null.
     */
    static ReviewModel parseReview(XMLObject xml) {
        ReviewModel ret = new ReviewModel();
        ret.id = ConvertUtil.parseLong(xml.getFirstString("id"), 0L);
        ret.targetItem = ConvertUtil.parseLong(xml.getFirstString("target-item"), 0L);
        ret.text = xml.getFirstString("text");
        ret.rate = ConvertUtil.parseInt(xml.getFirstString("rate"), 0);
        ret.sendDate = ConvertUtil.parseCalendar(xml.getFirstString("sendDate"), "yyyy-MM-dd", null);
        ret.useful = ConvertUtil.parseInt(xml.getFirstString("useful"), 0);
        ret.like = ConvertUtil.parseInt(xml.getFirstString("like"), 0);
        ret.dislike = ConvertUtil.parseInt(xml.getFirstString("dislike"), 0);
        ret.appVersionCode = ConvertUtil.parseInt(xml.getFirstString("appVersionCode"), -1);
        // device and owner are optional; when absent, the matching fields stay as a new
        // ReviewModel has them.
        XMLObject deviceElement = xml.getFirstXMLObject("device");
        if (deviceElement != null) {
            ret.deviceId = deviceElement.getFirstString("uuid");
            ret.deviceName = deviceElement.getFirstString("deviceName");
            ret.deviceOS = deviceElement.getFirstString("osVersion");
        }
        XMLObject userElement = xml.getFirstXMLObject("owner");
        if (userElement != null) {
            UserModel user = new UserModel();
            user.nickname = userElement.getFirstString("nickname");
            XMLObject accountElement = userElement.getFirstXMLObject("account");
            if (accountElement != null)
                user.id = accountElement.getFirstString("id");
            ret.user = user;
        }
        // Only the first "children" object is read, and it is treated as a review itself, so a
        // reply chain nests one level per child. Recursion ends at the first review without one.
        XMLObject replyElement = xml.getFirstXMLObject("children");
        if (replyElement != null) {
            ret.child = parseReview(replyElement);
        }
        return ret;
    }
}
