package net.talveren.reward.sdk.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import net.talveren.reward.sdk.GreeAdsReward;

public class RewardPlayerActvity extends UnityPlayerNativeActivity {
    /**
     * Runs on every creation of the activity, including recreation, because nothing here prevents
     * the action from being sent again.
     */
    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAction(this);
    }

    // AndroidManifestにMetaDataを記述しているかどうかチェック
    public void sendAction(Context context) {
        // Any failure, such as an unknown package, is dropped so that activity startup goes on.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // A missing flag reads as false, meaning sandbox off.
                Boolean use_sandbox = ai.metaData.getBoolean("GREEADSREWARD_USE_SANDBOX");
                // getInt returns 0 for a missing key, so both IDs are never null; an absent site
                // ID is sent as "0". Only site_key and advertisement can stop the send.
                String site_id = String.valueOf(ai.metaData.getInt("GREEADSREWARD_SITE_ID"));
                String site_key = ai.metaData.getString("GREEADSREWARD_SITE_KEY");
                String campaign_id = String.valueOf(ai.metaData.getInt("GREEADSREWARD_CAMPAIGN_ID"));
                String advertisement = ai.metaData.getString("GREEADSREWARD_ADVERTISEMENT");
                if (site_id != null && site_key != null && campaign_id != null && advertisement != null) {
                    GreeAdsReward.setAppInfo(site_id, site_key, use_sandbox.booleanValue());
                    GreeAdsReward.sendAction(context, campaign_id, advertisement);
                }
            }

        } catch (Exception e) {
        }
    }
}
