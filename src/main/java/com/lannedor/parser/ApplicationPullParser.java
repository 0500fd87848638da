/*
 * Turns the server's application-list XML into PackageModels by way of PackageModelParser; null
 * XML gives an empty list, and any parse failure becomes an IllegalArgumentException that keeps
 * the cause.
 */
package com.lannedor.parser;

import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.parser.PackageModelParser;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPullParser {

	/**
	 * Parses the applications of a list the server answers (<applications><app>...</app>*).
	 */
	@SuppressWarnings("unchecked")
	public static List<PackageModel> parse(String xml) {
		List<PackageModel> packages = new ArrayList<PackageModel>();
		if (xml == null)
			return packages;
		try {
			packages.addAll(PackageModel.fromBaseArray(PackageModelParser.parseList(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Malformed application list", e);
		}
		return packages;
	}
}
