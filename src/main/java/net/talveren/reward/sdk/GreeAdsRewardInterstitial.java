/*
 * Fetches an interstitial ad page over HTTP and shows it in a full-screen activity, reporting each
 * stage to a GreeAdsRewardListener. The static init starts loading: it may first request the
 * advertising ID, then createAndLoadUrl builds a signed URL with makeUrl and runs UrlLoadTask from
 * the main looper. The task records any Retry-After time in default SharedPreferences, which
 * GreeAdsReward.showInterstitial checks before a later load. On a successful response it
 * relaunches this class with the page body as an extra, and onCreate renders it in an
 * InterstitialView that closes on touch. The loading steps and the activity share state through
 * static fields, so rlistener must be set before init is called.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.SortedMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class performs screen transitions corresponding to the result information
 * and displaying the interstitial advertisement.
 */
public class GreeAdsRewardInterstitial extends Activity {
	/**
	 * Static so that onCreate can set it and the instance method onKeyDown can read it; each
	 * onCreate replaces it with a new view.
	 */
	private static InterstitialView interstitialView;
	/**
	 * Read without a null check by createAndLoadUrl, the touch listener and onPause, so it must be
	 * assigned before any of them runs.
	 */
	public static GreeAdsRewardListener rlistener;
	private static Context appContext;
	private static IdfaClient idfaClient;

	public GreeAdsRewardInterstitial() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Both stay empty when the intent has no extras, so the view then loads an empty page.
		String adContent = "";
		String baseUrl = "";
		if (extras != null) {
			adContent = extras.getString("adContent");
			baseUrl = extras.getString("baseUrl");
		}
		interstitialView = new InterstitialView(this, GreeRewardState.getOrientation());
		interstitialView.setOrientation(LinearLayout.VERTICAL);
		interstitialView.setRewardListener(rlistener);
		interstitialView.setOnTouchListener(new TouchCloseListener(this));
		interstitialView.loadContent(adContent);
		setContentView(interstitialView);

		// Orientation value 1 locks portrait and 2 locks landscape; any other value leaves the
		// orientation free.
		switch (GreeRewardState.getOrientation()) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Called on every pause, including a pause from finish() after a touch, so the close
		// events come in the order WillClose, then DidClose.
		rlistener.onGreeAdsRewardInterstitialViewDidClose();
	}

	final static class TouchCloseListener implements View.OnTouchListener {
		private GreeAdsRewardInterstitial owner;

		public TouchCloseListener(GreeAdsRewardInterstitial owner) {
			this.owner = owner;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch event, including the first ACTION_DOWN, closes the ad. Returning false
			// leaves the event unconsumed, so the view's own touch handling still sees it.
			rlistener.onGreeAdsRewardInterstitialViewWillClose();
			owner.finish();
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads the promotion.
	 *
	 * @param context Context interface.
	 */
	public static void init(Context context) {
		appContext = context;

		// When Play Services are available, both ID callbacks go on to createAndLoadUrl, so a
		// failed ID lookup only drops the idfa parameter from the URL.
		if (GreeRewardUtil.isGooglePlayServicesAvailable()) {
			idfaClient = new IdfaClient(appContext, new IdfaClient.IdfaCallback() {
				@Override
				public void onRequestIDFAComplete(AdvertisingIdClient.Info adInfo) {
					createAndLoadUrl();
				}

				@Override
				public void onRequestIDFAFailed() {
					createAndLoadUrl();
				}
			});
			idfaClient.requestAdvertisingId();
		}
		else {
			createAndLoadUrl();
		}
	}

	/**
	 * Create url for promotion.
	 *
	 */
	public static void createAndLoadUrl() {
		final String url = makeUrl(appContext, "si");
		GreeRewardUtil.logDebug("GreeAdsRewardInterstitial", "url: " + url);
		// The WebView that supplies the user agent is created on the main looper, and the task is
		// started from there as well.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(appContext);
				WebSettings settings = webView.getSettings();
				String ua = settings.getUserAgentString();
				if (GreeRewardUtil.isNetworkAvailable(appContext)) {
					UrlLoadTask task = new UrlLoadTask(appContext, rlistener);
					task.execute(url, ua);
				} else {
					rlistener.onGreeAdsRewardInterstitialLoadFailed();
				}
			}
		});
		// Fired right after the post, without waiting for the posted load, so it can come before
		// LoadFailed or WillAppear.
		rlistener.onGreeAdsRewardInterstitialStartLoading();
	}

	@Override
	public String toString() {
		return "GreeAdsRewardInterstitial";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case (KeyEvent.KEYCODE_BACK):
			// The back key goes to the view first. Only when the view does not handle it does the
			// default handling run and close the activity.
			if (interstitialView.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Convert InputStream to String.
	 *
	 * @param is InputStream from HttpResponse.
	 * @return String of the response contents.
	 */
	public static String convertToString(InputStream is) {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line ends with "\n", including the last, so the body "a\nb" comes back as
				// "a\nb\n". An IOException stops the read and returns the text gathered so far.
				sb.append(line + "\n");
			}
		} catch (IOException ex) {
			// do nothing
		}
		return sb.toString();
	}

	/**
	 * create url for promotion.
	 *
	 * @param context Context interface.
	 * @return created url string.
	 */
	protected static String makeUrl(Context context, String typePage) {
		SortedMap<String, String> paramMap = GreeRewardUtil.buildBaseParameters(context);
		paramMap.put("identifier", GreeRewardState.getIdentifier());
		paramMap.put("media_id", String.valueOf(GreeRewardState.getMediaId()));
		paramMap.put("type", String.valueOf(GreeRewardState.getType()));
		// A campaign ID of 0 means unset and is left out of the query.
		if (GreeRewardState.getCampaignId() != 0) {
			paramMap.put("campaign_id", String.valueOf(GreeRewardState.getCampaignId()));
		}
		// The idfa parameter is added only when the ID client was created in init and an ID was
		// obtained.
		if (idfaClient != null && IdfaClient.getAdvertisingId() != null) {
			paramMap.put("idfa", IdfaClient.getAdvertisingId());
		}

		StringBuilder sb = new StringBuilder();
		// For example, a version of 2 with typePage "si" gives the path "/3.1.2si".
		sb.append("/3.1.").append(GreeRewardState.getVersion());
		sb.append(typePage);

		return GreeRewardUtil.buildSignedUrl(sb.toString(), paramMap, GreeRewardState.getSiteKey());
	}

	public static void startActivity(Context context, String className, String adContent, String baseUrl) {
		try {
			Class<?> activityClass = Class.forName(className, true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("adContent", adContent);
			intent.putExtra("baseUrl", baseUrl);
			// Required because the context may be an application context rather than an activity.
			// A missing class is only logged and nothing is shown.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsRewardInterstitial", "start interstitial", ex);
		}
	}

	/**
	 * UrlLoadTask is Asynctask class for promotion page loading.
	 *
	 */
	public final static class UrlLoadTask extends AsyncTask<String, Void, String> {
		private Context context;
		private GreeAdsRewardListener listener;

		public UrlLoadTask(Context context, GreeAdsRewardListener listener) {
			super();
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String ua = params[1];
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, ua);
			// Redirects are turned off, so a 3xx reply is treated as a final response.
			HttpClientParams.setRedirecting(httpParams, false);
			int timeout = GreeRewardState.getTimeout();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();

				// save retry-after time.
				Header retryAfterHeader = response.getFirstHeader("Retry-After");
				if (retryAfterHeader != null) {
					String retryAfter = retryAfterHeader.getValue();
					// Retry-After is read as seconds or as an HTTP-date. A value of 60 stores the
					// time now + 60000 ms.
					Date availableRetryTime = GreeRewardUtil.parseRetryAfter(retryAfter);
					String form = GreeRewardUtil.formatDate(availableRetryTime);

					// The time is saved before the status is checked, so a Retry-After on a failed
					// response still holds back later showInterstitial calls until that time.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(GreeRewardUtil.getPreferenceKey(), form);
					editor.commit();
					GreeRewardUtil.logDebug("retry-after: ", retryAfter);
				}

				// Status 200 counts as success and 203 as failure. A 3xx also passes, and its body
				// is shown as the ad. Any status of 400 or above fails.
				if ((status < 400 && status != HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION)) {
					InputStream is = response.getEntity().getContent();
					String adContent = convertToString(is);
					// Starts a second instance of this same class, whose onCreate renders the
					// downloaded content.
					startActivity(this.context, "net.talveren.reward.sdk.GreeAdsRewardInterstitial", adContent, url);
					this.listener.onGreeAdsRewardInterstitialViewWillAppear();
				} else {
					this.listener.onGreeAdsRewardInterstitialLoadFailed();
				}
			} catch (ClientProtocolException ex) {
				this.listener.onGreeAdsRewardInterstitialLoadFailed();
				GreeRewardUtil.logError("GreeAdsRewardInterstitial", "getUrl", ex);
			} catch (IOException ex) {
				this.listener.onGreeAdsRewardInterstitialLoadFailed();
				GreeRewardUtil.logError("GreeAdsRewardInterstitial", "XgetUrl", ex);
			} finally {
				// Runs on success and on failure alike. The return value is always null because
				// the result is delivered by starting the activity.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
	}
}
