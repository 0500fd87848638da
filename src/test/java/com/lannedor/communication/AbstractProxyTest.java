/*
 * Starts its own stub server, points the app at it and makes two calls through one account proxy,
 * stopping the server even when an assertion fails.
 */
package com.lannedor.communication;

import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AbstractProxyTest {

	/** A refused call whose reply the proxy leaves unread does not block its next call. */
	@Test
	public void nextCallFollowsAnUnreadRefusal() throws Exception {
		MarketServer server = new MarketServer().start();
		try {
			Host.pointAppAt(server.host());
			AccountServiceProxy proxy = AccountServiceProxy.newInstance();
			// Friends of the unknown user 999 are refused and come back null, yet the next call on
			// the same proxy still gets user 501's line number.
			assertNull(proxy.getFriends("999"));
			assertEquals("09121110001", proxy.getLineNumber("501"));
		} finally {
			server.stop();
		}
	}
}
