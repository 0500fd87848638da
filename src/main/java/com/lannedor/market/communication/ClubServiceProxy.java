/*
 * Client for the review service: reads the user's own review, lists an item's reviews, posts
 * reviews and reports, and likes reviews. Every call sends the device uuid and the user id. It
 * runs through the protected, cache, header and filter layers, so it carries the session token and
 * is retried after a 401 or 403. Any status below 300, including a cached copy's 0, counts as
 * success.
 */
package com.lannedor.market.communication;

import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.parser.ReviewModelParser;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;

import java.util.List;

import org.apache.http.HttpStatus;

public class ClubServiceProxy extends BaseProtectedProxy {

	public static final String URL_SERVICE_CLUB = "%URL_CONTEXT%service/info/";
	public static final String URL_SERVICE_CLUB_MARKET = "%URL_CONTEXT%service/market/";
	
	/**
	 * Each call returns a separate proxy with its own HttpClient.
	 */
	public static ClubServiceProxy newInstance() {
		return new ClubServiceProxy();
	}
	
	public ReviewModel getMyReview(long itemId) {
		BasicResponse response = doGet(URL_SERVICE_CLUB + "myReview", new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("item-id", "" + itemId)
		});
		
		// Returns null for any status of 300 or more, and for network errors when no fresh cached
		// copy exists.
		return (response.statusCode < 300) ? ReviewModelParser.parseSingle(response.result) : null;
	}
	
	public ReviewModel getMyReview(String packageName) {
		BasicResponse response = doGet(URL_SERVICE_CLUB + "myReview", new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("namespace", packageName)
		});
		// Ends in one of four states: a parsed review flagged as rated, an empty review flagged as
		// not rated, an empty review flagged as not found, or null for other failures.
		ReviewModel model;
		
		if (response.statusCode < 300) {
			// A successful response may still fail to parse
			if (ReviewModelParser.parseSingle(response.result)!=null)
			{
				model =  ReviewModelParser.parseSingle(response.result);
				model.FLAG_APP_RATED = true;
			}
			else 
			{
				model = new ReviewModel();
				model.FLAG_APP_RATED = false;
			}
		}
		else if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
			// A 404 gives a model flagged FLAG_APP_NOT_FOUND instead of null, so callers can tell
			// it apart from other failures.
			model = new ReviewModel();
			model.FLAG_APP_NOT_FOUND = true;
		}
		else
			model = null;
		
		return model;
	}

	/**
	 * Sorts by "date" by default.
	 */
	public List getReviews(long itemId, int from, int count) {
		return getReviews(itemId, from, count, "date");
	}
		
	public List getReviews(long itemId, int from, int count, String orderBy) {
		BasicResponse response = doGet(URL_SERVICE_CLUB_MARKET + "reviewsOf", new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("item-id", "" + itemId),
				new BasicRequestParam("from", "" + from),
				new BasicRequestParam("count", "" + count),
				new BasicRequestParam("order-by", orderBy)
		});
		
		return (response.statusCode < 300) ? ReviewModelParser.parseList(response.result) : null;
	}
	
	/**
	 * POSTs are not cached, so a network error always returns false.
	 */
	public boolean setReview(long itemId, String comment, int rate, int versionCode) {
		BasicResponse response = doPost(URL_SERVICE_CLUB + "reviewFor", new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("item-id", "" + itemId),
				new BasicRequestParam("comment", comment),
				new BasicRequestParam("rate", "" + rate),
				new BasicRequestParam("app-version-code", versionCode)
		});
		
		return response.statusCode < 300;
	}
	
	/**
	 * Sent as GET, so a success is written to the cache and a network error can return a cached
	 * count that has not expired. A body of "12" gives 12, and a body that is not a decimal
	 * integer makes parseInt throw NumberFormatException.
	 */
	public int likeReview(long reviewId, boolean like, boolean add) {
		BasicResponse response = doGet(URL_SERVICE_CLUB + "like-review", new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("review-id", "" + reviewId),
				new BasicRequestParam("like", Boolean.toString(like)),
				new BasicRequestParam("add", Boolean.toString(add)),
		});
		
		return (response.statusCode < 300) ? Integer.parseInt(response.result) : Integer.MIN_VALUE;
	}

	/**
	 * Posts to the same reviewFor endpoint as setReview, marking the entry with rate "-1" and
	 * report "true".
	 */
	public boolean setReport(String packageName, long itemId, String comment, int versionCode) {
		BasicRequestParam[] extra = new BasicRequestParam[] {
				new BasicRequestParam("uuid", Device.DEVICE_ID),
				new BasicRequestParam("user-id", User.getUserId()),
				new BasicRequestParam("item-id", "" + itemId),
				new BasicRequestParam("comment", comment),
				new BasicRequestParam("app-version-code", versionCode),
				new BasicRequestParam("rate", "-1"),
				new BasicRequestParam("report", "true"),
		};
		BasicResponse response = doPost(URL_SERVICE_CLUB + "reviewFor", extra);
		
		return response.statusCode < 300;
	}
}
