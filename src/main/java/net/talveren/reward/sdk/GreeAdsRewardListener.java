package net.talveren.reward.sdk;

/**
 * GreeAdsReward callback interface.
 */
public interface GreeAdsRewardListener {
	/**
	 * interstitial start loading event.
	 */
	void onGreeAdsRewardInterstitialStartLoading();

	/**
	 * Called when interstitial will appear.
	 */
	void onGreeAdsRewardInterstitialViewWillAppear();

	/**
	 * Called when interstitial did appear.
	 */
	void onGreeAdsRewardInterstitialViewDidAppear();

	/**
	 * Called when interstitial will close.
	 */
	void onGreeAdsRewardInterstitialViewWillClose();

	/**
	 * Called when interstitial did close.
	 */
	void onGreeAdsRewardInterstitialViewDidClose();

	/**
	 * Called when interstitial load failed.
	 */
	void onGreeAdsRewardInterstitialLoadFailed();
}
