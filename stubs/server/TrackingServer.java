/*
 * Stand-in for the tracking server, which can't be had here: a small HTTP server for this
 * machine. "status" answers {"packetStatus":…,"adMethod":…} for the app named by the auth header,
 * from the app table given at start; every other path decrypts the packet's xa parameter with
 * the SDK's key and prints the function (the path's last segment) and its parameters. Requests
 * of an app not in the table are answered 404.
 * Run: java -cp target/classes server.TrackingServer PORT ACCESSCODE=PACKETSTATUS,ADMETHOD ...
 * Tests start it in-process and read what arrived with poll().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class TrackingServer {

	/** The key the SDK encrypts xa with, shared by SDK and server. */
	private static final byte[] KEY = "PvTrackingSdkKey".getBytes(StandardCharsets.UTF_8);

	/** A request as it arrived: its function and its parameters, decrypted and decoded. */
	public static final class Packet {
		public final String function;
		public final Map<String, String> params;

		Packet(String function, Map<String, String> params) {
			this.function = function;
			this.params = params;
		}

		@Override
		public String toString() {
			return function + " " + params;
		}
	}

	private final HttpServer http;
	private final Map<String, String> apps = new ConcurrentHashMap<>();
	private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();

	private TrackingServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on the port (0: any free one) of 127.0.0.1. */
	public static TrackingServer start(int port) throws IOException {
		return new TrackingServer(port);
	}

	public static void main(String[] args) throws IOException {
		TrackingServer server = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] app = args[i].split("[=,]");
			server.putApp(app[0], app[1], Integer.parseInt(app[2]));
		}
		System.out.println("tracking server on " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void putApp(String accessCode, String packetStatus, int adMethod) {
		apps.put(accessCode, "{\"packetStatus\":\"" + packetStatus + "\",\"adMethod\":" + adMethod + "}");
	}

	/** The next request that arrived, or null when none arrives within the time. */
	public Packet poll(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String function = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new LinkedHashMap<>();
		String auth = exchange.getRequestHeaders().getFirst("auth");
		String app = auth == null ? null : apps.get(auth);
		String answer;
		int code = 200;
		try {
			if ("status".equals(function)) {
				params.put("auth", auth);
				answer = app;
			} else {
				String xa = parse(exchange.getRequestURI().getRawQuery()).get("xa");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
				params.putAll(parse(new String(cipher.doFinal(Base64.getDecoder().decode(xa)), StandardCharsets.UTF_8)));
				answer = app == null ? null : "OK";
			}
			if (answer == null) {
				code = 404;
				answer = "unknown app";
			}
		} catch (Exception e) {
			code = 400;
			answer = "bad packet: " + e;
		}
		Packet packet = new Packet(function, params);
		System.out.println(packet + " -> " + code + " " + answer);
		received.add(packet);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
