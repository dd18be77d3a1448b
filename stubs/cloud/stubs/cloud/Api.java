// Stand-in for the cloud service the app talks to: the HTTPS API of every cloud host (login, env, API, notification, media), answered from Cloud's state.
package stubs.cloud;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * One handler for all paths. Everything but /login, /account (account creation), the media files
 * and audio downloads needs the session cookie, else 419.
 */
final class Api implements HttpHandler {

	private static final String JSON = "application/json; charset=utf-8";
	private static final int REC_PER_PAGE = 50;

	private final Cloud mCloud;
	private HttpsServer mServer;
	private HttpServer mHttp;

	Api(Cloud cloud) {
		mCloud = cloud;
	}

	void start(SSLContext ssl) throws IOException {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		mServer = HttpsServer.create(new InetSocketAddress(loopback, Cloud.HTTPS_PORT), 50);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		// plain http as well: the app sends and fetches push-to-talk audio of cameras below protocol 1.5 over http
		mHttp = HttpServer.create(new InetSocketAddress(loopback, Cloud.HTTP_PORT), 50);
		mHttp.createContext("/", this);
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex);
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, String.valueOf(e));
		}
		try {
			if (reply == null) {
				return;
			}
			if (reply.cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
			}
			if (reply.type != null) {
				ex.getResponseHeaders().set("Content-Type", reply.type);
			}
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		mCloud.requests.add(method + " " + ex.getRequestURI());
		String[] p = path.substring(1).split("/");
		boolean get = method.equals("GET");
		boolean post = method.equals("POST");

		// no session needed: images and EULA pages (Picasso, Glide and WebView send no cookie),
		// audio fetched by the camera, login and account creation
		if (get && p.length == 2 && p[0].equals("media")) {
			return file(new File(Cloud.DIR + "/media", p[1]));
		}
		if (get && p.length == 2 && p[0].equals("audio_upload")) {
			return audioBytes(p[1].replace(".wav", ""));
		}
		if (get && isApi(p) && p.length == 6 && p[2].equals("cam") && p[4].equals("audio")) {
			return audioStream(ex, p[5]);
		}
		if (post && path.equals("/login")) {
			return login(ex, body(ex));
		}
		if (post && path.equals("/account")) {
			return createAccount(json(body(ex)));
		}

		String cookie = cookie(ex);
		Cloud.Session session;
		synchronized (mCloud) {
			session = cookie == null ? null : mCloud.sessions.get(cookie);
		}
		if (session == null) {
			return error(419, "session expired");
		}
		// streamed push-to-talk audio: read as it comes, outside the lock
		if (post && isApi(p) && p.length == 6 && p[2].equals("cam") && p[4].equals("audio")) {
			return streamAudio(ex, p[5]);
		}
		byte[] body = body(ex);
		synchronized (mCloud) {
			return route(method, path, p, query(ex.getRequestURI().getRawQuery()), body, session, cookie);
		}
	}

	private Reply route(String method, String path, String[] p, Map<String, String> query, byte[] body,
			Cloud.Session session, String cookie) throws IOException {
		boolean get = method.equals("GET");
		boolean post = method.equals("POST");
		boolean put = method.equals("PUT");

		if (post && path.equals("/info")) {
			return info(session, json(body));
		}
		if (post && path.equals("/logout")) {
			mCloud.sessions.remove(cookie);
			return ok();
		}
		if (post && path.equals("/devices")) {
			return addDevice(session, json(body));
		}
		if (post && path.equals("/audio_upload")) {
			return uploadAudio(body);
		}
		if (path.equals("/notification")) {
			if (get) {
				return notifications(session);
			}
			if (post) {
				return setNotifications(session, json(body));
			}
		}
		if (get && p.length == 3 && p[0].equals("hls")) {
			return hls(session, p[1], p[2]);
		}
		if (!isApi(p)) {
			return error(404, "not found");
		}
		String what = p[2];
		if (what.equals("account") && p.length == 4) {
			if (p[3].equals("switch") && get) {
				return accountList(session);
			}
			if (p[3].equals("switch") && post) {
				return switchAccount(session, json(body));
			}
			if (p[3].equals("sendVerification") && post) {
				mCloud.account(session.own).verificationsSent++;
				return ok();
			}
		}
		if (what.equals("eula") && p.length == 3 && post) {
			return acceptEula(session, json(body));
		}
		if (what.equals("rec_list") && p.length == 3 && get) {
			return recList(session, null, query);
		}
		if (what.equals("cam")) {
			if (p.length == 3 && get) {
				return json(200, visibleCams(session));
			}
			String camId = p[3];
			Cloud.Cam cam = mCloud.cams.get(camId);
			if (cam == null) {
				return error(404, "unknown camera " + camId);
			}
			// the camera polls this while it is being set up, before anyone has added it
			if (p.length == 5 && p[4].equals("network_ready") && get) {
				return json(200, map("timestamp", cam.last_report, "server_timestamp", Cloud.now()));
			}
			if (!visible(session, camId)) {
				return error(403, "camera " + camId + " is not in this account");
			}
			if (p.length == 4 && get) {
				return json(200, cam);
			}
			if (p.length == 4 && put) {
				GenericJson attributes = json(body);
				if (attributes.get("nickname") != null) {
					cam.nickname = (String) attributes.get("nickname");
				}
				if (attributes.get("timezone") != null) {
					cam.timezone = (String) attributes.get("timezone");
				}
				return ok();
			}
			if (p.length == 5 && p[4].equals("standby") && put) {
				Object standby = json(body).get("standby");
				if (!(standby instanceof Boolean)) {
					return error(400, "standby missing");
				}
				cam.online_status.is_standby = (Boolean) standby;
				return json(200, map("standby", standby, "camId", camId));
			}
			if (p.length == 5 && p[4].equals("pan_home") && put) {
				Object degree = json(body).get("degree");
				if (!(degree instanceof BigDecimal)) {
					return error(400, "degree missing");
				}
				cam.pan_home.degree = ((BigDecimal) degree).intValue();
				return ok();
			}
			if (p.length == 5 && p[4].equals("rec_list") && get) {
				return recList(session, camId, query);
			}
			if (p.length == 6 && p[4].equals("rec") && get) {
				Cloud.Recording rec = recording(camId, p[5]);
				return rec == null ? error(404, "no recording " + p[5]) : json(200, rec);
			}
			if (p.length == 5 && p[4].equals("audio") && post) {
				Cloud.Audio audio = new Cloud.Audio();
				audio.camId = camId;
				audio.open = true;
				String id = mCloud.newId();
				mCloud.audio.put(id, audio);
				return json(200, map("session", id));
			}
			if (p.length == 6 && p[4].equals("audio") && method.equals("DELETE")) {
				Cloud.Audio audio = mCloud.audio.get(p[5]);
				if (audio == null) {
					return error(404, "no audio session " + p[5]);
				}
				synchronized (audio) {
					audio.open = false;
					audio.notifyAll();
				}
				return ok();
			}
		}
		return error(404, "not found");
	}

	// ---- login, session info and accounts ----

	private Reply login(HttpExchange ex, byte[] body) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return error(401, "credentials missing");
		}
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return error(401, "credentials missing");
		}
		String login = credentials.substring(0, colon);
		String password = credentials.substring(colon + 1);
		// a login may name the server env after '#', e.g. "a@b.com#dev": this server plays them all
		int hash = login.indexOf('#');
		String email = hash < 0 ? login : login.substring(0, hash);
		GenericJson request = json(body);
		synchronized (mCloud) {
			if (tooOld(request)) {
				return error(426, "upgrade required");
			}
			Cloud.Account account = mCloud.account(email);
			if (account == null || !account.password.equals(password)) {
				return error(401, "wrong e-mail or password");
			}
			Cloud.Session session = new Cloud.Session();
			session.own = account.email;
			session.current = account.email;
			session.deviceMac = (String) request.get("device_mac");
			String id = mCloud.newId();
			mCloud.sessions.put(id, session);
			Reply reply = json(200, serverInfo(session));
			reply.cookie = Cloud.SESSION_COOKIE + "=" + id + "; Path=/; Secure; HttpOnly";
			return reply;
		}
	}

	private Reply info(Cloud.Session session, GenericJson request) {
		if (mCloud.failInfo > 0) {
			mCloud.failInfo--;
			return error(500, "info failed");
		}
		if (tooOld(request)) {
			return error(426, "upgrade required");
		}
		if (request.get("device_mac") != null) {
			session.deviceMac = (String) request.get("device_mac");
		}
		return json(200, serverInfo(session));
	}

	/** The login and /info reply: where the other services are, and the current and own accounts. */
	private Map<String, Object> serverInfo(Cloud.Session session) {
		Cloud.Seed data = mCloud.data;
		Cloud.Account own = mCloud.account(session.own);
		Cloud.Account current = mCloud.account(session.current);
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("xmpp", map("user", own.xmpp_user + "@" + data.xmpp_domain,
				"password", data.xmpp_users.get(own.xmpp_user),
				"domain", data.xmpp_host,
				"proxy", data.xmpp_proxy + "@" + data.xmpp_domain));
		info.put("notification", map("domain", data.api_host));
		info.put("http_api", map("domain", data.api_host));
		info.put("audio_upload", map("url", mCloud.baseUrl() + "/audio_upload"));
		info.put("current_account", map("email", current.email, "name", current.name));
		Cloud.Eula latest = data.latestEula();
		Cloud.Eula accepted = data.eula(own.eula_accepted);
		Map<String, Object> android = map("requestAccept", !latest.version.equals(own.eula_accepted),
				"latest", eula(latest));
		if (accepted != null) {
			android.put("accepted", eula(accepted));
		}
		info.put("own_account", map("email", own.email, "name", own.name,
				"account_type", own.account_type, "state", own.state, "locale", own.locale,
				"eula", map("android", android)));
		info.put("product_info", data.product_info);
		return info;
	}

	private static Map<String, Object> eula(Cloud.Eula eula) {
		return map("url", eula.url, "version", eula.version, "time", eula.time);
	}

	/** True when the body's app_version ("1.6.2_build68_<release>") is below Cloud.minAppVersion. */
	private boolean tooOld(GenericJson request) {
		Object appVersion = request.get("app_version");
		String version = appVersion == null ? "0" : ((String) appVersion).split("_")[0];
		String[] have = version.split("\\.");
		String[] need = mCloud.minAppVersion.split("\\.");
		for (int i = 0; i < Math.max(have.length, need.length); i++) {
			int h = i < have.length ? number(have[i]) : 0;
			int n = i < need.length ? number(need[i]) : 0;
			if (h != n) {
				return h < n;
			}
		}
		return false;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Reply accountList(Cloud.Session session) {
		Cloud.Account own = mCloud.account(session.own);
		List<Object> list = new ArrayList<>();
		for (Cloud.Account account : mCloud.switchable(own)) {
			list.add(map("email", account.email, "name", account.name, "is_owner", account == own));
		}
		return json(200, list);
	}

	private Reply switchAccount(Cloud.Session session, GenericJson request) {
		Cloud.Account own = mCloud.account(session.own);
		Cloud.Account target = mCloud.account((String) request.get("switch_account"));
		if (target == null || (target != own && !mCloud.switchable(own).contains(target))) {
			return error(400, "account cannot be switched to");
		}
		session.current = target.email;
		return ok();
	}

	private Reply acceptEula(Cloud.Session session, GenericJson request) {
		String version = (String) request.get("version");
		if (version == null || !version.equals(mCloud.data.latestEula().version)) {
			return error(400, "not the latest EULA version");
		}
		mCloud.account(session.own).eula_accepted = version;
		return ok();
	}

	/** Creates an owner account for a camera being set up (sent with no cookie and no Basic auth). */
	private Reply createAccount(GenericJson request) {
		synchronized (mCloud) {
			String email = (String) request.get("email");
			String password = (String) request.get("password");
			String camId = (String) request.get("cam_id");
			if (email == null || password == null) {
				return error(400, "email and password needed");
			}
			if (mCloud.account(email) != null) {
				return appError(400, 106, "e-mail already used");
			}
			if (camId == null || !mCloud.cams.containsKey(camId)) {
				return appError(400, 103, "monitor not registered");
			}
			if (mCloud.owner(camId) != null) {
				return appError(400, 101, "monitor assigned to another account");
			}
			Cloud.Account account = new Cloud.Account();
			account.email = email;
			account.password = password;
			account.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
			account.account_type = "normal";
			account.state = "unverified";
			account.locale = "en";
			account.eula_accepted = mCloud.data.latestEula().version;
			account.xmpp_user = "u-" + mCloud.newId().substring(0, 12);
			mCloud.data.xmpp_users.put(account.xmpp_user, mCloud.newId());
			mCloud.accounts.put(email.toLowerCase(Locale.ROOT), account);
			mCloud.xmpp().load();
			return ok();
		}
	}

	/**
	 * Adds a camera to the logged-in account; again for one it already has is fine. 202 while the
	 * camera has not come online, 200 once it has (the app then sets its nickname and time zone).
	 */
	private Reply addDevice(Cloud.Session session, GenericJson request) {
		String camId = (String) request.get("id");
		if (camId == null || !mCloud.cams.containsKey(camId)) {
			return appError(404, 103, "monitor not registered");
		}
		Cloud.Account own = mCloud.account(session.own);
		Cloud.Account owner = mCloud.owner(camId);
		if (owner != null && owner != own) {
			return appError(403, 101, "monitor assigned to another account");
		}
		if (owner == null) {
			own.cams.add(camId);
			mCloud.xmpp().load();
		}
		return mCloud.cams.get(camId).online_status.is_online ? ok() : json(202, new LinkedHashMap<String, Object>());
	}

	// ---- cameras, notification settings, recordings ----

	private List<Cloud.Cam> visibleCams(Cloud.Session session) {
		List<Cloud.Cam> list = new ArrayList<>();
		for (String camId : mCloud.account(session.current).cams) {
			list.add(mCloud.cams.get(camId));
		}
		return list;
	}

	private boolean visible(Cloud.Session session, String camId) {
		return mCloud.account(session.current).cams.contains(camId);
	}

	private Reply notifications(Cloud.Session session) {
		Cloud.Device device = session.deviceMac == null ? null : mCloud.devices.get(session.deviceMac);
		List<Object> list = new ArrayList<>();
		for (Cloud.Cam cam : visibleCams(session)) {
			Boolean enable = device == null ? null : device.enable.get(cam.cam_id);
			list.add(map("cam_id", cam.cam_id, "nickname", cam.nickname, "enable", enable == null || enable));
		}
		return json(200, list);
	}

	/** Stores the alert switch of each listed camera of the current account for the device. */
	private Reply setNotifications(Cloud.Session session, GenericJson request) {
		String mac = request.get("device_mac") != null ? (String) request.get("device_mac") : session.deviceMac;
		if (mac == null || !(request.get("cam_list") instanceof List)) {
			return error(400, "device_mac and cam_list needed");
		}
		Cloud.Device device = mCloud.devices.get(mac);
		if (device == null) {
			device = new Cloud.Device();
			mCloud.devices.put(mac, device);
		}
		device.regId = (String) request.get("reg_id");
		device.deviceOs = (String) request.get("device_os");
		device.deviceTimezone = (String) request.get("device_timezone");
		for (Object item : (List<?>) request.get("cam_list")) {
			Map<?, ?> entry = (Map<?, ?>) item;
			String camId = (String) entry.get("cam_id");
			if (visible(session, camId) && entry.get("enable") instanceof Boolean) {
				device.enable.put(camId, (Boolean) entry.get("enable"));
			}
		}
		return ok();
	}

	/** Newest first: time_ms below latest_time (default now), at or above oldest_time, at most num_per_page. */
	private Reply recList(Cloud.Session session, String camId, Map<String, String> query) {
		List<String> camIds = new ArrayList<>();
		if (camId != null) {
			camIds.add(camId);
		} else {
			camIds.addAll(mCloud.account(session.current).cams);
		}
		long latest = query.containsKey("latest_time") ? Long.parseLong(query.get("latest_time")) : Cloud.now();
		long oldest = query.containsKey("oldest_time") ? Long.parseLong(query.get("oldest_time")) : Long.MIN_VALUE;
		int count = query.containsKey("num_per_page") ? Integer.parseInt(query.get("num_per_page")) : REC_PER_PAGE;
		List<Cloud.Recording> list = new ArrayList<>();
		for (String id : camIds) {
			List<Cloud.Recording> recs = mCloud.recordings.get(id);
			if (recs == null) {
				continue;
			}
			for (Cloud.Recording rec : recs) {
				if (rec.time_ms < latest && rec.time_ms >= oldest) {
					list.add(rec);
				}
			}
		}
		Collections.sort(list, new Comparator<Cloud.Recording>() {
			@Override
			public int compare(Cloud.Recording a, Cloud.Recording b) {
				return Long.compare(b.time_ms, a.time_ms);
			}
		});
		return json(200, list.subList(0, Math.min(count, list.size())));
	}

	private Cloud.Recording recording(String camId, String filename) {
		List<Cloud.Recording> recs = mCloud.recordings.get(camId);
		if (recs != null) {
			for (Cloud.Recording rec : recs) {
				if (rec.filename.equals(filename)) {
					return rec;
				}
			}
		}
		return null;
	}

	/** A recording's HLS playlist (one ~1 s segment per second of it) or one of the segments in media/. */
	private Reply hls(Cloud.Session session, String camId, String name) throws IOException {
		if (!visible(session, camId)) {
			return error(403, "camera " + camId + " is not in this account");
		}
		if (name.matches("seg[0-9]+\\.ts")) {
			return file(new File(Cloud.DIR + "/media", name));
		}
		Cloud.Recording rec = name.endsWith(".m3u8") ? recording(camId, name.substring(0, name.length() - 5)) : null;
		if (rec == null) {
			return error(404, "no recording " + name);
		}
		StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
				+ "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
		for (int i = 0; i < Math.max(1, rec.duration); i++) {
			playlist.append("#EXTINF:1.000,\nseg").append(i % 3).append(".ts\n");
		}
		playlist.append("#EXT-X-ENDLIST\n");
		return new Reply(200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- push-to-talk audio ----

	/** The body of a streamed session (chunked PCM) is stored as it arrives, so the camera can fetch it meanwhile. */
	private Reply streamAudio(HttpExchange ex, String id) throws IOException {
		Cloud.Audio audio;
		synchronized (mCloud) {
			audio = mCloud.audio.get(id);
		}
		if (audio == null) {
			return error(404, "no audio session " + id);
		}
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			synchronized (audio) {
				audio.bytes.write(buffer, 0, n);
				audio.notifyAll();
			}
		}
		return ok();
	}

	/**
	 * The camera fetches a streamed session once, when told of it, before the app has sent any of
	 * it: an open session is sent as it arrives, until its DELETE (or 30 s with nothing new); a
	 * closed session or an uploaded file is sent whole. Answers itself and returns null.
	 */
	private Reply audioStream(HttpExchange ex, String id) throws IOException {
		Cloud.Audio audio;
		synchronized (mCloud) {
			audio = mCloud.audio.get(id);
		}
		if (audio == null) {
			return audioBytes(id);
		}
		synchronized (audio) {
			if (!audio.open) {
				return audioBytes(id);
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		int sent = 0;
		boolean open = true;
		while (open) {
			byte[] next;
			synchronized (audio) {
				if (audio.open && audio.bytes.size() == sent) {
					try {
						audio.wait(30000);
					} catch (InterruptedException e) {
						break;
					}
				}
				byte[] all = audio.bytes.toByteArray();
				next = Arrays.copyOfRange(all, sent, all.length);
				open = audio.open && next.length > 0;
			}
			out.write(next);
			out.flush();
			sent += next.length;
		}
		out.close();
		return null;
	}

	private Reply audioBytes(String id) {
		Cloud.Audio audio;
		synchronized (mCloud) {
			audio = mCloud.audio.get(id);
		}
		if (audio == null) {
			return error(404, "no audio " + id);
		}
		synchronized (audio) {
			return new Reply(200, "application/octet-stream", audio.bytes.toByteArray());
		}
	}

	/** A WAV file sent as multipart/form-data (boundary "__END_OF_PART__"): text part "Session" names the camera, part "file" with a filename holds it. */
	private Reply uploadAudio(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("--");
		int eol = text.indexOf("\r\n", start);
		if (start < 0 || eol < 0) {
			return error(400, "not multipart");
		}
		String delimiter = "\r\n" + text.substring(start, eol);
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		int at = eol + 2;
		while (true) {
			int headersEnd = text.indexOf("\r\n\r\n", at);
			int end = text.indexOf(delimiter, at);
			if (headersEnd < 0 || end < 0 || headersEnd > end) {
				break;
			}
			String headers = text.substring(at, headersEnd);
			String content = text.substring(headersEnd + 4, end);
			String name = headerParam(headers, "name");
			if (headerParam(headers, "filename") != null) {
				file = content.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name != null) {
				fields.put(name, content);
			}
			at = end + delimiter.length() + 2;
		}
		if (file == null || fields.get("Session") == null) {
			return error(400, "file and Session needed");
		}
		Cloud.Audio audio = new Cloud.Audio();
		audio.camId = fields.get("Session");
		audio.bytes.write(file, 0, file.length);
		String id = mCloud.newId();
		mCloud.audio.put(id, audio);
		return json(200, map("url", mCloud.baseUrl() + "/audio_upload/" + id + ".wav"));
	}

	private static String headerParam(String headers, String param) {
		Matcher m = Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	// ---- plumbing ----

	private static boolean isApi(String[] p) {
		return p.length >= 3 && p[0].equals("api") && p[1].equals("v3");
	}

	private static String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(Cloud.SESSION_COOKIE)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				try {
					query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return query;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The request body as JSON; an empty or non-object body gives an empty object. */
	private static GenericJson json(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (!text.startsWith("{")) {
			return new GenericJson();
		}
		try {
			return JacksonFactory.getDefaultInstance().createJsonParser(text).parseAndClose(GenericJson.class);
		} catch (IOException | IllegalArgumentException e) {
			return new GenericJson();
		}
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Reply json(int code, Object value) {
		try {
			return new Reply(code, JSON, JacksonFactory.getDefaultInstance().toByteArray(value));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Reply ok() {
		return json(200, new LinkedHashMap<String, Object>());
	}

	private static Reply error(int code, String description) {
		return json(code, map("error", code, "description", description));
	}

	private static Reply appError(int code, int errorCode, String description) {
		return json(code, map("error", code, "error_code", errorCode, "description", description));
	}

	private static Reply file(File file) throws IOException {
		if (!file.isFile()) {
			return error(404, "no file " + file.getName());
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".ts") ? "video/mp2t"
				: "application/octet-stream";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		return new Reply(200, type, out.toByteArray());
	}

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}
}
