/*
 * Forwards the reward SDK's interstitial lifecycle callbacks to a Unity GameObject. Each method
 * logs the event, then calls UnitySendMessage with the stored GameObject name, a Unity method name
 * equal to the callback's name, and an empty string. A null name given to the constructor turns
 * off every forward and leaves only the log.
 */
package net.talveren.reward.sdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.reward.sdk.GreeAdsRewardListener;
import net.talveren.reward.sdk.GreeRewardUtil;

/**
 *
 * <div lang="ja">
 * GreeAdsRewardListenerの実装です。Unity用です。 </div>
 *
 */
public final class UnityRewardListener implements GreeAdsRewardListener {

    /** GameObject name for Unity */
    private String gameObjectName;

    /**
     * The name is kept as given and never changed. Unity delivers a message only if an active
     * GameObject with this name has a script method of the same name as the callback.
     */
    public UnityRewardListener(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    @Override
    public void onGreeAdsRewardInterstitialStartLoading() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialStartLoading");

        // fire
        if (gameObjectName != null) {
            // The empty string is the payload, since these events carry no data.
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialStartLoading", "");
        }
    }

    @Override
    public void onGreeAdsRewardInterstitialViewWillAppear() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillAppear");

        // fire
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialViewWillAppear", "");
        }
    }

    @Override
    public void onGreeAdsRewardInterstitialViewDidAppear() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidAppear");

        // fire
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialViewDidAppear", "");
        }
    }

    @Override
    public void onGreeAdsRewardInterstitialViewWillClose() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewWillClose");

        // fire
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialViewWillClose", "");
        }
    }

    @Override
    public void onGreeAdsRewardInterstitialViewDidClose() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialViewDidClose");

        // fire
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialViewDidClose", "");
        }
    }

    /**
     * A load failure reaches Unity with no reason or error code, only the event itself.
     */
    @Override
    public void onGreeAdsRewardInterstitialLoadFailed() {
        GreeRewardUtil.log("GreeAdsRewardListenerForUnity", "onGreeAdsRewardInterstitialLoadFailed");

        // fire
        if (gameObjectName != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "onGreeAdsRewardInterstitialLoadFailed", "");
        }
    }
}
