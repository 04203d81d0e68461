package net.talveren.reward.sdk;

import android.content.Context;

/**
 * The SDK's static state. The app info and the settings made through GreeAdsReward are kept for
 * the life of the process; the values of the call in progress are cleared by resetState().
 */
final class GreeRewardState {
	/** The interstitial path is "/3.1." followed by this version. */
	private static final int VERSION = 2;
	/** Connect and read timeout of the interstitial request, in milliseconds. */
	private static final int TIMEOUT = 10000;

	// Kept across calls.
	private static String siteId;
	private static String siteKey;
	private static boolean sandbox = false;
	private static boolean skipRetryCheck = false;
	private static String conversionKey;
	private static String targetingKey;

	// Per call.
	private static int mediaId = 0;
	private static String identifier = "";
	private static int campaignId = 0;
	private static int type = 0;
	private static int orientation = 0;
	private static boolean overviewMode = false;
	private static String customData;

	private GreeRewardState() {
	}

	/**
	 * Clears the values of the previous call. The app info, the sandbox flag, dev mode and the
	 * conversion ids stay.
	 */
	static void resetState() {
		mediaId = 0;
		identifier = "";
		campaignId = 0;
		type = 0;
		orientation = 0;
		overviewMode = false;
		customData = null;
	}

	/**
	 * Every setting is held in this class, set through GreeAdsReward, so the context brings
	 * nothing to load.
	 */
	static void init(Context context) {
	}

	/**
	 * The site info is read straight from the fields, which the setters keep current.
	 */
	static void readSiteInfo() {
	}

	static void setAppId(String appId) {
		siteId = appId;
	}

	static void setAppKey(String appKey) {
		siteKey = appKey;
	}

	static String getSiteId() {
		return siteId;
	}

	static String getSiteKey() {
		return siteKey;
	}

	static void setSandbox(boolean useSandbox) {
		sandbox = useSandbox;
	}

	static boolean isSandbox() {
		return sandbox;
	}

	static void setDevMode(boolean useDevMode) {
		skipRetryCheck = useDevMode;
	}

	static boolean isSkipRetryCheck() {
		return skipRetryCheck;
	}

	static void setColAdConversionId(String conversionId) {
		conversionKey = conversionId;
	}

	static String getConversionKey() {
		return conversionKey;
	}

	static void setTargetingConversionId(String conversionId) {
		targetingKey = conversionId;
	}

	static String getTargetingKey() {
		return targetingKey;
	}

	static void setMediaId(int media) {
		mediaId = media;
	}

	static int getMediaId() {
		return mediaId;
	}

	static void setIdentifier(String id) {
		identifier = id;
	}

	static String getIdentifier() {
		return identifier;
	}

	static void setCampaignId(int id) {
		campaignId = id;
	}

	static int getCampaignId() {
		return campaignId;
	}

	static void setCampaignType(int campaignType) {
		type = campaignType;
	}

	static int getType() {
		return type;
	}

	/**
	 * 0 leaves the choice to the device, 1 is portrait and 2 is landscape.
	 */
	static void setDisplayMode(int mode) {
		orientation = mode;
	}

	static int getOrientation() {
		return orientation;
	}

	static void setFullMode(boolean fullMode) {
		overviewMode = fullMode;
	}

	static boolean isOverviewModeEnabled() {
		return overviewMode;
	}

	static void setCustomData(String data) {
		customData = data;
	}

	static String getCustomData() {
		return customData;
	}

	static int getVersion() {
		return VERSION;
	}

	static int getTimeout() {
		return TIMEOUT;
	}
}
