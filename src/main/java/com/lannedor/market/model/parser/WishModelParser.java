/*
 * Builds a list of package models from a "wishList" root, where each "wishes" child wraps a "wish"
 * object that is parsed as a package.
 */
package com.lannedor.market.model.parser;

import java.util.ArrayList;
import java.util.List;

public class WishModelParser {
    public static List parseList(String rawData) {
        if (rawData == null)
            return null;

        List list = new ArrayList();
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("wishList")) {
            XMLObject root = xml.getFirstXMLObject("wishList");
            XMLObject[] apps = root.getXMLObject("wishes");
            if (apps != null) {
                // Only the first "wish" inside each "wishes" element is read.
                for (int i = 0; i < apps.length; i++)
                    list.add(PackageModelParser.parsePackage(apps[i].getFirstXMLObject("wish")));
            }
        }

        return list;
    }
}
