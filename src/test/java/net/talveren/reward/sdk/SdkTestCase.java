package net.talveren.reward.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs each test against the ad-server stand-in, with site 101 configured as an app would.
 */
abstract class SdkTestCase {
	protected AdServer server;
	protected Application app;
	protected Activity activity;
	/** Paths and queries asked of the test's own handler, see answer(). */
	protected final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
	/** Where each section pixel was headed, as the https proxy on this machine saw it. */
	protected final List<String> pixels = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer handler;
	private ServerSocket pixelProxy;

	@Before
	public void startServer() throws Exception {
		server = new AdServer(0, Map.of("101", "key101"));
		System.setProperty(GreeRewardUtil.BASE_URL_PROPERTY, server.baseUrl());
		GreeAdsReward.setAppInfo("101", "key101");
		GreeAdsReward.setDevMode(false);
		GreeAdsReward.setConversionIdForColAd(null);
		GreeAdsReward.setConversionIdForTargeting(null);
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The section pixel goes to a fixed https host: a proxy here takes it in its place.
		pixelProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(pixelProxy.getLocalPort()));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket pixel = pixelProxy.accept()) {
						pixels.add(new BufferedReader(new InputStreamReader(pixel.getInputStream())).readLine());
					}
				}
			} catch (IOException closed) {
				// The test is over.
			}
		}).start();
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
		pixelProxy.close();
		if (handler != null) {
			handler.stop(0);
		}
		System.clearProperty(GreeRewardUtil.BASE_URL_PROPERTY);
	}

	/**
	 * Points the SDK at a server of the test's own that answers every request with the status,
	 * and with a Location of that path on itself when one is given; returns its base URL.
	 */
	protected String answer(int status, String location) throws Exception {
		handler = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + handler.getAddress().getPort();
		handler.createContext("/", exchange -> {
			answered.add(exchange.getRequestURI().toString());
			if (location != null) {
				exchange.getResponseHeaders().set("Location", base + location);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		handler.start();
		System.setProperty(GreeRewardUtil.BASE_URL_PROPERTY, base);
		return base;
	}

	/** A Retry-After in its HTTP-date form, ten minutes from now. */
	protected static String httpDateInTenMinutes() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(System.currentTimeMillis() + 600000));
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected Intent nextStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The URL that the layout's WebView was asked to load, once it has been. */
	protected static Uri loadedUrl(View root) throws InterruptedException {
		ShadowWebView web = shadowOf(find(root, WebView.class));
		waitFor(() -> web.getLastLoadedUrl() != null);
		return Uri.parse(web.getLastLoadedUrl());
	}

	/** The status with which the stand-in answers the URL. */
	protected static int status(Uri url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection.getResponseCode();
	}

	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
