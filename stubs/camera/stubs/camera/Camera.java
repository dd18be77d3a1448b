// Stand-in for the camera device: its state, and every answer computed from that state and the request.
package stubs.camera;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One camera: the local API (http or https by protocol version), the access-point API on port
 * 20443 while {@link #apMode} is set, an XMPP peer logged in as its JID, and an ICE peer for
 * p2p_ice streaming. Requests from every path are answered by the same state below.
 */
public final class Camera {

	public static final int AP_PORT = 20443;
	/** The app sends this literal as the password of the access-point API. */
	public static final String SETUP_PASSWORD = "password";
	/** Pan range of the rotor, as the app's slider shows it. */
	public static final int PAN_MIN = -140;
	public static final int PAN_MAX = 140;

	// error numbers of "fail" replies: -3 (session unknown) is the one the app acts on, 9 is its "Invalid argument"
	static final int ERR_PASSWORD = -2;
	static final int ERR_SESSION = -3;
	static final int ERR_NO_NETWORK = -4;
	static final int ERR_INVALID_ARG = 9;

	/** A Wi-Fi network the camera sees when it scans. key is null for an open ("NONE") network. */
	public static final class Network {
		public final String essid;
		public final int signal;
		public final String security;
		public final String key;

		public Network(String essid, int signal, String security, String key) {
			this.essid = essid;
			this.signal = signal;
			this.security = security;
			this.key = key;
		}
	}

	public final String camId;
	public final String password;
	public final String protocolVersion;
	final String xmppJid;
	final String xmppPassword;
	final String xmppHost;
	final int xmppPort;
	final String xmppDomain;
	final String lanAddress;
	final int httpPort;
	final int httpsPort;
	final String iceAddress;

	// rotor
	public volatile int angle;
	public volatile int panHome;
	// power and Wi-Fi
	public volatile boolean standby;
	public volatile String wifiSsid;
	public volatile String wifiKey;
	public final List<Network> networks = new CopyOnWriteArrayList<>();
	// access-point mode: set before start() to serve port 20443
	public volatile boolean apMode;
	public volatile String apSession;
	public volatile String serverType = "";
	/** Called about a second after a good set_wifi_ap, when the camera is on the new network. */
	public volatile Consumer<Camera> onWifiSet;
	// streaming
	public volatile String session;
	public volatile String streamingType;
	public volatile boolean streaming;
	public volatile InetSocketAddress streamTarget;
	public volatile long datagramsSent;
	/** A session with no get_status for this long is ended. */
	public volatile long keepAliveTimeoutMs = 30000;
	volatile long lastKeepAlive;
	// push-to-talk
	public volatile long pttBytes;
	public final List<String> pttUrls = new CopyOnWriteArrayList<>();

	private final Random random = new Random();
	private final HttpApi http = new HttpApi(this);
	private XmppPeer xmpp;
	private IcePeer ice;
	private TsSender sender;

	/**
	 * @param xmppJid the camera's bare JID (the cloud's xmpp_id), or null for no XMPP peer
	 * @param lanAddress address the local and access-point APIs bind to (null: all)
	 * @param iceAddress address of the ICE host candidate (not loopback: ice4j drops those)
	 */
	public Camera(String camId, String password, String protocolVersion,
			String xmppJid, String xmppPassword, String xmppHost, int xmppPort, String xmppDomain,
			String lanAddress, int httpPort, int httpsPort, String iceAddress) {
		this.camId = camId;
		this.password = password;
		this.protocolVersion = protocolVersion;
		this.xmppJid = xmppJid;
		this.xmppPassword = xmppPassword;
		this.xmppHost = xmppHost;
		this.xmppPort = xmppPort;
		this.xmppDomain = xmppDomain;
		this.lanAddress = lanAddress;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.iceAddress = iceAddress;
	}

	public void start() throws Exception {
		// like the app (Cam.isSecure): protocol 1.5 and up is https on https_port
		if (Float.parseFloat(protocolVersion) >= 1.5f) {
			http.startLocal(true, httpsPort);
		} else {
			http.startLocal(false, httpPort);
		}
		if (apMode) {
			http.startAp();
		}
		if (xmppJid != null) {
			xmpp = new XmppPeer(this);
			xmpp.start();
		}
	}

	public void stop() {
		http.stop();
		if (xmpp != null) {
			xmpp.stop();
		}
		synchronized (this) {
			endSession();
		}
	}

	// ---------------------------------------- requests of the local API and the XMPP peer

	synchronized Map<String, Object> answer(Map<String, Object> req) {
		String action = string(req.get("action"));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("action", action);
		if (action == null) {
			return fail(reply, ERR_INVALID_ARG, "no action");
		}
		if (!password.equals(req.get("password"))) {
			return fail(reply, ERR_PASSWORD, "wrong password");
		}
		switch (action) {
			case "video_streaming":
				return videoStreaming(req, reply);
			case "get_status":
				if (session == null || !session.equals(req.get("session"))) {
					return fail(reply, ERR_SESSION, "no such session");
				}
				lastKeepAlive = System.currentTimeMillis();
				reply.put("status", "success");
				reply.put("ssid", wifiSsid);
				reply.put("signal", signalOf(wifiSsid));
				reply.put("standby", standby);
				reply.put("angle", angle);
				return reply;
			case "get_motor_angle":
				reply.put("status", "success");
				reply.put("angle", angle);
				return reply;
			case "rotor_control":
				return rotorControl(req, reply);
			case "push_to_talk":
				String url = string(req.get("url"));
				if (url == null) {
					return fail(reply, ERR_INVALID_ARG, "no url");
				}
				pttUrls.add(url);
				fetchAudio(url);
				reply.put("status", "success");
				return reply;
			default:
				return fail(reply, ERR_INVALID_ARG, "unknown action");
		}
	}

	private Map<String, Object> videoStreaming(Map<String, Object> req, Map<String, Object> reply) {
		String type = string(req.get("streaming_type"));
		Map<String, Object> params = type == null ? null : map(req.get(type));
		if (params == null) {
			return fail(reply, ERR_INVALID_ARG, "no streaming parameters");
		}
		boolean enable = Boolean.TRUE.equals(params.get("enable"));
		reply.put("streaming_type", type);
		reply.put("enable", enable);
		Map<String, Object> server = null;
		if (params.get("servers") instanceof List && !((List<?>) params.get("servers")).isEmpty()) {
			server = map(((List<?>) params.get("servers")).get(0));
		}

		if (!enable) {
			if (session == null || !session.equals(req.get("session"))) {
				return fail(reply, ERR_SESSION, "no such session");
			}
			reply.put("status", "success");
			reply.put("session", session);
			endSession();
			return reply;
		}
		if (server == null) {
			return fail(reply, ERR_INVALID_ARG, "no server");
		}
		if (type.equals("p2p_udp")) {
			InetSocketAddress target;
			try {
				URI uri = new URI(string(server.get("url")));
				if (!"udp".equals(uri.getScheme()) || uri.getPort() <= 0) {
					return fail(reply, ERR_INVALID_ARG, "bad url");
				}
				target = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
			} catch (Exception e) {
				return fail(reply, ERR_INVALID_ARG, "bad url");
			}
			DatagramSocket socket;
			try {
				socket = new DatagramSocket();
			} catch (IOException e) {
				return fail(reply, ERR_INVALID_ARG, e.toString());
			}
			endSession();
			newSession(type);
			startSending(socket, target, true);
			reply.put("status", "success");
			reply.put("session", session);
			reply.put("video_url", "udp://" + target.getAddress().getHostAddress() + ":" + target.getPort());
			return reply;
		}
		if (type.equals("p2p_ice")) {
			String credential = string(server.get("credential"));
			if (credential == null || iceAddress == null) {
				return fail(reply, ERR_INVALID_ARG, "no credential");
			}
			endSession();
			IcePeer peer;
			try {
				peer = new IcePeer(this, InetAddress.getByName(iceAddress));
			} catch (IOException e) {
				return fail(reply, ERR_INVALID_ARG, e.toString());
			}
			try {
				peer.connect(credential);
			} catch (RuntimeException e) {
				peer.free();
				return fail(reply, ERR_INVALID_ARG, "bad credential");
			}
			ice = peer;
			newSession(type);
			reply.put("status", "success");
			reply.put("session", session);
			reply.put("reliable", Boolean.TRUE.equals(server.get("reliable")));
			reply.put("credential", peer.localCredential());
			return reply;
		}
		return fail(reply, ERR_INVALID_ARG, "unknown streaming type");
	}

	private Map<String, Object> rotorControl(Map<String, Object> req, Map<String, Object> reply) {
		Object absolute = req.get("pan_absolute");
		Object pan = req.get("pan");
		int target;
		if (absolute instanceof Number) {
			target = ((Number) absolute).intValue();
		} else if ("Home".equals(pan)) {
			target = panHome;
		} else if (pan instanceof Number) {
			target = angle + ((Number) pan).intValue();
		} else {
			return fail(reply, ERR_INVALID_ARG, "bad pan");
		}
		angle = Math.max(PAN_MIN, Math.min(PAN_MAX, target));
		reply.put("status", "success");
		return reply;
	}

	// ---------------------------------------- requests of the access-point API

	synchronized Map<String, Object> answerAp(Map<String, Object> req) {
		String action = string(req.get("action"));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("action", action);
		if ("login_ap_mode".equals(action)) {
			apSession = newId();
			reply.put("status", "success");
			reply.put("session", apSession);
			reply.put("device_name", camId);
			reply.put("server_type", serverType);
			return reply;
		}
		if (action == null) {
			return fail(reply, ERR_INVALID_ARG, "no action");
		}
		if (apSession == null || !apSession.equals(req.get("session"))) {
			return fail(reply, ERR_SESSION, "no such session");
		}
		switch (action) {
			case "get_status":
				reply.put("status", "success");
				return reply;
			case "logout_ap_mode":
				apSession = null;
				reply.put("status", "success");
				return reply;
			case "get_scan_wifi_list":
				if (!SETUP_PASSWORD.equals(req.get("password"))) {
					return fail(reply, ERR_PASSWORD, "wrong password");
				}
				List<Map<String, Object>> list = new ArrayList<>();
				for (Network n : networks) {
					Map<String, Object> item = new LinkedHashMap<>();
					item.put("essid", n.essid);
					item.put("signal", String.valueOf(n.signal));
					item.put("security", n.security);
					list.add(item);
				}
				reply.put("status", "success");
				reply.put("wifi_list", list);
				return reply;
			case "set_wifi_ap":
				if (!SETUP_PASSWORD.equals(req.get("password"))) {
					return fail(reply, ERR_PASSWORD, "wrong password");
				}
				String essid = string(req.get("essid"));
				String key = string(req.get("key"));
				Network network = null;
				for (Network n : networks) {
					if (n.essid.equals(essid)) {
						network = n;
					}
				}
				if (network == null) {
					return fail(reply, ERR_NO_NETWORK, "network not found");
				}
				// a key is only tried by joining, after this reply: with a wrong one the camera
				// stays on its old network and keeps its access point (the session ends either way)
				apSession = null;
				if (network.security.equalsIgnoreCase("NONE") || network.key.equals(key)) {
					// joins the network: the access point goes away once this reply is out
					wifiSsid = essid;
					wifiKey = key;
					apMode = false;
					new Thread(this::joined, "camera-join").start();
				}
				reply.put("status", "success");
				return reply;
			default:
				return fail(reply, ERR_INVALID_ARG, "unknown action");
		}
	}

	private void joined() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		http.stopAp();
		Consumer<Camera> callback = onWifiSet;
		if (callback != null) {
			callback.accept(this);
		}
	}

	// ---------------------------------------- streaming

	private void newSession(String type) {
		session = newId();
		streamingType = type;
		lastKeepAlive = System.currentTimeMillis();
	}

	private void startSending(DatagramSocket socket, InetSocketAddress target, boolean ownSocket) {
		streamTarget = target;
		streaming = true;
		lastKeepAlive = System.currentTimeMillis();
		sender = new TsSender(this, socket, target, ownSocket);
		sender.start();
	}

	/** Ends the current session, its stream and its ICE agent. */
	private void endSession() {
		if (sender != null) {
			sender.finish();
			sender = null;
		}
		if (ice != null) {
			// freed on its own thread: ice4j may be calling back into this camera meanwhile
			IcePeer old = ice;
			new Thread(old::free, "camera-ice-free").start();
			ice = null;
		}
		session = null;
		streamingType = null;
		streaming = false;
		streamTarget = null;
	}

	synchronized void iceCompleted(IcePeer peer, DatagramSocket socket, InetSocketAddress target) {
		if (peer == ice && sender == null) {
			startSending(socket, target, false);
		}
	}

	synchronized void iceFailed(IcePeer peer) {
		if (peer == ice) {
			endSession();
		}
	}

	synchronized void senderEnded(TsSender ended) {
		if (ended == sender) {
			endSession();
		}
	}

	// ---------------------------------------- push-to-talk

	private void fetchAudio(String url) {
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						addPttBytes(n);
					}
				}
			} catch (IOException e) {
				System.err.println("Camera " + camId + ": push_to_talk fetch failed - " + e);
			}
		}, "camera-ptt").start();
	}

	private synchronized void addPttBytes(int n) {
		pttBytes += n;
	}

	// ---------------------------------------- helpers

	private int signalOf(String essid) {
		for (Network n : networks) {
			if (n.essid.equals(essid)) {
				return n.signal;
			}
		}
		return 0;
	}

	private String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, Object> fail(Map<String, Object> reply, int error, String description) {
		reply.put("status", "fail");
		reply.put("error", error);
		reply.put("description", description);
		return reply;
	}

	private static String string(Object value) {
		return value instanceof String ? (String) value : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	static Map<String, Object> parse(String json) throws IOException {
		return JacksonFactory.getDefaultInstance().fromString(json, GenericJson.class);
	}

	static String toJson(Map<String, Object> value) {
		try {
			return JacksonFactory.getDefaultInstance().toString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
