/*
 * Checks the offer wall and campaign paths of GreeAdsReward: the activities they start, the
 * layouts they return, and the signed URL each web view loads. Requests are checked by path and
 * query parameters, and a URL signed with the wrong key must get 403. Further tests cover the back
 * key, close buttons, the loading spinner, the error page by locale, link handling, the sandbox
 * host and checkConnect.
 */
package net.talveren.reward.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends SdkTestCase {

	/** Starts the activity that GreeAdsReward asked for, with the intent it was given. */
	private Activity startedPromotion(Class<? extends Activity> expected) throws Exception {
		// Fails unless GreeAdsReward started the expected activity. The activity is then built
		// from that very intent and brought through setup.
		Intent intent = nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static View content(Activity shown) {
		return shown.findViewById(android.R.id.content);
	}

	@Test
	public void offerwallLoadsSignedWallAndCloses() throws Exception {
		GreeAdsReward.showOfferwall(activity, 7, "user 1");
		Activity wall = startedPromotion(GreeRewardPromotionActivity.class);

		// The offer wall is an "i" request for site 101 that the server accepts with 200. "user 1"
		// keeps its space once the encoded query is parsed back.
		Uri url = loadedUrl(content(wall));
		assertEquals("/i/101", url.getPath());
		assertEquals("7", url.getQueryParameter("media_id"));
		assertEquals("user 1", url.getQueryParameter("identifier"));
		assertEquals("101", url.getQueryParameter("site_id"));
		assertEquals(200, status(url));

		ShadowWebView web = shadowOf(find(content(wall), WebView.class));
		// With history to go back to, the back key is consumed and steps the web view back exactly
		// once.
		web.setCanGoBack(true);
		assertTrue(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());

		find(content(wall), ImageButton.class).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void requestSignedWithAnotherKeyIsRefused() throws Exception {
		// Signing with a key the server does not hold gives a digest it refuses with 403.
		GreeAdsReward.setAppInfo("101", "another key");
		Uri url = loadedUrl(GreeAdsReward.getOfferwallLayout(activity, 7, "user1"));
		assertEquals(403, status(url));
	}

	@Test
	public void sandboxPicksSandboxServer() throws Exception {
		// Clearing BASE_URL_PROPERTY lets getBaseUrl pick the server by the sandbox flag. The
		// sandbox host must start with "sandbox." and differ from the production host.
		System.clearProperty(GreeRewardUtil.BASE_URL_PROPERTY);
		GreeAdsReward.setAppInfo("101", "key101", true);
		String sandbox = loadedUrl(GreeAdsReward.getOfferwallLayout(activity, 7, "user1")).getHost();
		GreeAdsReward.setAppInfo("101", "key101");
		String production = loadedUrl(GreeAdsReward.getOfferwallLayout(activity, 7, "user1")).getHost();
		assertTrue(sandbox.startsWith("sandbox."));
		assertNotEquals(sandbox, production);
	}

	@Test
	public void offerwallFullyIsFullScreenInOverviewMode() throws Exception {
		// showOfferwallFully turns on overview mode, so the window gets FLAG_FULLSCREEN and the
		// web view loads with overview mode and a wide viewport.
		GreeAdsReward.showOfferwallFully(activity, 7, "user1");
		Activity wall = startedPromotion(GreeRewardPromotionActivity.class);

		assertTrue((wall.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		WebView web = find(content(wall), WebView.class);
		assertTrue(web.getSettings().getLoadWithOverviewMode());
		assertTrue(web.getSettings().getUseWideViewPort());
		assertEquals("/i/101", loadedUrl(web).getPath());
	}

	@Test
	public void offerwallLayoutLoadsAndShowsAndHides() throws Exception {
		// getOfferwallLayout returns a plain layout that loads at once. Hiding and showing set
		// GONE and VISIBLE, with or without an animation.
		View layout = GreeAdsReward.getOfferwallLayout(activity, 7, "user1");
		assertTrue(layout instanceof GreeRewardPromotionLayoutPlain);
		assertEquals(200, status(loadedUrl(layout)));

		GreeRewardPromotionLayoutPlain plain = (GreeRewardPromotionLayoutPlain) layout;
		plain.hidePromotionView();
		assertEquals(View.GONE, plain.getVisibility());
		plain.showPromotionView(new AlphaAnimation(0, 1));
		assertEquals(View.VISIBLE, plain.getVisibility());
		plain.hidePromotionView(new AlphaAnimation(1, 0));
		assertEquals(View.GONE, plain.getVisibility());
	}

	@Test
	public void greeLayoutHasHeaderCloseButtonWithStates() throws Exception {
		GreeAdsReward.showOfferwallByGreeLayout(activity, 7, "user1");
		Activity wall = startedPromotion(GreeRewardPromotionActivityForGree.class);
		View layout = content(wall);
		assertTrue(find(layout, PromotionView.class) != null);
		assertEquals("/i/101", loadedUrl(layout).getPath());

		ImageButton close = find(layout, ImageButton.class);
		// The close button's background is a state list: index 0 for pressed, 1 for focused, and 2
		// as the fallback for any other state.
		StateListDrawable states = (StateListDrawable) close.getBackground();
		assertEquals(0, states.findStateDrawableIndex(new int[] {android.R.attr.state_pressed}));
		assertEquals(1, states.findStateDrawableIndex(new int[] {android.R.attr.state_focused}));
		assertEquals(2, states.findStateDrawableIndex(new int[0]));
		close.performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void spinnerShowsOnPageStartAndHidesWhenFinished() throws Exception {
		GreeAdsReward.showOfferwallByGreeLayout(activity, 7, "user1");
		View layout = content(startedPromotion(GreeRewardPromotionActivityForGree.class));
		WebView web = find(layout, WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		ProgressBar spinner = find(layout, ProgressBar.class);

		// The spinner hides when a page finishes loading and shows again when the next page
		// starts.
		client.onPageFinished(web, "http://127.0.0.1/i/101");
		assertEquals(View.GONE, spinner.getVisibility());
		client.onPageStarted(web, "http://127.0.0.1/next", null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}

	@Test
	public void campaignIsRequestedAsR() throws Exception {
		// A campaign is an "r" request carrying campaign_id; the layout form below makes the same
		// request.
		GreeAdsReward.showCampaign(activity, 7, "user1", 55);
		Uri url = loadedUrl(content(startedPromotion(GreeRewardPromotionActivity.class)));
		assertEquals("/r/101", url.getPath());
		assertEquals("55", url.getQueryParameter("campaign_id"));
		assertEquals(200, status(url));
	}

	@Test
	public void campaignLayoutIsRequestedAsR() throws Exception {
		Uri url = loadedUrl(GreeAdsReward.getCampaignLayout(activity, 7, "user1", 55));
		assertEquals("/r/101", url.getPath());
		assertEquals("55", url.getQueryParameter("campaign_id"));
		assertEquals(200, status(url));
	}

	@Test
	public void clickCampaignGoesToBrowser() throws Exception {
		// A click campaign opens a "c" request in the browser, which the server answers with 302.
		// The activity finishes, and its web view is never given a URL.
		GreeAdsReward.clickCampaign(activity, 7, "user1", 55);
		Activity click = startedPromotion(GreeRewardPromotionActivity.class);

		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("/c/101", browser.getData().getPath());
		assertEquals("55", browser.getData().getQueryParameter("campaign_id"));
		assertEquals(302, status(browser.getData()));
		assertTrue(click.isFinishing());
		assertEquals(null, shadowOf(find(content(click), WebView.class)).getLastLoadedUrl());
	}

	/** The error page that the layout shows for a failed load, under the locale in force. */
	private String errorPage() {
		// Built in a newly created activity on each call. After error -2 is reported, the page
		// must be loaded with the failing URL as both base and history URL.
		WebView web = find(GreeAdsReward.getOfferwallLayout(
				Robolectric.buildActivity(Activity.class).setup().get(), 7, "user1"), WebView.class);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "http://127.0.0.1/failed");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("http://127.0.0.1/failed", page.baseUrl);
		assertEquals("http://127.0.0.1/failed", page.historyUrl);
		assertFalse(page.data.isEmpty());
		return page.data;
	}

	@Test
	public void loadErrorShowsErrorPageByLocale() {
		String other = errorPage();
		// Switching the qualifiers to Japanese must give a page different from the one for the
		// default locale.
		RuntimeEnvironment.setQualifiers("ja-rJP");
		assertNotEquals(other, errorPage());
	}

	@Test
	public void linksStayOrOpenInBrowser() throws Exception {
		WebView web = find(GreeAdsReward.getOfferwallLayout(activity, 7, "user1"), WebView.class);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// An https link stays in the web view. A greerewards link is taken over and opened in the
		// browser with its scheme turned into https.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/next"));
		assertTrue(client.shouldOverrideUrlLoading(web, "greerewards://127.0.0.1/c/101?campaign_id=1"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1/c/101?campaign_id=1", browser.getDataString());
	}

	@Test
	public void checkConnectReachesCheckUrl() throws Exception {
		GreeRewardPromotionLayoutPlain layout = new GreeRewardPromotionLayoutPlain(activity);
		// checkConnect is true while the check URL answers normally and false once the server
		// answers 404.
		assertTrue(layout.checkConnect());
		answer(404, null);
		assertFalse(layout.checkConnect());
	}
}
