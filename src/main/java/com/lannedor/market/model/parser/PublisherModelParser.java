/*
 * Reads a publisher from XML, either a raw string whose root is "publisher" or an already parsed
 * object.
 */
package com.lannedor.market.model.parser;

import com.lannedor.market.model.PublisherModel;

public class PublisherModelParser {
    public static PublisherModel parse(String rawData) {
        if (rawData == null)
            return null;

        PublisherModel ret = null;
        XMLObject xml = ModelParserUtil.parse(rawData);
        if (xml != null && xml.containsKey("publisher"))
            ret = parsePublisher(xml.getFirstXMLObject("publisher"));

        return ret;
    }

    public static PublisherModel parsePublisher(XMLObject xml) {
        PublisherModel ret = null;
        // Any exception, such as a missing "account" child making acc null or a null xml, turns
        // the whole result into null instead of a partly filled model. The email field is taken
        // from the "support" key.
        try {
            ret = new PublisherModel();
            XMLObject acc = xml.getFirstXMLObject("account");

            ret.id = acc.getFirstString("id");
            ret.username = acc.getFirstString("username");
            ret.publisherName = xml.getFirstString("publisherName");
            ret.nickname = xml.getFirstString("nickname");
            ret.email = xml.getFirstString("support");
            ret.website = xml.getFirstString("website");
            ret.about = xml.getFirstString("about");
            ret.phone = xml.getFirstString("phone");
        }
        catch (Exception e) {
            ret = null;
        }
        return ret;
    }
}
