package com.lannedor.stubs;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper, not part of the app: a market-server stand-in for each test, with the app pointed at
 * it before the test runs and the server stopped after it.
 */
public abstract class ServerTestBase {
	protected MarketServer server;

	@Before
	public void startServer() throws Exception {
		server = new MarketServer().start();
		Host.pointAppAt(server.host());
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
