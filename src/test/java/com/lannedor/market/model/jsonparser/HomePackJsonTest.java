/*
 * Parses one home-pack JSON string and checks that banners, tiles and a nested list pack map onto
 * their model types, including the fields of an application item.
 */
package com.lannedor.market.model.jsonparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.DynamicListPackModel;
import com.lannedor.market.model.HomePackModel;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.model.PackageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePackJsonTest {

	@Test
	public void homePack() throws Exception {
		// The JSON uses unquoted keys and single quotes; 'rate-avg' is quoted because of its
		// hyphen. Of the three items, the one with tn 'unknown' is dropped, leaving the
		// application and the link.
		HomePackModel home = HomePackModelParser.parse("{banners:[{href:'cando://details?id=7',titleEn:'Chess',image:'12'}],"
				+ "tiles:[{href:'CAT3',titleEn:'Games'}],listPacks:[{info:{href:'top',titleEn:'Top'},custom:true,children:[{"
				+ "info:{href:'new',titleEn:'New'},setting:{showPrice:false},items:["
				+ "{tn:'application',id:7,name:'Chess',namespace:'org.chess',versionCode:12,'rate-avg':4.5,price:1500,"
				+ "publishDate:'2013-05-02',publisher:{account:{id:'3'},publisherName:'Pub Co'},category:{id:11},inAppPurchase:'true'},"
				+ "{tn:'link',href:'CAT5',titleEn:'Tools'},{tn:'unknown'}]}]}]}");
		assertEquals("12", ((LinkModel) home.banners.get(0)).image);
		assertEquals("CAT3", ((LinkModel) home.tiles.get(0)).href);
		DynamicListPackModel pack = (DynamicListPackModel) home.lists.get(0);
		assertEquals("top", pack.info.href);
		// custom:true becomes isUserList.
		assertTrue(pack.isUserList);
		DynamicListModel list = (DynamicListModel) pack.packLists.get(0);
		assertFalse(list.showPrice);
		assertEquals(2, list.packages.size());
		PackageModel app = (PackageModel) list.packages.get(0);
		assertEquals("org.chess", app.namespace);
		assertEquals(4.5f, app.rateAverage, 0);
		assertEquals("Pub Co", app.publisherName);
		assertEquals(11, app.mainCategory);
		// The string 'true' is read as the boolean.
		assertTrue(app.inAppPurchase);
		assertEquals("CAT5", ((LinkModel) list.packages.get(1)).href);
	}
}
