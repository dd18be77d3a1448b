// Stand-in for the cloud service the app talks to: accounts, sessions, cameras, recordings, notification settings and audio, seeded from cloud.json, served over HTTPS (Api) and XMPP (Xmpp).
package stubs.cloud;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The cloud's state, plain and public so a test can read and change it; Api and Xmpp answer from
 * it. Files are read relative to the working directory (the project root).
 *
 * cloud.p12 (server key) and trust.p12 (its certificate only) were made with:
 * keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
 *   -dname CN=api.homehub.example -ext SAN=dns:api.homehub.example,dns:api-dev.homehub.example,
 *   dns:api-alpha.homehub.example,dns:api-beta.homehub.example,dns:xmpp.homehub.example,dns:localhost,
 *   ip:127.0.0.1 -storetype PKCS12 -keystore cloud.p12 -storepass changeit -keypass changeit
 * keytool -exportcert -alias cloud -keystore cloud.p12 -storepass changeit -file cloud.crt
 * keytool -importcert -noprompt -alias cloud -file cloud.crt -storetype PKCS12 -keystore trust.p12 -storepass changeit
 */
public final class Cloud {

	public static final String DIR = "stubs/cloud";
	public static final String KEY_STORE = DIR + "/cloud.p12";
	public static final String STORE_PASSWORD = "changeit";
	public static final int HTTPS_PORT = 443;
	public static final int HTTP_PORT = 80;
	public static final int XMPP_PORT = 5222;
	public static final String SESSION_COOKIE = "fh_session";

	private static Cloud sCloud;

	/** The data file as parsed at the last reset; hosts, XMPP users, EULA versions and product info are read from it. */
	public Seed data;
	/** Accounts by lower-case e-mail. */
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Cameras by cam_id; which account owns one is in Account.cams. */
	public final Map<String, Cam> cams = new LinkedHashMap<>();
	/** Recordings by cam_id, newest first. */
	public final Map<String, List<Recording>> recordings = new LinkedHashMap<>();
	/** Notification settings by device_mac. */
	public final Map<String, Device> devices = new LinkedHashMap<>();
	/** Live sessions by cookie value (the cookie is SESSION_COOKIE=value). */
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	/** Push-to-talk audio by id: streamed sessions and uploaded WAV files. */
	public final Map<String, Audio> audio = new LinkedHashMap<>();
	/** Apps whose app_version is below this get 426 on /login and /info. */
	public String minAppVersion;
	/** While above 0, each /info is answered 500 and this is counted down. */
	public int failInfo;
	/** Wall-clock time of the last reset; seeded recordings are placed back from it. */
	public long seedTime;
	/** Every HTTP request since the last reset, as "METHOD /path?query", oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private Api mApi;
	private Xmpp mXmpp;
	private final SecureRandom mRandom = new SecureRandom();

	/** Starts the HTTPS and XMPP servers once per JVM, bound to 127.0.0.1. */
	public static synchronized Cloud start() {
		if (sCloud == null) {
			Cloud cloud = new Cloud();
			try {
				cloud.reset();
				SSLContext tls = serverTls();
				cloud.mApi = new Api(cloud);
				cloud.mApi.start(tls);
				cloud.mXmpp = new Xmpp(cloud);
				cloud.mXmpp.start(tls);
			} catch (Exception e) {
				throw new IllegalStateException("cloud stand-in did not start", e);
			}
			sCloud = cloud;
		}
		return sCloud;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("cloud: https://" + sCloud.data.api_host + ":" + HTTPS_PORT + ", xmpp " + sCloud.data.xmpp_host + ":" + XMPP_PORT);
		Thread.currentThread().join();
	}

	/** Re-seeds every account, camera and recording from cloud.json and drops sessions, devices and audio. */
	public synchronized void reset() {
		try (InputStream in = new FileInputStream(DIR + "/cloud.json")) {
			data = JacksonFactory.getDefaultInstance().createJsonParser(in).parseAndClose(Seed.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + DIR + "/cloud.json", e);
		}
		seedTime = now();
		accounts.clear();
		for (Account account : data.accounts) {
			accounts.put(account.email.toLowerCase(Locale.ROOT), account);
		}
		cams.clear();
		for (Cam cam : data.cams) {
			cams.put(cam.cam_id, cam);
		}
		recordings.clear();
		for (Map.Entry<String, List<Recording>> entry : data.recordings.entrySet()) {
			Cam cam = cams.get(entry.getKey());
			List<Recording> list = new ArrayList<>();
			for (Recording rec : entry.getValue()) {
				long ago = ((BigDecimal) rec.remove("ago_s")).longValue();
				rec.time_ms = seedTime - ago * 1000;
				rec.time = rec.time_ms / 1000;
				rec.cam_id = cam.cam_id;
				rec.nickname = cam.nickname;
				rec.timezone = cam.timezone;
				rec.metadata = cam.metadata;
				rec.thumbnail_url = baseUrl() + "/media/thumb.png";
				rec.sprite_thumbnail_url = baseUrl() + "/media/sprite.png";
				rec.url = baseUrl() + "/hls/" + cam.cam_id + "/" + rec.filename + ".m3u8";
				rec.url_stb = rec.url;
				list.add(rec);
			}
			recordings.put(cam.cam_id, list);
		}
		devices.clear();
		sessions.clear();
		audio.clear();
		minAppVersion = data.min_app_version;
		failInfo = 0;
		requests.clear();
		if (mXmpp != null) {
			mXmpp.load();
		}
	}

	/** Takes the XMPP server off the network (every client loses its connection) or back on. */
	public void setXmppOnline(boolean online) throws IOException {
		mXmpp.setOnline(online);
	}

	/** What a camera does when it has joined a network: it reports to the cloud, which marks it online. */
	public synchronized void camReport(String camId) {
		Cam cam = cams.get(camId);
		cam.online_status.is_online = true;
		cam.last_report = now();
	}

	public synchronized Account account(String email) {
		return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
	}

	/** The account owning a camera, or null while nobody has added it. */
	public synchronized Account owner(String camId) {
		for (Account account : accounts.values()) {
			if (account.cams.contains(camId)) {
				return account;
			}
		}
		return null;
	}

	/** The accounts a login can switch to: its own first (normal accounts only), then those shared with it; empty without shares. */
	synchronized List<Account> switchable(Account own) {
		List<Account> list = new ArrayList<>();
		if (own.shared.isEmpty()) {
			return list;
		}
		if ("normal".equals(own.account_type)) {
			list.add(own);
		}
		for (String email : own.shared) {
			list.add(account(email));
		}
		return list;
	}

	/** The cameras an XMPP login of this account sees: its own and those of the accounts shared with it. */
	synchronized List<String> reachableCams(Account own) {
		List<String> ids = new ArrayList<>(own.cams);
		for (String email : own.shared) {
			ids.addAll(account(email).cams);
		}
		return ids;
	}

	/**
	 * The servers' TLS: SunJSSE with the key in cloud.p12. A test framework may have put another
	 * provider first (Robolectric puts Conscrypt), whose engine MINA's TLS filter spins on, and
	 * from which SunJSSE then takes its primitives: its first use fails (EC parameters), and so
	 * do x25519/x448 key shares. So SunJSSE is first used here with that provider set aside for
	 * the moment, and keeps to the NIST curves (unless the JVM was given jdk.tls.namedGroups).
	 */
	private static SSLContext serverTls() throws Exception {
		Provider first = Security.getProviders()[0];
		boolean aside = !first.getName().equals("SUN");
		if (aside) {
			if (System.getProperty("jdk.tls.namedGroups") == null) {
				System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
			}
			Security.removeProvider(first.getName());
		}
		try {
			char[] password = STORE_PASSWORD.toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream in = new FileInputStream(KEY_STORE)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			ssl.createSSLEngine();
			return ssl;
		} finally {
			if (aside) {
				Security.insertProviderAt(first, 1);
			}
		}
	}

	String baseUrl() {
		return "https://" + data.api_host;
	}

	String newId() {
		return String.format("%032x", new BigInteger(128, mRandom));
	}

	Xmpp xmpp() {
		return mXmpp;
	}

	/** Wall-clock milliseconds (Instant, not System.currentTimeMillis, which a test framework may replace). */
	static long now() {
		return Instant.now().toEpochMilli();
	}

	// ---- state types; @Key fields carry the JSON names of cloud.json and of the replies ----

	public static class Seed {
		@Key public String api_host;
		@Key public String xmpp_host;
		@Key public String xmpp_domain;
		/** XMPP user of the middleman, named as xmpp.proxy in the login reply. */
		@Key public String xmpp_proxy;
		@Key public String min_app_version;
		@Key public Map<String, Object> product_info;
		/** EULA versions, oldest first; the last is the latest. */
		@Key public List<Eula> eula;
		/** XMPP passwords by user name (the part before '@'): accounts, cameras and the middleman. */
		@Key public Map<String, String> xmpp_users;
		@Key public List<Account> accounts;
		@Key public List<Cam> cams;
		@Key public Map<String, List<Recording>> recordings;

		public Eula latestEula() {
			return eula.get(eula.size() - 1);
		}

		public Eula eula(String version) {
			for (Eula e : eula) {
				if (e.version.equals(version)) {
					return e;
				}
			}
			return null;
		}
	}

	public static class Eula {
		@Key public String version;
		@Key public String url;
		@Key public long time;
	}

	public static class Account {
		@Key public String email;
		@Key public String password;
		@Key public String name;
		/** "normal", or "shared" for a login that only sees accounts shared with it. */
		@Key public String account_type;
		/** "active" or "unverified". */
		@Key public String state;
		@Key public String locale;
		/** EULA version accepted; a newer one in Seed.eula makes requestAccept true. */
		@Key public String eula_accepted;
		@Key public String xmpp_user;
		/** Ids of the cameras this account owns. */
		@Key public List<String> cams = new ArrayList<>();
		/** E-mails of the accounts shared with this one (it may switch to them). */
		@Key public List<String> shared = new ArrayList<>();
		/** Verification e-mails asked for (POST /api/v3/account/sendVerification). */
		public int verificationsSent;
	}

	public static class Cam {
		@Key public String cam_id;
		@Key public String nickname;
		@Key public String timezone;
		@Key public String xmpp_id;
		@Key public String thumbnail_url;
		@Key public OnlineStatus online_status = new OnlineStatus();
		@Key public String ip;
		@Key public String password;
		@Key public Metadata metadata;
		@Key public int http_port;
		@Key public int https_port;
		@Key public boolean suspended;
		@Key public PanHome pan_home = new PanHome();
		@Key public String protocol_version;
		@Key public boolean inactive;
		@Key public Services services;
		@Key public Wifi wifi;
		/** Time (ms) the camera last reported from a network, answered by network_ready. */
		public long last_report;
	}

	public static class OnlineStatus {
		@Key public boolean is_online;
		@Key public boolean usb_boot;
		@Key public boolean is_standby;
	}

	public static class Metadata {
		@Key public PrivacyArea privacy_area;
	}

	public static class PrivacyArea {
		@Key public float width;
		@Key public float height;
		@Key public List<Area> area;
	}

	public static class Area {
		@Key public String name;
		@Key public float left;
		@Key public float right;
		@Key public float top;
		@Key public float bottom;
	}

	public static class PanHome {
		@Key public int degree;
	}

	public static class Services {
		@Key public Service live;
		@Key public Service recording;
	}

	public static class Service {
		@Key public boolean enabled;
		@Key public String service_id;
	}

	public static class Wifi {
		@Key public String ssid;
		@Key public int signal;
	}

	/** In cloud.json a recording has "ago_s" (seconds before the reset) instead of its times, urls and camera fields. */
	public static class Recording extends GenericJson {
		@Key public long time;
		@Key public long time_ms;
		@Key public int duration;
		@Key public String filename;
		@Key public String timezone;
		@Key public String thumbnail_url;
		@Key public String sprite_thumbnail_url;
		@Key public String url;
		@Key public String url_stb;
		@Key public String trigger_type;
		@Key public Metadata metadata;
		@Key public String description;
		@Key public String cam_id;
		@Key public String nickname;
	}

	public static class Session {
		/** E-mail of the account that logged in. */
		public String own;
		/** E-mail of the account being viewed (own, or one shared with it). */
		public String current;
		/** device_mac of the /login or /info body. */
		public String deviceMac;
	}

	public static class Device {
		public String regId;
		public String deviceOs;
		public String deviceTimezone;
		/** Alert switch by cam_id; a camera not listed has alerts on. */
		public final Map<String, Boolean> enable = new HashMap<>();
	}

	public static class Audio {
		public String camId;
		/** Streamed session still open (no DELETE yet); false for an uploaded file. */
		public boolean open;
		public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}
}
