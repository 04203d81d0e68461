/*
 * Exercises GreeAdsReward.sendAction under Robolectric, checking what reached the server, what was
 * stored in the default shared preferences and which activity was started. Results show up after
 * the call returns, so the checks poll with waitFor. To show that nothing more was sent, they
 * sleep half a second before counting the recorded actions.
 */
package net.talveren.reward.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Map;

import net.talveren.reward.sdk.unity.RewardPlayerActvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest extends SdkTestCase {
	/**
	 * The conversion page opened for redirect and targeting conversions, with the conversion id
	 * appended and the return URL passed as c_url.
	 */
	private static final String BRIDGE = "http://rwrd.socdm.com/cv.html?cvid=";

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The success flag's key for site 101, campaign 55 and the advertisement, under the
	 * "production" suffix that getKeySuffix gives while the sandbox is off.
	 */
	private static String successKey(String advertisement) {
		return "greereward_action_success_flag_101_55_" + advertisement + "_production";
	}

	@Test
	public void actionIsSentOnceThenAnsweredFromStore() throws Exception {
		// A null return URL with custom data "data 1", which must reach the server as custom_data.
		assertTrue(GreeAdsReward.sendAction(app, "55", "install", null, "data 1"));
		waitFor(() -> prefs().getBoolean(successKey("install"), false));
		Map<String, String> action = server.actions().get(0);
		assertEquals("55", action.get("campaign_id"));
		assertEquals("install", action.get("advertisement"));
		assertEquals("data 1", action.get("custom_data"));
		assertEquals("101", action.get("site_id"));
		assertNotNull(action.get("idfa"));
		waitFor(() -> !pixels.isEmpty());
		assertEquals("CONNECT tg.socdm.com:443 HTTP/1.1", pixels.get(0));

		// Once the success flag is stored, a repeat call still returns true but sends nothing, so
		// the count stays at one.
		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		Thread.sleep(500);
		assertEquals(1, server.actions().size());
	}

	@Test
	public void nothingIsSentWithoutCampaignSiteInfoOrNetwork() throws Exception {
		// A campaign id of "0", a null site id and key, and no active network each make the call
		// return false with nothing sent.
		assertFalse(GreeAdsReward.sendAction(app, "0", "install"));
		GreeAdsReward.setAppInfo(null, null);
		assertFalse(GreeAdsReward.sendAction(app, "55", "install"));
		GreeAdsReward.setAppInfo("101", "key101");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(GreeAdsReward.sendAction(app, "55", "install"));
		Thread.sleep(500);
		assertTrue(server.actions().isEmpty());
	}

	@Test
	public void retryAfterSetsLimitDateThatBlocksNextCall() throws Exception {
		// A Retry-After of 600 seconds stores a limit date and leaves the success flag unset. The
		// next call is refused before sending, even though the server no longer asks for a wait.
		server.setRetryAfter("600");
		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		waitFor(() -> prefs().contains("greereward_limit_of_return_app_101_55_install_production"));
		assertFalse(prefs().getBoolean(successKey("install"), false));

		server.setRetryAfter(null);
		assertFalse(GreeAdsReward.sendAction(app, "55", "install"));
		Thread.sleep(500);
		assertEquals(1, server.actions().size());
	}

	@Test
	public void retryAfterAsHttpDateAlsoSetsLimitDate() throws Exception {
		// The same limit, here from an HTTP-date ten minutes ahead, which parseRetryAfter reads
		// when the value is not a number.
		server.setRetryAfter(httpDateInTenMinutes());
		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		waitFor(() -> prefs().contains("greereward_limit_of_return_app_101_55_install_production"));
		assertFalse(GreeAdsReward.sendAction(app, "55", "install"));
	}

	@Test
	public void openUrlSendsAgainAndErrorClearsSuccess() throws Exception {
		// With the success flag already set, a call from an activity launched by an open URI still
		// goes out as an "a" request carrying open_url. The 500 answer then clears the flag.
		prefs().edit().putBoolean(successKey("install"), true).commit();
		answer(500, null);
		Activity opened = Robolectric.buildActivity(Activity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://reward/done"))).setup().get();

		assertTrue(GreeAdsReward.sendAction(opened, "55", "install"));
		waitFor(() -> !prefs().getBoolean(successKey("install"), true));
		assertTrue(answered.get(0), answered.get(0).startsWith("/a/101?") && answered.get(0).contains("open_url=myapp"));
	}

	@Test
	public void redirectOpensBridgeThenLocationAndThirdQuickOneGoesToErrorPage() throws Exception {
		// The server redirects with 307 to /w/landing; location is what answer returns followed by
		// that path.
		String location = answer(307, "/w/landing") + "/w/landing";
		GreeAdsReward.setConversionIdForColAd("cv1");

		// With a ColAd conversion id set, the first redirect opens BRIDGE with the id, a dot and
		// the encoded location. The second opens the location itself, and the third, made right
		// after, goes to /e/landing and starts no activity.
		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		assertEquals(BRIDGE + "cv1.&c_url=" + Uri.encode(location), nextStarted().getDataString());
		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		assertEquals(location, nextStarted().getDataString());

		assertTrue(GreeAdsReward.sendAction(app, "55", "install"));
		waitFor(() -> answered.contains("/e/landing"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void targetingConversionGoesOutOncePerMonth() throws Exception {
		// The targeting conversion opens BRIDGE with the return URL unencoded, and the server gets
		// refresh "0;URL=" plus that URL. A second action sends without opening anything. Moving
		// the stored time under SODSP_TARGETING_CV_KEY_tg1 back a month makes the third call open
		// the page again.
		GreeAdsReward.setConversionIdForTargeting("tg1");
		assertTrue(GreeAdsReward.sendAction(app, "55", "first", "http://app/back"));
		assertEquals(BRIDGE + "tg1&c_url=http://app/back", nextStarted().getDataString());
		assertEquals("0;URL=http://app/back", server.actions().get(0).get("refresh"));

		assertTrue(GreeAdsReward.sendAction(app, "55", "second", "http://app/back"));
		waitFor(() -> prefs().getBoolean(successKey("second"), false));
		assertNull(shadowOf(app).getNextStartedActivity());

		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		prefs().edit().putLong("SODSP_TARGETING_CV_KEY_tg1", lastMonth.getTimeInMillis()).commit();
		assertTrue(GreeAdsReward.sendAction(app, "55", "third", "http://app/back"));
		assertEquals(BRIDGE + "tg1&c_url=http://app/back", nextStarted().getDataString());
	}

	@Test
	public void unityActivitySendsActionFromMetaData() throws Exception {
		// Site info and action come from the application's meta-data. setAppInfo(null, null)
		// clears the site info, so the action depends on what RewardPlayerActvity reads when it is
		// created.
		Bundle metaData = new Bundle();
		metaData.putInt("GREEADSREWARD_SITE_ID", 101);
		metaData.putString("GREEADSREWARD_SITE_KEY", "key101");
		metaData.putBoolean("GREEADSREWARD_USE_SANDBOX", false);
		metaData.putInt("GREEADSREWARD_CAMPAIGN_ID", 55);
		metaData.putString("GREEADSREWARD_ADVERTISEMENT", "launch");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		GreeAdsReward.setAppInfo(null, null);

		Robolectric.buildActivity(RewardPlayerActvity.class).create();
		waitFor(() -> !server.actions().isEmpty());
		assertEquals("launch", server.actions().get(0).get("advertisement"));
		assertEquals("55", server.actions().get(0).get("campaign_id"));
	}
}
