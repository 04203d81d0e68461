/*
 * Hosts a promotion layout in a title-less window, made fullscreen when overview mode was set for
 * the call, and hands it the campaign values from the intent's extras. Once the layout is shown, a
 * click campaign ends the activity at once, and key presses go to the layout before the default
 * handling.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the offer wall or a campaign, as GreeAdsReward asks through the intent's extras. A click
 * campaign goes to the browser and this activity finishes.
 */
public class GreeRewardPromotionActivity extends Activity {
	/**
	 * Created in onCreate, so onKeyDown relies on onCreate having run first.
	 */
	private PromotionLayoutBase promotionLayout;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// requestWindowFeature has to come before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (GreeRewardState.isOverviewModeEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		promotionLayout = createLayout();
		Bundle extras = getIntent().getExtras();
		// Without extras no setter runs; a key missing from extras that are present reads as 0,
		// null or false.
		if (extras != null) {
			promotionLayout.setMediaId(extras.getInt("MEDIA_ID"));
			promotionLayout.setIdentifier(extras.getString("IDENTIFIER"));
			promotionLayout.setCampaignId(extras.getInt("CAMPAIGN_ID"));
			promotionLayout.setClickCampaign(extras.getBoolean("CLICK_CAMPAIGN"));
		}
		setContentView(promotionLayout);
		promotionLayout.showPromotionView();

		// getClickCampaign is read only after showPromotionView, so a click campaign is handed to
		// the layout before the activity finishes.
		if (promotionLayout.getClickCampaign()) {
			finish();
		}
	}

	/**
	 * Subclasses can override this to supply another layout; it runs before the extras are applied
	 * to it.
	 */
	protected PromotionLayoutBase createLayout() {
		return new GreeRewardPromotionLayout(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The layout gets each key first, such as the back key stepping back in its web view, and
		// only keys it leaves go to the default handling.
		if (promotionLayout.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
