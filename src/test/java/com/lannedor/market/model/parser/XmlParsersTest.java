/*
 * Checks the XML parsers on hand-written replies: full and short app info, lists mixing apps and
 * links, app lists with a category, dynamic lists, reviews with replies, wishes, credits and ganje
 * packs. Most cases reuse one app fixture, so the same fields are checked across parsers.
 */
package com.lannedor.market.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannedor.market.model.AppListsModel;
import com.lannedor.market.model.CreditModel;
import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.FilterItemsModel;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.ReviewModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {

	/**
	 * A complete app element reused by most tests. Its values are what the assertions expect, for
	 * example version code 12, average rate 4.5 and a 20 percent discount.
	 */
	static final String APP = "<app><id>7</id><name>Chess</name><persianName>شطرنج</persianName><price>1500</price>"
			+ "<versionCode>12</versionCode><versionName>1.2</versionName><namespace>org.chess</namespace>"
			+ "<rate-avg>4.5</rate-avg><publishDate>2013-05-02</publishDate><inApp>2</inApp>"
			+ "<publisher><account><id>3</id><username>pub</username></account><publisherName>Pub Co</publisherName></publisher>"
			+ "<category><id>11</id></category><currentDiscount><percent>20</percent></currentDiscount></app>";

	@Test
	public void appInfoWithRecommendations() {
		PackageModel app = PackageModelParser.parseFullSingle("<applicationInfoResponse>" + APP
				+ "<description>d</description><screenShots>5,6</screenShots><wished>true</wished><cver-size>300</cver-size>"
				+ "<recommendations><application><id>8</id><name>Go</name><namespace>org.go</namespace><versionCode>4</versionCode></application>"
				+ "</recommendations></applicationInfoResponse>");
		assertEquals(7, app.id);
		// The non-Latin name passes through unchanged.
		assertEquals("شطرنج", app.persianName);
		assertEquals(12, app.versionCode);
		assertEquals(4.5f, app.rateAverage, 0);
		assertEquals(2013, app.publishDate.get(Calendar.YEAR));
		// inApp 2 in the XML is read as true.
		assertTrue(app.inAppPurchase);
		assertEquals("Pub Co", app.publisherName);
		assertEquals(11, app.mainCategory);
		// The percent nested in currentDiscount becomes the discount percentage.
		assertEquals(20f, app.discountPercent, 0);
		// The comma-separated screenShots text becomes a list of longs, in order.
		assertEquals(Arrays.asList(5L, 6L), app.screenShotsNormal);
		assertTrue(app.wish);
		// cver-size maps to compatibleSize, and the recommendations become relatedApps.
		assertEquals(300, app.compatibleSize);
		PackageModel related = (PackageModel) app.relatedApps.get(0);
		assertEquals("org.go", related.namespace);
		// versionCode without versionName beside it
		assertEquals(4, related.versionCode);
	}

	/** An empty compatible size counts as 0, as the other numbers do, and the app still parses. */
	@Test
	public void appInfoWithAnEmptyCompatibleSize() {
		PackageModel app = PackageModelParser.parseFullSingle("<applicationInfoResponse>" + APP
				+ "<cver-size></cver-size></applicationInfoResponse>");
		assertEquals(7, app.id);
		// The empty element yields 0, and the other fields, such as id 7, still parse.
		assertEquals(0, app.compatibleSize);
	}

	/** A reply cut off after some of the app's fields gives no app, not one without its price. */
	@Test
	public void aCutOffAppGivesNoApp() {
		// A reply cut off after id and name makes parseSingle return null rather than a partial
		// model.
		assertNull(PackageModelParser.parseSingle("<app><id>7</id><name>Chess</name>"));
	}

	@Test
	public void listOfAppsAndLinks() {
		// parseList keeps document order and element type: the app comes first as a PackageModel,
		// the link second as a LinkModel.
		List list = PackageModelParser.parseList("<applications>" + APP
				+ "<link><href>CAT3</href><titleEn>Games</titleEn><image>9</image></link></applications>");
		assertEquals("org.chess", ((PackageModel) list.get(0)).namespace);
		assertEquals("CAT3", ((LinkModel) list.get(1)).href);
	}

	@Test
	public void appListsAndDynamicList() {
		AppListsModel lists = AppListsModelParser.parse("<applists><list><info><href>new</href><titleEn>New</titleEn></info>"
				+ "<items>" + APP + "</items></list><category><id>2</id><name>Games</name><selected>TRUE</selected></category></applists>");
		FilterItemsModel first = (FilterItemsModel) lists.lists.get(0);
		assertEquals("new", first.href);
		assertEquals(7, ((PackageModel) first.packages.get(0)).id);
		assertEquals(2, lists.category.id);
		// TRUE in upper case is still read as selected.
		assertTrue(lists.category.selected);

		DynamicListModel dynamic = DynamicListModelParser.parseDynamicList("<dynamicList><info><href>top</href></info>"
				+ "<items>" + APP + "</items><setting><showPrice>false</showPrice></setting></dynamicList>");
		assertEquals("top", dynamic.info.href);
		// The dynamic list holds the single fixture app, and its setting element turns showPrice
		// off.
		assertEquals(1, dynamic.packages.size());
		assertFalse(dynamic.showPrice);
	}

	@Test
	public void reviewsWithReplies() {
		List reviews = ReviewModelParser.parseList("<reviews><review><id>1</id><text>good</text><rate>4</rate>"
				+ "<sendDate>2013-01-02</sendDate><device><deviceName>phone</deviceName></device>"
				+ "<owner><nickname>ali</nickname><account><id>42</id></account></owner>"
				+ "<children><id>2</id><text>thanks</text></children></review></reviews>");
		ReviewModel review = (ReviewModel) reviews.get(0);
		assertEquals(4, review.rate);
		// sendDate is parsed into a Calendar. Calendar.JANUARY is month 0, so the 01 in the text
		// maps to it.
		assertEquals(Calendar.JANUARY, review.sendDate.get(Calendar.MONTH));
		assertEquals("phone", review.deviceName);
		// The owner's account id becomes the review user's id. The nested children element becomes
		// the child reply, which has no child of its own.
		assertEquals("42", review.user.id);
		assertEquals("thanks", review.child.text);
		assertNull(review.child.child);
	}

	@Test
	public void wishesCreditsAndGanje() {
		List wishes = WishModelParser.parseList("<wishList><wishes><wish><id>7</id></wish></wishes></wishList>");
		assertEquals(7, ((PackageModel) wishes.get(0)).id);

		CreditModel credit = (CreditModel) CreditModelParser.parseList(
				"<creditInfo><credits><code>C1</code><price>5000</price></credits></creditInfo>").get(0);
		assertEquals("C1", credit.code);
		// The price text 5000 becomes a number.
		assertEquals(5000, credit.price);

		List ganje = GanjeItemModelParser.parse("<dynamicListPack><children>"
				+ "<dynamicList><info><href>a</href><image>4</image></info></dynamicList>"
				+ "<dynamicList><info><href>b</href></info></dynamicList></children></dynamicListPack>");
		// Of the two dynamic lists, only the one with an image comes back, as a LinkModel with its
		// href.
		assertEquals(1, ganje.size());
		assertEquals("a", ((LinkModel) ganje.get(0)).href);
	}
}
