/*
 * A home-pack call refused once with 403 must make the proxy read cando-config.xml from the host
 * the app points at. The proxy must store that host as the server IP and the home cache time from
 * the config, then retry and get the empty JSON answer with ResultCode 0.
 */
package com.lannedor.market.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;
import com.lannedor.stubs.MarketServer.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseFilterProxyTest {

	@Test
	public void aRefusedCallReadsTheConfigurationOfTheSetHostAndIsRetried() throws Exception {
		MarketServer server = new MarketServer().start();
		try {
			Host.pointAppAt(server.host());
			AtomicInteger calls = new AtomicInteger();
			// Only the first call, counted from zero, is refused.
			server.route("CanDo/service/market/home-pack", request -> calls.getAndIncrement() == 0 ? Reply.status(403) : Reply.json("{}"));

			assertEquals(0, AppServiceProxy.newInstance().getHomePack(false).getInt("ResultCode"));
			assertTrue(server.calls.contains("GET apps/cando-config.xml"));
			assertEquals(server.host(), ServerPrefs.getInstance().getString(ServerPrefs.PREF_SERVER_IP, ""));
			assertEquals(1, ServerPrefs.getInstance().getInteger(ServerPrefs.PREF_CACHE_EXPIRE_TIME_HOME, 0));
		} finally {
			server.stop();
		}
	}
}
