/*
 * A Unity native activity that, right after creation, reads reward-ad settings from the app's
 * manifest meta-data. When the needed keys are present, it registers the site with GreeAdsReward
 * and sends one action for the configured campaign.
 */
package net.talveren.reward.sdk.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import net.talveren.reward.sdk.GreeAdsReward;

public class RewardPlayerActvity extends UnityPlayerNativeActivity {
    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The send runs after super.onCreate, so the Unity player is set up first. It runs on
        // every onCreate, so a recreated activity sends again.
        sendAction(this);
    }

    // AndroidManifestにMetaDataを記述しているかどうかチェック
    public void sendAction(Context context) {
        // Any exception, such as NameNotFoundException from getApplicationInfo or a failure inside
        // the SDK calls, is swallowed, so a failed send never stops the activity from starting.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // getBoolean gives false for a missing key, so the sandbox is off unless the
                // manifest turns it on.
                boolean useSandbox = ai.metaData.getBoolean("GREEADSREWARD_USE_SANDBOX");
                // getInt returns 0 for a missing key, so both IDs are never null; an absent site
                // ID is sent as "0". Only siteKey and advertisement can stop the send.
                String siteId = String.valueOf(ai.metaData.getInt("GREEADSREWARD_SITE_ID"));
                String siteKey = ai.metaData.getString("GREEADSREWARD_SITE_KEY");
                String campaignId = String.valueOf(ai.metaData.getInt("GREEADSREWARD_CAMPAIGN_ID"));
                String advertisement = ai.metaData.getString("GREEADSREWARD_ADVERTISEMENT");
                if (siteId != null && siteKey != null && campaignId != null && advertisement != null) {
                    // The app info is set before the action is sent, so the send runs with this
                    // site ID, key and sandbox flag.
                    GreeAdsReward.setAppInfo(siteId, siteKey, useSandbox);
                    GreeAdsReward.sendAction(context, campaignId, advertisement);
                }
            }

        } catch (Exception e) {
        }
    }
}
