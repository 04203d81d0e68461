/*
 * A promotion activity that supplies a PromotionView as its layout; onCreate only delegates to the
 * parent.
 */
package net.talveren.reward.sdk;

import android.os.Bundle;

public class GreeRewardPromotionActivityForGree extends GreeRewardPromotionActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected PromotionLayoutBase createLayout() {
        return new PromotionView(this);
    }
}
