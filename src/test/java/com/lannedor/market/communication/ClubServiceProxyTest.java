/*
 * Tests ClubServiceProxy against ServerTestBase's server: parsing reviews, posting a report, the
 * network-not-available call, logging in again after 401, answering from a cache once the server
 * is down, and reloading the configuration once after 403. The AccountService shadow lets the
 * account manager ask the app's Authenticator for a token it has not cached, which is how the
 * re-login reaches the login route. callsTo keeps only the calls to the paths under test, in
 * order, because other calls reach the server meanwhile.
 */
package com.lannedor.market.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;

import com.lannedor.account.auth.Authenticator;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.user.User;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.MarketServer.Reply;
import com.lannedor.stubs.ServerTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClubServiceProxyTest.AccountService.class)
public class ClubServiceProxyTest extends ServerTestBase {

	static final String REVIEWS = "<reviews><review><id>1</id><text>good</text><rate>4</rate></review></reviews>";

	/** The calls to these paths, in order (the app's start-up calls, such as its push client's, go on meanwhile). */
	List<String> callsTo(String... paths) {
		// The list's lock is held for the whole stream, so the filtering reads it in one pass.
		synchronized (server.calls) {
			// Matching " " + path at the end ties each path to the part after the method, so "GET
			// na.txt" matches "na.txt".
			return server.calls.stream().filter(call -> Arrays.stream(paths).anyMatch(path -> call.endsWith(" " + path))).collect(Collectors.toList());
		}
	}

	@Test
	public void getsReviewsAndPostsReport() {
		// A one-slot array lets the route lambda hand the request back to the test.
		final MarketServer.Request[] report = new MarketServer.Request[1];
		// Only item 7 has a review; any other id gets an empty list.
		server.route("CanDo/service/market/reviewsOf", r -> Reply.xml("7".equals(r.param("item-id")) ? REVIEWS : "<reviews/>"));
		server.route("CanDo/service/info/reviewFor", r -> {
			report[0] = r;
			return Reply.status(200);
		});
		ClubServiceProxy proxy = ClubServiceProxy.newInstance();
		List reviews = proxy.getReviews(7, 0, 10);
		assertEquals("good", ((ReviewModel) reviews.get(0)).text);

		assertTrue(proxy.setReport("org.chess", 7, "broken", 3));
		assertEquals("POST", report[0].method);
		assertEquals("true", report[0].param("report"));
		assertEquals("broken", report[0].param("comment"));

		proxy.reportNetworkNotAvailable(1001);
		assertEquals(Arrays.asList("GET na.txt"), callsTo("na.txt"));
	}

	@Test
	public void logsInAgainOnUnauthorizedAndRetries() {
		// The token is unique to this run, so only a real new login can produce it.
		final String fresh = "session-" + System.nanoTime();
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("ali@mail.example", "com.lannedor.account.authentication");
		accounts.addAccountExplicitly(account, "secret", null);
		// The reviews route refuses this stored token, which forces the re-login.
		accounts.setAuthToken(account, "ASR24", "expired");
		// Points account.auth.BaseProxy's calls at the stub server, where the login route answers.
		com.lannedor.account.auth.BaseProxy.URL_CONTEXT = "http://" + server.host() + "/CanDo/";
		server.route("CanDo/service/asr/login", r -> "ali@mail.example".equals(r.param("user")) && "secret".equals(r.param("password"))
				? Reply.xml("<account><code>0</code><token>" + fresh + "</token></account>") : Reply.status(401));
		server.route("CanDo/service/market/reviewsOf", r -> fresh.equals(r.session()) ? Reply.xml(REVIEWS) : Reply.status(401));

		List reviews = ClubServiceProxy.newInstance().getReviews(7, 0, 10);
		assertEquals(1, reviews.size());
		// The calls must be one refused reviews call, one login and one retried reviews call, in
		// that order.
		assertEquals(Arrays.asList("GET CanDo/service/market/reviewsOf", "POST CanDo/service/asr/login",
				"GET CanDo/service/market/reviewsOf"), callsTo("CanDo/service/market/reviewsOf", "CanDo/service/asr/login"));
		assertEquals(fresh, User.getAuthToken());
	}

	@Test
	public void answersFromTheCacheOnNetworkError() {
		server.route("CanDo/service/info/myReview", r -> Reply.xml("<review><id>5</id><text>mine</text><rate>3</rate></review>"));
		assertEquals("mine", ClubServiceProxy.newInstance().getMyReview("org.chess").text);
		// With the server stopped, the next call fails on the network. Its answer can then come
		// only from the cache filled by the first call, and it is flagged as rated.
		server.stop();

		ReviewModel cached = ClubServiceProxy.newInstance().getMyReview("org.chess");
		assertEquals("mine", cached.text);
		assertTrue(cached.FLAG_APP_RATED);
	}

	@Test(timeout = 20000)
	public void forbiddenReloadsTheConfigurationOnceAtTheSettingsHost() {
		final int[] count = new int[1];
		// The first reviews call gets 403. The config served then names this same server, and the
		// retried call gets the review.
		server.route("CanDo/service/market/reviewsOf", r -> count[0]++ == 0 ? Reply.status(403) : Reply.xml(REVIEWS));
		server.route("apps/cando-config.xml", r -> Reply.xml("<config><server-ip>" + server.host() + "</server-ip></config>"));
		assertEquals(1, ClubServiceProxy.newInstance().getReviews(7, 0, 10).size());

		server.calls.clear();
		server.route("CanDo/service/market/reviewsOf", r -> Reply.status(403));
		server.route("apps/cando-config.xml", r -> Reply.status(403));
		// With both reviews and config refused, the result is null after one reviews call and one
		// config read, with no further retry.
		assertNull(ClubServiceProxy.newInstance().getReviews(7, 0, 10));
		assertEquals(Arrays.asList("GET CanDo/service/market/reviewsOf", "GET apps/cando-config.xml"),
				callsTo("CanDo/service/market/reviewsOf", "apps/cando-config.xml"));
	}

	/** The system's account service: asks the app's authenticator for a token it has not cached. */
	@Implements(AccountManager.class)
	public static class AccountService extends ShadowAccountManager {
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, boolean notify,
				AccountManagerCallback<Bundle> callback, Handler handler) {
			// A token already cached is left alone. With none, the app's Authenticator is asked,
			// and its token, if any, is stored so that the lookup below returns it.
			if (peekAuthToken(account, type) == null) {
				Bundle answer = new Authenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, type, options);
				if (answer.containsKey(AccountManager.KEY_AUTHTOKEN))
					setAuthToken(account, type, answer.getString(AccountManager.KEY_AUTHTOKEN));
			}
			return super.getAuthToken(account, type, options, notify, callback, handler);
		}
	}
}
