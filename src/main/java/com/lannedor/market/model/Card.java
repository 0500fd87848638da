/*
 * Holds one payment card's details and maps a card number to a bank name through its first six
 * digits. The lookup table is read from the banklist.xml asset into a static map that all
 * instances share, and getBankName loads it on demand before each lookup.
 */
package com.lannedor.market.model;

import android.text.TextUtils;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.model.parser.ModelParserUtil;
import com.lannedor.market.model.parser.XMLObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Card
{
	static HashMap	bankMap	= new HashMap();
	
	public int		id;
	public String	name;
	public String	email;
	public String	number;
	public String	expireYear;
	public String	expireMonth;
	public String	cvv2;
	
	/**
	 * Returns the digit-th group of four characters, shorter at the end. For number "1234567890",
	 * group 2 is "90"; group 3 starts past the end, so substring throws and the result is "".
	 */
	public String pan(int digit)
	{
		if (TextUtils.isEmpty(number) == false)
		{
			try
			{
				return number.substring(digit * 4, ((number.length() < digit * 4 + 4) ? number.length() : digit * 4 + 4));
			}
			catch (Exception e)
			{}
		}
		return "";
	}
	
	public static String getBankName(String cardNo)
	{
		initBankMap();
		try
		{
			// Separators are stripped first, so "1234-5678 9012" gives prefix 123456. Parsing as
			// int drops leading zeros, matching how codes in the table are parsed. A null number
			// fails here and ends as "".
			cardNo = cardNo.replace(" ", "").replace("-", "");
			if (cardNo.length() >= 6)
			{
				int code = Integer.parseInt(cardNo.substring(0, 6));
				if (bankMap.containsKey(code))
				{
					return (String) bankMap.get(code);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	static void initBankMap()
	{
		// Loads only while the map is empty, so a read that fails before adding any entry is
		// retried on the next lookup.
		if (bankMap.size() <= 0)
		{
			try
			{
				char[] buffer = new char[4096];
				InputStream is = CandoApplication.Instance.getAssets().open("banklist.xml");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				int len;
				while ((len = reader.read(buffer)) != -1)
				{
					sb.append(buffer, 0, len);
				}
				reader.close();
				String xml = sb.toString();
				XMLObject[] xmlObj = ModelParserUtil.parse(xml).getFirstXMLObject("banklist").getXMLObject("bank");
				for (XMLObject item : xmlObj)
				{
					Integer code = Integer.parseInt(item.getFirstString("code"));
					String bankName = item.getFirstString("name");
					bankMap.put(code, bankName);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
