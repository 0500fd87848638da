/*
 * Parses credit offers from XML: each credits element inside creditInfo becomes a CreditModel with
 * a code, names, a price and a display name.
 */
package com.lannedor.market.model.parser;

import android.text.TextUtils;

import com.lannedor.market.model.CreditModel;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CreditModelParser {

	/**
	 * Null text gives null. Otherwise the list may be empty, which happens when the document does
	 * not parse or has no creditInfo.
	 */
	public static List parseList(String xmlContnet) {
		List result = null;
		if (xmlContnet != null) {
			result = new ArrayList();
			XMLObject xmlObj = ModelParserUtil.parse(xmlContnet);
			if (xmlObj != null && xmlObj.containsKey("creditInfo")) {
				XMLObject tmpObj = null;
				tmpObj = xmlObj.getFirstXMLObject("creditInfo");
				XMLObject[] itmes = null;
				itmes = tmpObj.getXMLObject("credits");

				if (itmes != null) {
					for (XMLObject item : itmes) {
						CreditModel tmpItm = parseSingle(item);
						result.add(tmpItm);
					}
				}
			}

		}
		return result;
	}

	public static CreditModel parseSingle(XMLObject input) {
		CreditModel result = null;
		if (input != null) {
			result = new CreditModel();
			result.code = input.getFirstString("code");
			result.name = input.getFirstString("name");
			result.persianName = input.getFirstString("persianName");

			// The price comes through ConvertUtil, with 0 passed as the fallback.
			result.price = ConvertUtil.parseInt(input.getFirstString("price"), 0);

			// The display name is the reshaped persianName on right-to-left locales when it is
			// non-empty; otherwise it is name.
			if (LocaleUtil.RightToLeft && !TextUtils.isEmpty(result.persianName)) {
				result.displayName = StringUtil.reshape(result.persianName);
			} else {
				result.displayName = result.name;
			}
		}

		return result;
	}
}
