/*
 * Builds the store's HTTP requests and turns their replies into model objects. Most public methods
 * start from params(), append their own fields and go through get or post. Both end in send, which
 * returns the reply body for a status below 300 and null for a higher status or an exception.
 * Callers turn that null into their own failure value. Parsing is left to the model parsers,
 * except in homeItems, getPermissions and likeReview, which read the reply here.
 */
package com.lannedor.communication;

import android.os.Build;
import android.util.Log;

import com.lannedor.market.local.Device;
import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.HomeFeaturedItem;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PublisherModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.UserModel;
import com.lannedor.market.model.parser.DynamicListModelParser;
import com.lannedor.market.model.parser.ModelParserUtil;
import com.lannedor.market.model.parser.PackageModelParser;
import com.lannedor.market.model.parser.PublisherModelParser;
import com.lannedor.market.model.parser.ReviewModelParser;
import com.lannedor.market.model.parser.XMLObject;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.parser.UserPullParser;
import com.lannedor.util.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The store's catalogue, reviews and home items, on the market server's info and market services.
 * Every call sends uuid and user-id; a failed call answers null (false, or MIN_VALUE for
 * likeReview).
 */
public class InfoServiceProxy extends AbstractProxy {

	/**
	 * The endpoint name is appended directly to these base paths, so each must keep its trailing
	 * slash, as in URL_INFO + "myReview".
	 */
	public static final String URL_INFO = "http://api.example/CanDo/service/info/";
	public static final String URL_MARKET = "http://api.example/CanDo/service/market/";

	private static final String TAG = InfoServiceProxy.class.getSimpleName();

	/**
	 * Created lazily by instance() without locking. newInstance() bypasses it and hands out an
	 * unshared object.
	 */
	static InfoServiceProxy INSTANCE;

	public static InfoServiceProxy instance() {
		if (INSTANCE == null) {
			INSTANCE = new InfoServiceProxy();
		}
		return INSTANCE;
	}

	public static InfoServiceProxy newInstance() {
		return new InfoServiceProxy();
	}

	private InfoServiceProxy() {
	}

	/**
	 * The featured items of the home screen, in the order the server ranks them.
	 */
	public List<HomeFeaturedItem> homeItems() {
		String content = get(URL_MARKET + "home-items", params());
		// A failed request yields null, while a reply without a homeItems element yields an empty
		// list, so callers can tell the two apart.
		if (content == null)
			return null;
		List<HomeFeaturedItem> items = new ArrayList<HomeFeaturedItem>();
		XMLObject xml = ModelParserUtil.parse(content);
		if (xml != null && xml.containsKey("homeItems")) {
			XMLObject[] elements = xml.getFirstXMLObject("homeItems").getXMLObject("item");
			if (elements != null) {
				for (XMLObject element : elements) {
					HomeFeaturedItem item = new HomeFeaturedItem();
					item.name = element.getFirstString("name");
					// Every item element becomes one HomeFeaturedItem, kept in reply order.
					// Numeric texts pass through ConvertUtil with 0 as the second argument.
					item.rate = ConvertUtil.parseFloat(element.getFirstString("rate"), 0);
					item.type = ConvertUtil.parseInt(element.getFirstString("type"), 0);
					item.itemId = ConvertUtil.parseLong(element.getFirstString("itemId"), 0);
					item.image = ConvertUtil.parseLong(element.getFirstString("image"), 0);
					item.url = element.getFirstString("url");
					items.add(item);
				}
			}
		}
		return items;
	}

	public PackageModel infoOf(long itemId) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
		return infoOf(params);
	}

	public PackageModel infoOf(String namespace) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("package", namespace));
		return infoOf(params);
	}

	/**
	 * Both public overloads end here, so every package lookup also carries the device's SDK level.
	 */
	private PackageModel infoOf(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("sdk-ver", Integer.toString(Build.VERSION.SDK_INT)));
		return PackageModelParser.parseFullSingle(get(URL_MARKET + "infoOf", params));
	}

	public PublisherModel infoOfPublisher(String publisherId, boolean full) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("publisher", publisherId));
		params.add(new BasicNameValuePair("full", Boolean.toString(full)));
		String content = get(URL_MARKET + "publisherById", params);
		return content == null ? null : PublisherModelParser.parse(content);
	}

	public List<PackageModel> productOf(String publisherId) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("publisher-id", publisherId));
		return packages(get(URL_INFO + "productOf", params));
	}

	/**
	 * The ids of the item's screenshots, from its info.
	 */
	public List<Long> getScreenShotsId(long itemId) {
		// This runs a full infoOf request just for the screenshot list. Null means the lookup
		// failed.
		PackageModel info = infoOf(itemId);
		return info == null ? null : info.getScreenShots();
	}

	/**
	 * The item's permissions as indexes into R.array.permissions, from its info.
	 */
	public List<Integer> getPermissions(long itemId) {
		PackageModel info = infoOf(itemId);
		if (info == null)
			return null;
		List<Integer> permissions = new ArrayList<Integer>();
		if (info.permissions != null) {
			// The permissions field is a comma-separated list. Blank entries are skipped and the
			// rest are trimmed before parsing, so "3, 7,," gives 3 and 7.
			for (String permission : info.permissions.split(",")) {
				if (permission.trim().length() > 0)
					permissions.add(ConvertUtil.parseInt(permission.trim(), 0));
			}
		}
		return permissions;
	}

	@SuppressWarnings("unchecked")
	public List<ReviewModel> reviewsOf(long itemId, int from, int count) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		params.add(new BasicNameValuePair("order-by", "date"));
		String content = get(URL_MARKET + "reviewsOf", params);
		return content == null ? null : ReviewModelParser.parseList(content);
	}

	public ReviewModel getMyReview(long itemId, String userId) {
		// Unlike params(), the user id here comes from the argument rather than from the logged-in
		// user.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
		params.add(new BasicNameValuePair("user-id", userId));
		params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
		String content = get(URL_INFO + "myReview", params);
		return content == null ? null : ReviewModelParser.parseSingle(content);
	}

	public boolean reviewFor(long itemId, String comment, float rate) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
		params.add(new BasicNameValuePair("comment", comment));
		// The rate is truncated to an int before sending, so 4.7 is sent as "4".
		params.add(new BasicNameValuePair("rate", Integer.toString((int) rate)));
		return post(URL_INFO + "reviewFor", params) != null;
	}

	/**
	 * @return the review's usefulness score after the vote, or Integer.MIN_VALUE on failure.
	 */
	public int likeReview(long reviewId, boolean like, boolean add) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("review-id", Long.toString(reviewId)));
		params.add(new BasicNameValuePair("like", Boolean.toString(like)));
		params.add(new BasicNameValuePair("add", Boolean.toString(add)));
		String content = get(URL_INFO + "like-review", params);
		// The body is trimmed first, so a reply of "12\n" reads as 12. MIN_VALUE marks a failed
		// request and is also passed to ConvertUtil as its second argument, which keeps 0 and
		// negative scores distinct from failure.
		return content == null ? Integer.MIN_VALUE : ConvertUtil.parseInt(content.trim(), Integer.MIN_VALUE);
	}

	/**
	 * Recommends the application to the user's friends, or takes the recommendation back.
	 */
	public boolean likeApplication(String namespace, boolean like) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("namespace", namespace));
		params.add(new BasicNameValuePair("like", Boolean.toString(like)));
		return post(URL_INFO + "like-application", params) != null;
	}

	/**
	 * The users who recommend the item.
	 */
	public List<UserModel> loadPresenters(long itemId) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("item-id", Long.toString(itemId)));
		String content = get(URL_INFO + "presenters", params);
		return content == null ? null : UserPullParser.parse(content);
	}

	/**
	 * The reply and any failure are dropped, so the caller cannot tell whether the request
	 * succeeded.
	 */
	public void requestItem(String item) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("item", item));
		get(URL_INFO + "request-item", params);
	}

	/**
	 * @return the packages that have a newer version than the given ones.
	 */
	public List<PackageModel> findUpdates(List<PackageModel> packages) {
		List<NameValuePair> params = params();
		// save=false is always sent. Each package then adds a namespace pair and a version pair in
		// list order, so [a v3, b v7] sends namespace=a, version=3, namespace=b, version=7.
		params.add(new BasicNameValuePair("save", "false"));
		for (PackageModel packageModel : packages) {
			params.add(new BasicNameValuePair("namespace", packageModel.getNamespace()));
			params.add(new BasicNameValuePair("version", Integer.toString(packageModel.getVersionCode())));
		}
		// The parameters are sent as a POST form body, so a long package list does not go into the
		// URL.
		String content = post(URL_MARKET + "find-updates", params);
		return content == null ? null : PackageModel.fromBaseArray(PackageModelParser.parseFullList(content));
	}

	/**
	 * A page of the list named title (NEW, TOPS, ...) of the category; from is 1-based.
	 */
	public List<PackageModel> loadByTitle(String title, int category, int from, int count) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("category", Integer.toString(category)));
		params.add(new BasicNameValuePair("type", title));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		String content = get(URL_MARKET + "dynamic-list", params);
		if (content == null)
			return null;
		DynamicListModel list = DynamicListModelParser.parseDynamicList(content);
		// A null DynamicListModel from the parser is reported as null, the same as a failed
		// request.
		return list == null ? null : PackageModel.fromBaseArray(list.packages);
	}

	public List<PackageModel> loadRecommendation(String title, int category, int from, int count) {
		List<NameValuePair> params = params();
		params.add(new BasicNameValuePair("category", Integer.toString(category)));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("from", Integer.toString(from)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		// This uses the same paging fields as loadByTitle, but the list name goes as title, and
		// the request uses the info service and the plain package-list parser.
		return packages(get(URL_INFO + "recommendation", params));
	}

	@SuppressWarnings("unchecked")
	private static List<PackageModel> packages(String content) {
		return content == null ? null : PackageModel.fromBaseArray(PackageModelParser.parseList(content));
	}

	/**
	 * A new LinkedList is returned on each call, so every request can append its own fields
	 * without touching another's.
	 */
	private static List<NameValuePair> params() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
		params.add(new BasicNameValuePair("user-id", User.getUserId()));
		return params;
	}

	private String get(String url, List<NameValuePair> params) {
		// The parameters are form-encoded into the query string as UTF-8. URLEncodedUtils joins
		// pairs with & and writes a space as +, so a comment "a b" becomes comment=a+b.
		return send(new HttpGet(url + "?" + URLEncodedUtils.format(params, "utf-8")));
	}

	private String post(String url, List<NameValuePair> params) {
		HttpPost post = new HttpPost(url);
		try {
			// UrlEncodedFormEntity declares UnsupportedEncodingException, which is an IOException.
			// It is caught here so post also returns null instead of throwing.
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return send(post);
	}

	/**
	 * @return the body of a reply below 300, or null.
	 */
	private String send(HttpUriRequest request) {
		try {
			// Only the path is logged, so the query string with uuid and user id never reaches the
			// log.
			Log.d(TAG, request.getURI().getPath());
			HttpResponse response = execute(request);
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked. An absent entity becomes an empty
			// string, so a 2xx reply with no body still counts as success for reviewFor and the
			// other boolean calls.
			String content = entity == null ? "" : EntityUtils.toString(entity, HTTP.UTF_8);
			if (response.getStatusLine().getStatusCode() < 300) {
				return content;
			}
		} catch (IOException e) {
			// Network failures are reported through notifyError, and any other exception is only
			// printed. Both fall through to null.
			notifyError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
