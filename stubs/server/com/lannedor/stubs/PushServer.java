package com.lannedor.stubs;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.SimpleUserAuthorization;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the push (XMPP) server, which is not part of this project: Apache Vysper on
 * 127.0.0.1 (a free port, TLS 1.2 with the key in push.p12 beside it). Every push account shares its
 * client's password (the market's push client and the push SDK each have one); the users that
 * logged in are kept in order. send() gives a logged-in user a message, to its "Smack" resource,
 * whose body is the push XML.
 */
public class PushServer {

	/** The passwords of the market's push client and of the push SDK. */
	static final List<String> PASSWORDS = Arrays.asList("PUSH_PASSWORD_PLACEHOLDER", "YOUR_PASSWORD");

	static final String DOMAIN = "127.0.0.1";

	/** The users that logged in, in order. */
	public final List<String> logins = new ArrayList<>();

	private final XMPPServer server = new XMPPServer(DOMAIN);
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

	public PushServer() {
		OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
		storage.add(new MemoryRosterManager());
		storage.add(new SimpleUserAuthorization() {
			@Override
			public boolean verifyCredentials(Entity jid, String password, Object credentials) {
				return verifyCredentials(jid.getFullQualifiedName(), password, credentials);
			}

			@Override
			public boolean verifyCredentials(String user, String password, Object credentials) {
				if (!PASSWORDS.contains(password))
					return false;
				synchronized (logins) {
					logins.add(user.replaceFirst("@.*", ""));
				}
				return true;
			}
		});
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(PushServer.class.getResourceAsStream("push.p12"), "stand-in");
		server.addEndpoint(new Endpoint() {
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();

			@Override
			public void setServerRuntimeContext(ServerRuntimeContext context) {
				handler.setServerRuntimeContext(context);
			}

			@Override
			public void start() throws IOException {
				acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
				acceptor.setHandler(handler);
				acceptor.bind(new InetSocketAddress(DOMAIN, 0));
			}

			@Override
			public void stop() {
				acceptor.unbind();
				acceptor.dispose();
			}
		});
	}

	public PushServer start() throws Exception {
		server.start();
		DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
		SSLContext tls = tls12(context.getSslContext());
		context.setTlsContextFactory(() -> tls);
		return this;
	}

	/** The TLS context limited to TLS 1.2: with TLS 1.3, the SSL filter of MINA 2.0 can loop. */
	static SSLContext tls12(SSLContext tls) {
		return new SSLContext(new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] keys, TrustManager[] trust, SecureRandom random) {
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory() {
				return tls.getSocketFactory();
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory() {
				return tls.getServerSocketFactory();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine() {
				return only12(tls.createSSLEngine());
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				return only12(tls.createSSLEngine(host, port));
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return tls.getServerSessionContext();
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return tls.getClientSessionContext();
			}

			SSLEngine only12(SSLEngine engine) {
				engine.setEnabledProtocols(new String[] { "TLSv1.2" });
				return engine;
			}
		}, tls.getProvider(), "TLSv1.2") {
		};
	}

	public void stop() {
		server.stop();
	}

	/** "127.0.0.1:port": the value of the app's NotificationIP setting. */
	public String host() {
		return DOMAIN + ":" + acceptor.getLocalAddress().getPort();
	}

	/** Waits up to the given milliseconds for the user to log in and be available. */
	public boolean awaitLogin(String user, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000;
		while (System.nanoTime() < end) {
			synchronized (logins) {
				Entity jid = EntityImpl.parseUnchecked(user + "@" + DOMAIN);
				ResourceRegistry resources = server.getServerRuntimeContext().getResourceRegistry();
				if (logins.contains(user) && !resources.getBoundResources(jid, false).isEmpty()
						&& !resources.getAvailableResources(jid).isEmpty())
					return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Sends the user's "Smack" resource a message with the body. */
	public void send(String user, String body) throws Exception {
		Entity to = EntityImpl.parseUnchecked(user + "@" + DOMAIN + "/Smack");
		Stanza message = StanzaBuilder.createMessageStanza(server.getServerRuntimeContext().getServerEnitity(), to, null, body).build();
		server.getServerRuntimeContext().getStanzaRelay().relay(to, message, new IgnoreFailureStrategy());
	}
}
