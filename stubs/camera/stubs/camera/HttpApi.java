// Stand-in for the camera device: its local API (/getCameraInfo, /fusionhome over http or https) and its access-point API (https, port 20443).
package stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class HttpApi {

	private final Camera camera;
	private HttpServer local;
	private HttpServer ap;
	private ExecutorService localExecutor;
	private ExecutorService apExecutor;

	HttpApi(Camera camera) {
		this.camera = camera;
	}

	void startLocal(boolean secure, int port) throws Exception {
		local = create(secure, port);
		local.createContext("/getCameraInfo", exchange -> {
			if (!exchange.getRequestMethod().equals("GET")) {
				send(exchange, 405, null);
				return;
			}
			send(exchange, 200, Collections.<String, Object>singletonMap("cameraId", camera.camId));
		});
		local.createContext("/fusionhome", new Api(camera::answer));
		localExecutor = Executors.newCachedThreadPool();
		local.setExecutor(localExecutor);
		local.start();
	}

	synchronized void startAp() throws Exception {
		ap = create(true, Camera.AP_PORT);
		ap.createContext("/fusionhome", new Api(camera::answerAp));
		apExecutor = Executors.newCachedThreadPool();
		ap.setExecutor(apExecutor);
		ap.start();
	}

	synchronized void stopAp() {
		if (ap != null) {
			ap.stop(0);
			apExecutor.shutdown();
			ap = null;
		}
	}

	void stop() {
		if (local != null) {
			local.stop(0);
			localExecutor.shutdown();
			local = null;
		}
		stopAp();
	}

	private HttpServer create(boolean secure, int port) throws Exception {
		InetSocketAddress address = camera.lanAddress == null
				? new InetSocketAddress(port) : new InetSocketAddress(camera.lanAddress, port);
		if (!secure) {
			return HttpServer.create(address, 0);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(TlsKey.PKCS12)), TlsKey.PASSWORD.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, TlsKey.PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}

	/** POST of a JSON object, answered with a JSON object. */
	private static final class Api implements HttpHandler {
		private final Function<Map<String, Object>, Map<String, Object>> answer;

		Api(Function<Map<String, Object>, Map<String, Object>> answer) {
			this.answer = answer;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			if (!exchange.getRequestMethod().equals("POST")) {
				send(exchange, 405, null);
				return;
			}
			Map<String, Object> request;
			try (InputStream in = exchange.getRequestBody()) {
				request = Camera.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException | IllegalArgumentException e) {
				Map<String, Object> reply = new LinkedHashMap<>();
				reply.put("status", "fail");
				reply.put("error", Camera.ERR_INVALID_ARG);
				reply.put("description", "bad request body");
				send(exchange, 400, reply);
				return;
			}
			send(exchange, 200, answer.apply(request));
		}
	}

	private static void send(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : Camera.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
