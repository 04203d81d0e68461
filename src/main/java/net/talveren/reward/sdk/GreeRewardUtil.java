package net.talveren.reward.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the SDK: logging, stored keys and dates, the environment checks, and the
 * signed requests to the reward server.
 */
public final class GreeRewardUtil {
	/**
	 * The Java system property that points the SDK at another server, such as a local stand-in,
	 * in place of the production or sandbox server.
	 */
	public static final String BASE_URL_PROPERTY = "net.talveren.reward.sdk.baseUrl";
	private static final String PRODUCTION_URL = "https://rwrd.socdm.com";
	private static final String SANDBOX_URL = "https://sandbox.rwrd.socdm.com";
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss Z";

	private GreeRewardUtil() {
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logWarning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logError(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	/**
	 * Keeps what is stored for the sandbox apart from what is stored for production.
	 */
	static String getKeySuffix() {
		return GreeRewardState.isSandbox() ? "sandbox" : "production";
	}

	/**
	 * The preference under which the interstitial's Retry-After time is stored.
	 */
	static String getPreferenceKey() {
		return "greereward_interstitial_retry_after_" + getKeySuffix();
	}

	static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
	}

	/**
	 * Reads a date written by formatDate; null for any other text.
	 */
	static Date parseDate(String text) {
		try {
			return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The time that a Retry-After value names: a number of seconds from now, or an HTTP-date such
	 * as "Wed, 16 Dec 2026 22:00:00 GMT"; null for any other text.
	 */
	static Date parseRetryAfter(String value) {
		try {
			return new Date(new Date().getTime() + Long.parseLong(value) * 1000);
		} catch (NumberFormatException e) {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value, new ParsePosition(0));
		}
	}

	/**
	 * An open URI that launched the app names both a scheme and a host.
	 */
	static boolean isValidOpenUri(Uri uri) {
		return uri.getScheme() != null && uri.getHost() != null;
	}

	static boolean isSupportedOsVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 2 (landscape) when the device is held in landscape, else 1 (portrait).
	 */
	static int getDefaultLayoutMode(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 2;
		}
		return 1;
	}

	/**
	 * Whether the app carries Google Play services' advertising id client.
	 */
	static boolean isGooglePlayServicesAvailable() {
		try {
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The parameters every request carries: the site id, and the custom data when sendAction was
	 * given some.
	 */
	static SortedMap<String, String> buildBaseParameters(Context context) {
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put("site_id", GreeRewardState.getSiteId());
		if (GreeRewardState.getCustomData() != null) {
			params.put("custom_data", GreeRewardState.getCustomData());
		}
		return params;
	}

	/**
	 * The path of a request of the given type ("i", "r", "c" or "a") for a site.
	 */
	static String buildApiUrl(String type, String siteId) {
		return "/" + type + "/" + siteId;
	}

	/**
	 * The server's URL for the path with the sorted parameters, URL-encoded, followed by "digest":
	 * the hex HMAC-SHA256 of that query under the site key. Parameters without a value are left
	 * out.
	 */
	static String buildSignedUrl(String path, SortedMap<String, String> params, String key) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
		}
		StringBuilder digest = new StringBuilder();
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			for (byte b : mac.doFinal(query.toString().getBytes(StandardCharsets.UTF_8))) {
				digest.append(String.format("%02x", b));
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return getBaseUrl() + path + "?" + query + "&digest=" + digest;
	}

	/**
	 * An image view showing the base64-encoded PNG; empty when the text can't be decoded.
	 */
	static ImageView imageViewFromBase64(Context context, String base64) {
		ImageView view = new ImageView(context);
		try {
			byte[] png = Base64Codec.decode(base64);
			view.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
		} catch (IOException e) {
			logError("GreeRewardUtil", "imageViewFromBase64", e);
		}
		return view;
	}

	/**
	 * The production or the sandbox server, unless the system property BASE_URL_PROPERTY names
	 * another.
	 */
	static String getBaseUrl() {
		return System.getProperty(BASE_URL_PROPERTY, GreeRewardState.isSandbox() ? SANDBOX_URL : PRODUCTION_URL);
	}

	static String getCheckUrl() {
		return getBaseUrl() + "/check";
	}
}
