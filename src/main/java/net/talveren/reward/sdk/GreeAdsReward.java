package net.talveren.reward.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.Date;

/**
 * This class provides the public APIs of the reward SDK.
 */
public class GreeAdsReward {
	/**
	 * Each constant's number is what showInterstitial passes on through getValue(), so reordering
	 * the constants does not change the values sent.
	 */
	public enum CampaignType {
		NONE(0), NORMAL(1), XPROMOTION(2),ALL(3);
		private int value;
		CampaignType(int value) {
			this.value = value;
		}
		public final int getValue() {
			return value;
		}
	}

	/**
	 * Set the AppId and AppKey.
	 *
	 * @param appId The application ID.
	 * @param appKey The application key.
	 */
	public static void setAppInfo(String appId, String appKey) {
		// This defaults the sandbox flag to false, which undoes any earlier setUseSandbox(true).
		setAppInfo(appId, appKey, false);
	}

	/**
	 * Set the AppId and AppKey.
	 *
	 * @param appId The application ID.
	 * @param appKey The application key.
	 * @param useSandbox value for using the sandbox.
	 */
	public static void setAppInfo(String appId, String appKey, boolean useSandbox) {
		GreeRewardState.setAppId(appId);
		GreeRewardState.setAppKey(appKey);
		setUseSandbox(useSandbox);
	}

	/**
	 * Set the conversion ID for ColAd.
	 *
	 * @param conversionId The ColAd conversion ID.
	 */
	public static void setConversionIdForColAd(String conversionId) {
		GreeRewardState.setColAdConversionId(conversionId);
	}

	/**
	 * Set the conversion ID for the Targeting Tracking.
	 *
	 * @param conversionId The Targeting Tracking conversion ID.
	 */
	public static void setConversionIdForTargeting(String conversionId) {
		GreeRewardState.setTargetingConversionId(conversionId);
	}

	/**
	 * Set whether or not to control the operation for developer mode.
	 *
	 * @param useDevMode Used to select whether or not behavior for developer mode.
	 */
	public static void setDevMode(boolean useDevMode) {
		GreeRewardState.setDevMode(useDevMode);
	}

	/**
	 * Set whether to use the sandbox.
	 *
	 * @param useSandbox Used to select whether or not to use the sandbox.
	 */
	public static void setUseSandbox(boolean useSandbox) {
		GreeRewardState.setSandbox(useSandbox);
	}

	/**
	 * Show the promotion wall.
	 *
	 * @param context The activity context.
	 * @param media The media ID caller.
	 * @param identifier The identifier.
	 */
	public static void showOfferwall(Context context, int media, String identifier) {
		// resetState() must run before the setters below, or it would clear the media ID and
		// identifier just stored. Every public entry point here starts the same way, so no state
		// from an earlier call carries over.
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);
		try {
			// The activity is looked up by name with the caller's class loader. If it cannot be
			// found, the error is only logged and nothing is shown.
			Class<?> activityClass = Class.forName("net.talveren.reward.sdk.GreeRewardPromotionActivity", true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("MEDIA_ID", media);
			intent.putExtra("IDENTIFIER", identifier);
			// NEW_TASK lets a non-Activity context, such as an application context, start the
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsReward", "showOfferwall", ex);
		}
	}

	/**
	 * Show the promotion wall in full screen.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier The identifier.
	 */
	public static void showOfferwallFully(Context context, int media, String identifier) {
		// Full mode is set after resetState() so the reset does not clear it.
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);
		GreeRewardState.setFullMode(true);
		try {
			Class<?> activityClass = Class.forName("net.talveren.reward.sdk.GreeRewardPromotionActivity", true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("MEDIA_ID", media);
			intent.putExtra("IDENTIFIER", identifier);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsReward", "showOfferwall", ex);
		}
	}

	/**
	 * Get the promotion wall layout.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier The identifier.
	 * @return The promotion wall LinearLayout.
	 */
	public static LinearLayout getOfferwallLayout(Context context, int media, String identifier) {
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);

		// The layout is returned without being attached. The caller must add it to a view
		// hierarchy.
		GreeRewardPromotionLayoutPlain promotionWall = new GreeRewardPromotionLayoutPlain(context);
		promotionWall.showPromotionView(media, identifier);
		return promotionWall;
	}

	/**
	 * Show the promotion wall with the GREE layout.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier The identifier.
	 */
	public static void showOfferwallByGreeLayout(Context context, int media, String identifier) {
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);

		try {
			Class<?> activityClass = Class.forName("net.talveren.reward.sdk.GreeRewardPromotionActivityForGree", true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("MEDIA_ID", media);
			intent.putExtra("IDENTIFIER", identifier);
			intent.putExtra("USE_GREELAYOUT", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsReward", "showOfferwallByGreeLayout", ex);
		}
	}

	/**
	 * Show a campaign.
	 *
	 * @param context The activity context.
	 * @param media The media ID caller.
	 * @param identifier The identifier.
	 * @param campaignId The campaign ID.
	 */
	public static void showCampaign(Context context, int media, String identifier, int campaignId) {
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);

		try {
			Class<?> activityClass = Class.forName("net.talveren.reward.sdk.GreeRewardPromotionActivity", true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("MEDIA_ID", media);
			intent.putExtra("IDENTIFIER", identifier);
			intent.putExtra("CAMPAIGN_ID", campaignId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsReward", "clickCampaign", ex);
		}
	}

	/**
	 * Get a campaign layout.
	 *
	 * @param context The activity context.
	 * @param media The media ID caller.
	 * @param identifier The identifier.
	 * @param campaignId The campaign ID.
	 * @return The promotion campaign LinearLayout.
	 */
	public static LinearLayout getCampaignLayout(Context context, int media, String identifier, int campaignId) {
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);

		GreeRewardPromotionLayoutPlain promotionWall = new GreeRewardPromotionLayoutPlain(context);
		// The campaign ID is set before showPromotionView so that it is in place when the view
		// loads.
		promotionWall.setCampaignId(campaignId);
		promotionWall.showPromotionView(media, identifier);

		return promotionWall;
	}

	/**
	 * Click a campaign.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier The identifier.
	 * @param campaignId The campaign ID.
	 */
	public static void clickCampaign(Context context, int media, String identifier, int campaignId) {
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);

		try {
			Class<?> activityClass = Class.forName("net.talveren.reward.sdk.GreeRewardPromotionActivity", true, context.getClassLoader());
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("MEDIA_ID", media);
			intent.putExtra("IDENTIFIER", identifier);
			intent.putExtra("CAMPAIGN_ID", campaignId);
			// This differs from showCampaign only in this extra, which the activity receives as a
			// flag.
			intent.putExtra("CLICK_CAMPAIGN", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException ex) {
			GreeRewardUtil.logError("GreeAdsReward", "clickCampaign", ex);
		}
	}

	/**
	 * Show the interstitial ad.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier Identifier of the media.
	 */
	public static void showInterstitial(Context context, int media, String identifier) {
		showInterstitial(context, media, identifier, 0);
	}

	/**
	 * Show the interstitial ad.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier Identifier of the media.
	 * @param campaignId Campaign id. 0 to leave it unset.
	 */
	public static void showInterstitial(Context context, int media, String identifier, int campaignId) {
		// This default listener only logs. It exists because the interstitial code calls rlistener
		// methods without a null check.
		showInterstitial(context, media, identifier, campaignId, CampaignType.NONE, new GreeAdsRewardListener() {
			public final void onGreeAdsRewardInterstitialStartLoading() {
				Log.i("Listener", "onGreeAdsRewardInterstitialStartLoading");
			}

			public final void onGreeAdsRewardInterstitialViewWillAppear() {
				Log.i("Listener", "onGreeAdsRewardInterstitialViewWillAppear");
			}

			public final void onGreeAdsRewardInterstitialViewDidAppear() {
				Log.i("Listener", "onGreeAdsRewardInterstitialViewDidAppear");
			}

			public final void onGreeAdsRewardInterstitialViewWillClose() {
				Log.i("Listener", "onGreeAdsRewardInterstitialViewWillClose");
			}

			public final void onGreeAdsRewardInterstitialViewDidClose() {
				Log.i("Listener", "onGreeAdsRewardInterstitialViewDidClose");
			}

			public final void onGreeAdsRewardInterstitialLoadFailed() {
				Log.i("Listener", "onGreeAdsRewardInterstitialLoadFailed");
			}
		});
	}

	/**
	 * Show the interstitial ad.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier Identifier of the media.
	 * @param listener Used to get callbacks for display.
	 */
	public static void showInterstitial(Context context, int media, String identifier, GreeAdsRewardListener listener) {
		showInterstitial(context, media, identifier, 0, CampaignType.NONE, listener);
	}

	/**
	 * Show the interstitial ad.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier Identifier of the media.
	 * @param type type of campaign. If you want to show all campaign, select CampaignType.ALL.
	 * @param listener Used to get callbacks for display.
	 */
	public static void showInterstitial(Context context, int media, String identifier, CampaignType type, GreeAdsRewardListener listener) {
		showInterstitial(context, media, identifier, 0, type, listener);
	}

	/**
	 * Show the interstitial ad.
	 *
	 * @param context The activity context.
	 * @param media The media ID.
	 * @param identifier Identifier of the media.
	 * @param campaignId Campaign id. 0 to leave it unset.
	 * @param type type of campaign. If you want to show all campaign, select CampaignType.ALL.
	 * @param rlistener Used to get callbacks for display.
	 */
	public static void showInterstitial(Context context, int media, String identifier, int campaignId, CampaignType type, GreeAdsRewardListener rlistener) {
		//check retry-after
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string means no Retry-After time has been stored.
		String prefValue = pref.getString(GreeRewardUtil.getPreferenceKey(), "");
		// When isSkipRetryCheck() is true, a stored retry time is ignored.
		if (!GreeRewardState.isSkipRetryCheck() && !"".equals(prefValue)) {
			Date availableRetryTime = GreeRewardUtil.parseDate(prefValue);
			try {
				// The request is blocked while the stored time is now or later. If parseDate
				// yields null, the NullPointerException is swallowed and the ad loads as if no
				// time were stored.
				if (availableRetryTime.compareTo(new Date()) != -1) {
					Log.d("getFromPreferences", "can not retry now.");
					return;
				}
			} catch (NullPointerException e) {
				// Do Nothing.
			}
		}

		// The stored retry time is checked before resetState(), so a blocked call leaves the
		// previous state untouched.
		GreeRewardState.resetState();
		GreeRewardState.setMediaId(media);
		GreeRewardState.setIdentifier(identifier);
		GreeRewardState.setCampaignId(campaignId);
		GreeRewardState.setCampaignType(type.getValue());
		// The listener must be stored before init(), because both init and the load task read the
		// static field.
		GreeRewardState.setDisplayMode(0);
		GreeAdsRewardInterstitial.rlistener = rlistener;

		GreeAdsRewardInterstitial.init(context);
	}

	/**
	 * Sends an action for the Reward.
	 *
	 * @param context Context interface.
	 * @param appId The application ID.
	 * @param actionName The action name.
	 * @return if send action is success, return true.
	 */
	public static boolean sendAction(Context context, String appId, String actionName) {
		GreeRewardState.resetState();
		// The four-argument overload forwards with a null customData.
		return sendAction(context, appId, actionName, null);
	}

	/**
	 * Sends an action for the Reward.
	 * Returns true on success, otherwise returns false.
	 *
	 * @param context Context interface.
	 * @param appId The application ID.
	 * @param actionName The action name.
	 * @param uniqueKey In order to prevent overlap of the action. You can set a unique value for each action.
	 * @return if send action is success, return true.
	 */
	public static boolean sendAction(Context context, String appId, String actionName, String uniqueKey) {
		GreeRewardState.resetState();
		return sendAction(context, appId, actionName, uniqueKey, null);
	}

	/**
	 * Sends an action for the Reward.
	 * Returns true on success, otherwise returns false.
	 *
	 * @param context Context interface.
	 * @param appId The application ID.
	 * @param actionName The action name.
	 * @param uniqueKey In order to prevent overlap of the action. You can set a unique value for each action.
	 * @param customData The data you can set it yourself.
	 * @return if send action is success, return true.
	 */
	public static boolean sendAction(Context context, String appId, String actionName, String uniqueKey, String customData) {
		GreeRewardState.resetState();

		boolean result = false;
		// customData is set after resetState() so it survives into the action. appId must parse as
		// a decimal integer: only ActionException is caught, so a NumberFormatException reaches
		// the caller.
		GreeRewardState.setCustomData(customData);
		try {
			GreeRewardAction action = new GreeRewardAction(context);
			result = action.sendAction(Integer.valueOf(appId), actionName, 0, uniqueKey);
		} catch (ActionException e) {
			GreeRewardUtil.logError("GreeAdsReward", "sendAction", e);
		}

		// This is false whenever an ActionException was caught.
		return result;
	}
}
