/*
 * Drives GreeAdsReward.showInterstitial and the GreeAdsRewardInterstitial activity it starts,
 * recording each listener callback by name. A fetched ad arrives as the started intent, whose
 * baseUrl extra is the signed request and adContent the HTML; showFetchedAd builds the activity
 * from that intent. The tests cover callback order, the request each overload builds, Retry-After
 * blocking and dev mode, load failures, links tapped in the ad, and how UnityRewardListener
 * forwards callbacks.
 */
package net.talveren.reward.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.talveren.reward.sdk.unity.UnityRewardListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends SdkTestCase {
	/**
	 * Synchronized so the polling in waitToHear and callbacks made on other threads share one
	 * list.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/** Records the name of each callback it hears, shortened to what follows "Interstitial". */
	private final GreeAdsRewardListener listener = (GreeAdsRewardListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {GreeAdsRewardListener.class},
			(proxy, method, args) -> heard.add(method.getName().replace("onGreeAdsRewardInterstitial", "")));

	/** Shows the ad that the SDK fetched, as the started activity does. */
	private ActivityController<GreeAdsRewardInterstitial> showFetchedAd() throws Exception {
		Intent intent = nextStarted();
		// Fails unless the started intent targets the interstitial activity.
		assertEquals(GreeAdsRewardInterstitial.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the ad is shown as it
		// would be on screen.
		return Robolectric.buildActivity(GreeAdsRewardInterstitial.class, intent).setup();
	}

	private void waitToHear(String callback) throws InterruptedException {
		waitFor(() -> heard.contains(callback));
	}

	@Test
	public void interstitialIsFetchedShownAndClosed() throws Exception {
		// CampaignType.ALL goes out as type 3 for site 101, and the path is "/3.1." with version 2
		// followed by "si".
		GreeAdsReward.showInterstitial(activity, 7, "user1", GreeAdsReward.CampaignType.ALL, listener);
		waitToHear("ViewWillAppear");
		ActivityController<GreeAdsRewardInterstitial> ad = showFetchedAd();

		Uri request = Uri.parse(ad.getIntent().getStringExtra("baseUrl"));
		assertEquals("/3.1.2si", request.getPath());
		assertEquals("3", request.getQueryParameter("type"));
		assertEquals("101", request.getQueryParameter("site_id"));
		String html = ad.getIntent().getStringExtra("adContent");
		assertTrue(html, html.contains("Ad of type 3 for media 7"));
		WebView web = find(ad.get().getWindow().getDecorView(), WebView.class);
		// The web view is given the adContent HTML itself rather than a URL to fetch.
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

		// The close button finishes the activity. After pause, the five callbacks must have
		// arrived in exactly this order.
		find(ad.get().getWindow().getDecorView(), ImageButton.class).performClick();
		assertTrue(ad.get().isFinishing());
		ad.pause();
		assertEquals(Arrays.asList("StartLoading", "ViewWillAppear", "ViewDidAppear", "ViewWillClose", "ViewDidClose"), heard);
	}

	@Test
	public void everyOverloadRequestsItsCampaignAndType() throws Exception {
		// Each overload builds its own request. The plain one sends no campaign_id, the campaign
		// one sends 5, the listener one sends type 0, and XPROMOTION sends type 2 along with the
		// identifier.
		GreeAdsReward.showInterstitial(activity, 7, "user1");
		Uri plain = Uri.parse(nextStarted().getStringExtra("baseUrl"));
		GreeAdsReward.showInterstitial(activity, 7, "user1", 5);
		Uri campaign = Uri.parse(nextStarted().getStringExtra("baseUrl"));
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		Uri withListener = Uri.parse(nextStarted().getStringExtra("baseUrl"));
		GreeAdsReward.showInterstitial(activity, 7, "user1", GreeAdsReward.CampaignType.XPROMOTION, listener);
		Uri typed = Uri.parse(nextStarted().getStringExtra("baseUrl"));

		assertEquals(null, plain.getQueryParameter("campaign_id"));
		assertEquals("5", campaign.getQueryParameter("campaign_id"));
		assertEquals("0", withListener.getQueryParameter("type"));
		assertEquals("2", typed.getQueryParameter("type"));
		assertEquals("user1", typed.getQueryParameter("identifier"));
	}

	@Test
	public void retryAfterBlocksNextCallUnlessDevMode() throws Exception {
		// A Retry-After of 600 seconds on the first fetch blocks the second call before any
		// callback. setDevMode(true), which sets skipRetryCheck, lets the third call through.
		server.setRetryAfter("600");
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		nextStarted();
		waitToHear("ViewWillAppear");
		heard.clear();

		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		Thread.sleep(500);
		assertEquals(Collections.emptyList(), heard);
		GreeAdsReward.setDevMode(true);
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		nextStarted();
		assertTrue(heard.contains("StartLoading"));
	}

	@Test
	public void retryAfterAsHttpDateAlsoBlocksNextCall() throws Exception {
		// The same block when Retry-After is an HTTP-date ten minutes ahead.
		server.setRetryAfter(httpDateInTenMinutes());
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		waitToHear("ViewWillAppear");
		nextStarted();
		heard.clear();

		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		Thread.sleep(500);
		assertEquals(Collections.emptyList(), heard);
	}

	@Test
	public void refusedDigestStatus203AndNoNetworkFailToLoad() throws Exception {
		// Three failures are each reported as LoadFailed: a digest signed with a key the server
		// refuses, a 203 answer, and no active network. Only one request is ever answered, and no
		// ad activity is started.
		GreeAdsReward.setAppInfo("101", "another key");
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		waitToHear("LoadFailed");

		heard.clear();
		answer(203, null);
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		waitToHear("LoadFailed");
		assertTrue(answered.get(0).startsWith("/3.1.2si?"));

		heard.clear();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		waitToHear("LoadFailed");
		assertEquals(1, answered.size());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void linkInAdOpensBrowserAndCloses() throws Exception {
		GreeAdsReward.showInterstitial(activity, 7, "user1", listener);
		ActivityController<GreeAdsRewardInterstitial> ad = showFetchedAd();
		WebView web = find(ad.get().getWindow().getDecorView(), WebView.class);

		// A tapped link is taken over: the client returns true, starts a VIEW intent for the same
		// URL and closes the ad, which reports ViewWillClose and finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/c/101?campaign_id=1"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/c/101?campaign_id=1", browser.getDataString());
		assertTrue(heard.contains("ViewWillClose"));
		assertTrue(ad.get().isFinishing());
	}

	@Test
	public void unityListenerSendsEachCallbackToGameObject() throws Exception {
		// UnityRewardListener sends each callback to the object named in its constructor. The test
		// reads those sends from the UnityPlayer log tag and waits for the two that come before
		// the ad is shown.
		GreeAdsReward.showInterstitial(activity, 7, "user1", new UnityRewardListener("Rewards"));
		waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").size() == 2);
		showFetchedAd();
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			sent.add(item.msg);
		}
		assertEquals(Arrays.asList("Rewards.onGreeAdsRewardInterstitialStartLoading()",
				"Rewards.onGreeAdsRewardInterstitialViewWillAppear()",
				"Rewards.onGreeAdsRewardInterstitialViewDidAppear()"), sent);

		// A listener made with a null name sends nothing, so the count stays at three.
		new UnityRewardListener(null).onGreeAdsRewardInterstitialLoadFailed();
		assertEquals(3, ShadowLog.getLogsForTag("UnityPlayer").size());
	}
}
