/*
 * Stand-in for the reward ad server, which can't be had here: a small program on the JDK's own
 * HTTP server that answers the SDK's requests for runs and tests. It checks each request's digest
 * with the key of its site (403 when wrong or the site is unknown), serves the offer wall and
 * campaign pages, redirects a click to a landing page of its own, serves the interstitial ad built
 * from the request's parameters, and records and prints each action. While a Retry-After is set,
 * the ad and action answers carry it.
 *
 * Start: java -cp target/classes adserver.AdServer PORT [RETRY_AFTER] SITE_ID=SITE_KEY...
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdServer {
	private final HttpServer server;
	private final Map<String, String> siteKeys = new ConcurrentHashMap<String, String>();
	private final List<Map<String, String>> actions = new CopyOnWriteArrayList<Map<String, String>>();
	private volatile String retryAfter;

	/**
	 * Starts serving on 127.0.0.1 at the port (0 picks a free one) for the sites and their keys.
	 */
	public AdServer(int port, Map<String, String> siteKeys) throws IOException {
		this.siteKeys.putAll(siteKeys);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> sites = new TreeMap<String, String>();
		String retry = null;
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				retry = args[i];
			} else {
				sites.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		AdServer adServer = new AdServer(Integer.parseInt(args[0]), sites);
		adServer.setRetryAfter(retry);
		System.out.println("Ad server stand-in at " + adServer.baseUrl() + " for sites " + sites.keySet());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Retry-After sent with each ad and action from now on, seconds or a date; null sends none. */
	public void setRetryAfter(String value) {
		retryAfter = value;
	}

	/** The actions recorded so far, each as the parameters that came with it. */
	public List<Map<String, String>> actions() {
		return Collections.unmodifiableList(actions);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String host = "//" + exchange.getRequestHeaders().getFirst("Host");
		if (path.equals("/check")) {
			send(exchange, 200, "ok");
			return;
		}
		Map<String, String> params = parse(query);
		if (path.equals("/landing")) {
			send(exchange, 200, page("Landing page of campaign " + params.get("campaign_id"), ""));
			return;
		}
		String[] parts = path.split("/");
		String type;
		String site;
		if (path.matches("/3\\.1\\.\\d+si")) {
			type = "si";
			site = params.get("site_id");
		} else if (parts.length == 3) {
			type = parts[1];
			site = parts[2];
		} else {
			send(exchange, 404, "unknown path");
			return;
		}
		String key = site == null ? null : siteKeys.get(site);
		int signed = query == null ? -1 : query.lastIndexOf("&digest=");
		if (key == null || signed < 0 || !query.substring(signed + 8).equals(digest(query.substring(0, signed), key))) {
			send(exchange, 403, "bad digest");
			return;
		}
		params.remove("digest");

		switch (type) {
		case "i":
		case "r":
			StringBuilder links = new StringBuilder();
			String campaign = params.get("campaign_id");
			for (String id : campaign != null ? new String[] {campaign} : new String[] {"1", "2", "3"}) {
				Map<String, String> click = new TreeMap<String, String>(params);
				click.put("campaign_id", id);
				links.append("<li><a href=\"greereward:").append(host).append("/c/").append(site).append('?')
						.append(sign(click, key)).append("\">Campaign ").append(id).append("</a></li>");
			}
			send(exchange, 200, page((type.equals("r") ? "Campaign " + campaign : "Offer wall") + " for media "
					+ params.get("media_id") + ", user " + params.get("identifier"), "<ul>" + links + "</ul>"));
			return;
		case "c":
			exchange.getResponseHeaders().set("Location", "http:" + host + "/landing?campaign_id="
					+ URLEncoder.encode(String.valueOf(params.get("campaign_id")), StandardCharsets.UTF_8));
			send(exchange, 302, "");
			return;
		case "si":
			Map<String, String> click = new TreeMap<String, String>(params);
			click.put("campaign_id", params.getOrDefault("campaign_id", "1"));
			sendWithRetryAfter(exchange, page("Ad of type " + params.get("type") + " for media " + params.get("media_id"),
					"<a href=\"http:" + host + "/c/" + site + "?" + sign(click, key) + "\">Get the reward</a>"));
			return;
		case "a":
			actions.add(params);
			System.out.println("action " + params);
			sendWithRetryAfter(exchange, "ok");
			return;
		default:
			send(exchange, 404, "unknown type");
		}
	}

	private void sendWithRetryAfter(HttpExchange exchange, String body) throws IOException {
		String value = retryAfter;
		if (value != null) {
			exchange.getResponseHeaders().set("Retry-After", value);
		}
		send(exchange, 200, body);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String page(String title, String body) {
		String text = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + text + "</title></head><body><h1>"
				+ text + "</h1>" + body + "</body></html>";
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new TreeMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** A query of the sorted parameters with its digest, as the server's own links carry. */
	private static String sign(Map<String, String> params, String key) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return query + "&digest=" + digest(query.toString(), key);
	}

	private static String digest(String query, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(query.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
