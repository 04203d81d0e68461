/*
 * Builds a promotion screen with no close button: a full-size WebView in a FrameLayout with a
 * centered progress spinner. Both constructors call makeLayout, which assigns the promotionWebView
 * and loadpromotionProgress fields inherited from PromotionLayoutBase.
 */
package net.talveren.reward.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

// This class is for promotion
public class GreeRewardPromotionLayoutPlain extends PromotionLayoutBase {

    public GreeRewardPromotionLayoutPlain(Context context) {
        super(context);
        this.makeLayout(context);
    }

    public GreeRewardPromotionLayoutPlain(Context context, AttributeSet attr) {
        super(context, attr);
        this.makeLayout(context);
    }

    @Override
    protected void makeLayout(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setLayoutParams(layoutParams);
        LayoutParams promotionWebParams = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.promotionWebView = new WebView(context);

        FrameLayout fl = new FrameLayout(context);
        fl.addView(promotionWebView, promotionWebParams);

        // The spinner is added after the WebView, so it is drawn above the page while it loads.
        this.loadpromotionProgress = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        fl.addView(this.loadpromotionProgress, progressParams);

        // The same full-size params make the frame fill this vertical layout.
        this.addView(fl, promotionWebParams);
    }

    @Override
    protected void onPromotionPageLoadFinished(WebView view, String url) {
        // Only delegates, so page-load handling stays with the base class.
        super.onPromotionPageLoadFinished(view, url);
    }

}
