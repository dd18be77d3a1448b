// Stand-in for the cloud service the app talks to: its XMPP server (Apache Vysper, STARTTLS required, SASL PLAIN) with a user per account, camera and the middleman, and account-camera rosters.
package stubs.cloud;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.SimpleUserAuthorization;
import org.apache.vysper.xmpp.cryptography.TLSContextFactory;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * XMPP service domain Seed.xmpp_domain on 127.0.0.1:5222. The users and rosters follow Cloud's
 * state: load() runs at every reset and when an account or a camera is added.
 */
final class Xmpp {

	private final Cloud mCloud;
	private final MemoryStorageProviderRegistry mRegistry = new MemoryStorageProviderRegistry();
	private final SimpleUserAuthorization mUsers;
	private final MemoryRosterManager mRosters;
	private XMPPServer mServer;
	private final LoopbackEndpoint mEndpoint = new LoopbackEndpoint();
	private SSLContext mTls;

	Xmpp(Cloud cloud) {
		mCloud = cloud;
		mUsers = (SimpleUserAuthorization) mRegistry.retrieve(AccountManagement.class);
		mRosters = (MemoryRosterManager) mRegistry.retrieve(RosterManager.class);
	}

	/**
	 * Vysper makes its TLS context from a key store, with the first provider's engine; it is
	 * replaced by the one given, kept to TLS 1.2: MINA 2.0.2's TLS filter predates TLS 1.3, and
	 * after a TLS 1.3 handshake it now and then left a connection unanswered.
	 */
	void start(SSLContext tls) throws Exception {
		mTls = tls12(tls);
		load();
		mServer = new XMPPServer(mCloud.data.xmpp_domain);
		mServer.setStorageProviderRegistry(mRegistry);
		mServer.addEndpoint(mEndpoint);
		mServer.setTLSCertificateInfo(new File(Cloud.KEY_STORE), Cloud.STORE_PASSWORD);
		mServer.start();
		DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) mServer.getServerRuntimeContext();
		context.setTlsContextFactory(new TLSContextFactory() {
			@Override
			public SSLContext getSSLContext() {
				return mTls;
			}
		});
		// Vysper 0.7 hands each incoming stanza to a pool of 10 threads. A reply may then overtake the
		// one before it (Smack sends its bind request right behind the stream it opens after SASL,
		// and the bind result sometimes went out before the new stream header), and STARTTLS, which
		// suspends and resumes reading from such a thread, sometimes left a connection unread. So
		// stanzas are handled on the connection's own I/O thread, in order.
		Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
		processor.setAccessible(true);
		processor.set(context, new ProtocolWorker());
		context.addDictionary(new DefaultHandlerDictionary(new ProbeHandler()));
	}

	/**
	 * Sets every user's password, and gives each account a roster of the cameras it reaches (its
	 * own and those of accounts shared with it, named by cam_id) and each such camera the account
	 * back, all with presence subscription both ways.
	 */
	/** Drops every client and refuses new ones while offline, as when the server can't be reached. */
	void setOnline(boolean online) throws IOException {
		mEndpoint.setListening(online);
	}

	void load() {
		synchronized (mCloud) {
			for (Map.Entry<String, String> user : mCloud.data.xmpp_users.entrySet()) {
				mUsers.addUser(jid(user.getKey()), user.getValue());
			}
			try {
				for (Map.Entry<String, String> user : mCloud.data.xmpp_users.entrySet()) {
					clearRoster(jid(user.getKey()));
				}
				for (Cloud.Account account : mCloud.accounts.values()) {
					Entity accountJid = jid(account.xmpp_user);
					for (String camId : mCloud.reachableCams(account)) {
						Cloud.Cam cam = mCloud.cams.get(camId);
						Entity camJid = EntityImpl.parseUnchecked(cam.xmpp_id);
						mRosters.addContact(accountJid, new RosterItem(camJid, cam.cam_id, SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
						mRosters.addContact(camJid, new RosterItem(accountJid, account.email, SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
					}
				}
			} catch (RosterException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static SSLContext tls12(final SSLContext tls) {
		return new SSLContext(new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
				throw new UnsupportedOperationException("already initialised");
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
				return tls12(tls.createSSLEngine());
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				return tls12(tls.createSSLEngine(host, port));
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return tls.getServerSessionContext();
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return tls.getClientSessionContext();
			}
		}, tls.getProvider(), tls.getProtocol()) {
		};
	}

	private static SSLEngine tls12(SSLEngine engine) {
		engine.setEnabledProtocols(new String[] {"TLSv1.2"});
		return engine;
	}

	private void clearRoster(Entity owner) throws RosterException {
		List<Entity> contacts = new ArrayList<>();
		for (RosterItem item : mRosters.retrieve(owner)) {
			contacts.add(item.getJid());
		}
		for (Entity contact : contacts) {
			mRosters.removeContact(owner, contact);
		}
	}

	private Entity jid(String user) {
		return EntityImpl.parseUnchecked(user + "@" + mCloud.data.xmpp_domain);
	}

	/**
	 * Answers a presence probe from the full JID of the session that receives it, with that resource's latest
	 * presence (RFC 6121, 4.3.2); a session with no available presence says nothing. Vysper 0.7 answers from the
	 * bare JID, and a client then keeps that resource-less presence as available after the resource has gone.
	 */
	private static final class ProbeHandler extends PresenceHandler {

		@Override
		protected boolean verifyType(Stanza stanza) {
			return super.verifyType(stanza) && PresenceStanzaType.PROBE.value().equals(stanza.getAttributeValue("type"));
		}

		@Override
		protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext context, boolean isOutboundStanza,
				SessionContext session) {
			if (isOutboundStanza) {
				return super.executeCore(stanza, context, isOutboundStanza, session);
			}
			ResourceRegistry registry = context.getResourceRegistry();
			String resource = registry.getUniqueResourceForSession(session);
			if (resource == null || !ResourceState.isAvailable(registry.getResourceState(resource))) {
				return null;
			}
			Entity from = new EntityImpl(stanza.getTo().getBareJID(), resource);
			StanzaBuilder answer = StanzaBuilder.createPresenceStanza(from, stanza.getFrom(), null, null, null, null);
			PresenceStanza latest = context.getPresenceCache().get(from);
			if (latest != null) {
				for (XMLElement element : latest.getInnerElements()) {
					answer.addPreparedElement(element);
				}
			}
			try {
				context.getStanzaRelay().relay(stanza.getFrom(), answer.build(), new IgnoreFailureStrategy());
			} catch (DeliveryException e) {
				// the prober has gone
			}
			return null;
		}
	}

	/** Vysper's TCPEndpoint, but listening on 127.0.0.1 only, and closing streams as below. */
	private static final class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext mContext;
		private NioSocketAcceptor mAcceptor;

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext context) {
			mContext = context;
		}

		@Override
		public void start() throws IOException {
			NioSocketAcceptor acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
			filters.addLast("streamClose", new StreamCloseFilter());
			filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			acceptor.setFilterChainBuilder(filters);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(mContext);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), Cloud.XMPP_PORT));
			mAcceptor = acceptor;
		}

		/** Unbinding closes every connection; binding again takes new ones. */
		void setListening(boolean listening) throws IOException {
			if (listening) {
				mAcceptor.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), Cloud.XMPP_PORT));
			} else {
				mAcceptor.unbind();
			}
		}

		@Override
		public void stop() {
			mAcceptor.unbind();
			mAcceptor.dispose();
		}
	}

	/**
	 * Answers a client's closing </stream:stream> with the server's and closes the connection:
	 * Vysper 0.7 ignores it, and Smack's disconnect() then waits out its reply timeout. Sits after
	 * the TLS filter (Vysper puts that first), so it sees plain text.
	 */
	private static final class StreamCloseFilter extends IoFilterAdapter {
		private static final String CLOSE = "</stream:stream>";

		@Override
		public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
			boolean closing = false;
			if (message instanceof IoBuffer) {
				IoBuffer copy = ((IoBuffer) message).duplicate();
				byte[] bytes = new byte[copy.remaining()];
				copy.get(bytes);
				closing = new String(bytes, StandardCharsets.UTF_8).contains(CLOSE);
			}
			next.messageReceived(session, message);
			if (closing) {
				session.write(IoBuffer.wrap(CLOSE.getBytes(StandardCharsets.UTF_8)));
				session.close(false);
			}
		}
	}
}
