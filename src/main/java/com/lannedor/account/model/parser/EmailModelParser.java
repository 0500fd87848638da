/*
 * Reads an XML email-verification reply into EmailModels. ModelParserUtil.parse builds an
 * XMLObject tree whose root key must be emailVerificationResponses. Each "responses" child under
 * it goes through parseEmail, which reads the email and status strings.
 */
package com.lannedor.account.model.parser;

import com.lannedor.account.model.EmailModel;

import java.util.ArrayList;
import java.util.List;

public class EmailModelParser {
	public static EmailModel parseEmail(XMLObject xObj){
		EmailModel model = new EmailModel();
		model.email = xObj.getFirstString("email");
		
		String tmp = xObj.getFirstString("status");
		// The status stays STATUS_NONE when the element is absent. parseStatus also returns it for
		// unknown words.
		model.status = EmailModel.STATUS_NONE;
		if(tmp != null)
			model.status = EmailModel.parseStatus(tmp);	
		
		
		return model;
	}
	
	public static List<EmailModel> parseEmailVerifications(String xmlStr){
		// Null input gives null. Unparseable XML or XML of the wrong shape gives an empty list.
		List<EmailModel> model = null;
		if(xmlStr == null)
			return model;
		
		model = new ArrayList<EmailModel>();
		
		XMLObject xObj = ModelParserUtil.parse(xmlStr);
		// parse returns null when nothing could be read
		if(xObj != null && xObj.containsKey("emailVerificationResponses")){
			xObj = xObj.getFirstXMLObject("emailVerificationResponses");
			
			XMLObject[] emailRespObjs = xObj != null ? xObj.getXMLObject("responses") : null;
			if(emailRespObjs != null && emailRespObjs.length > 0){
				for (XMLObject xObject : emailRespObjs) {
					model.add(parseEmail(xObject));
				}
			}
		}
		return model;
	}
}
