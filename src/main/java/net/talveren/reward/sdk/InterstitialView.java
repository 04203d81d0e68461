/*
 * Builds a full-screen interstitial: a translucent black layer fills the view, a WebView of fixed
 * size scaled to screen density sits centered in it, and a close button sits in the layer's
 * top-right corner. The constructor stores the context and layout mode, then builds the views.
 * loadContent later fills the WebView with HTML and attaches a client whose close callback ends
 * the screen. Both close paths notify the reward listener and then finish the hosting Activity, so
 * the context must be an Activity and setRewardListener must be called before loadContent or any
 * tap.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 全画面広告表示画面
 */
public final class InterstitialView extends PromotionLayoutBase {

    /**
     * Both close paths cast this to Activity and call finish on it.
     */
    private Context activityContext;
    /**
     * Used without a null check by the close button, by the web client's close callback and at the
     * end of loadContent.
     */
    private GreeAdsRewardListener rewardListener;
    /**
     * Inner container holding only the WebView; it is the centered box, while the close button is
     * placed on its parent.
     */
    private RelativeLayout layout;
    /**
     * 0 means no mode chosen yet. makeLayout replaces it with the default mode and applies that
     * mode through GreeRewardState.
     */
    private int layoutMode = 0;

    @Override
    protected final void makeLayout(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);

        // Every size below is in dp and is multiplied by this factor to get pixels.
        final float screenDensity = context.getResources().getDisplayMetrics().density;
        LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        this.setLayoutParams(containerParams);

        // These defaults, the same as mode 1, remain when layoutMode is neither 1 nor 2.
        int promotionWidth = 300;
        int promotionHeight = 420;

        // A constructor argument of 0 lands here: the device's default mode is picked and passed
        // to the static display-mode setter before the size is chosen.
        if (layoutMode == 0) {
            layoutMode = GreeRewardUtil.getDefaultLayoutMode(context);
            GreeRewardState.setDisplayMode(layoutMode);
        }

        // Mode 1 is a 300 by 420 dp portrait box and mode 2 is a 480 by 300 dp landscape box.
        switch (layoutMode) {
        case 1:
            promotionWidth = 300;
            promotionHeight = 420;
            break;
        case 2:
            promotionWidth = 480;
            promotionHeight = 300;
            break;
        }

        // At density 2.0, mode 2 gives 960 by 600 px; the cast drops any fraction.
        LinearLayout.LayoutParams contentsParams = new LinearLayout.LayoutParams(
                (int) (promotionWidth * screenDensity),
                (int) (promotionHeight * screenDensity));

        promotionWebView = new WebView(context);
        promotionWebView.setBackgroundColor(Color.TRANSPARENT);

        // Adding 0.5 before the cast rounds to the nearest pixel, so at density 1.33 the 40 dp
        // button becomes (int)(53.2 + 0.5) = 53 px.
        int closeBtnWidth = (int) (40 * screenDensity + 0.5f);
        int closeBtnHeight = (int) (40 * screenDensity + 0.5f);
        int closeX = (int) (0 * screenDensity);
        int closeY = (int) (0 * screenDensity);
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(
                closeBtnWidth, closeBtnHeight);
        // Both margins are zero, so ALIGN_PARENT_RIGHT pins the button to the top-right corner of
        // the full-screen layer, not of the centered content box.
        closeBtnParams.setMargins(0, closeY, closeX, 0);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        ImageButton closeBtn = new ImageButton(context);
        // The listener is notified before the Activity finishes, so it runs while the screen still
        // exists.
        closeBtn.setOnClickListener(new CloseClickListener() {
            @Override
            public final void onClick(View v) {
                rewardListener.onGreeAdsRewardInterstitialViewWillClose();
                ((Activity) InterstitialView.this.activityContext).finish();
            }
        });

        closeBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeBtn.setPadding(0, 0, 0, 0);
        ImageView imgView = GreeRewardUtil.imageViewFromBase64(context,
                "iVBORw0KGgoAAAANSUhEUgAAAFAAAABQCAYAAACOEfKtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2hpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo1NTlBMzNGMzEzMjA2ODExODIyQUI2M0U2MkRGNEU3MSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpBOTMyRUM3MTc4RjkxMUUyQUM4NDg2NzZGODkzMTQ1MCIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpBOTMyRUM3MDc4RjkxMUUyQUM4NDg2NzZGODkzMTQ1MCIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NTU5QTMzRjMxMzIwNjgxMTgyMkFCNjNFNjJERjRFNzEiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6NTM5QTMzRjMxMzIwNjgxMTgyMkFCNjNFNjJERjRFNzEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4ISZ0ZAAACHklEQVR42uzcwU7CQBCA4W2D8QWM4FW9euZCMOEmz0PwGZB30SM3EhMucvWsV8HwABolOCvrhRjpTmu73fyTTNqksJP9AnQ72ZBsNhtD6COFAEAAAQSQABBAAAEkAAQQQAAJAAEEEEACQAABBJAAEEAAo45GGUWSJDEvi2VbTkeSHckPyYnk4KTVfM4ztox7KoexZF/yQHImOZRx52VsGkjKKLJYvlq8e8nDnUsryZ5M9lGJdyGHqeTRzqV3yW6reTyP5Ss8+gXPuIlPHURReMbVuonpN7DzxzVvxD14WWrWDvBzz/XMiBnxstSsFeAkw2v2InrgZa1ZG8CBu2GoET3xVq5mHIByl32yd1stogKv52rGsYyx60AthDv3xfteFkWzDvwBVCIaDV5ZgKU/yrkJ+nydVXhRPwt7IgaLV2kzoSDESvEq78bkRKwcr3LAHIhB4AUBWPeoHNBzWaNuQEQJqMQLCjGtKV4wiGmN8YJATAPHW5mcXZyoAJXNhF7IiGnIeHadp3h2LhUxLQnv3ChbUsoGhEU8i+kTOM7bVVEgjmMCvCri8cwTsR8TYCMvngKxERPgrMjGQEbEWUyA12a73aKwrsoeRFtrGA2gTPZBDpdmuz9mLfkmeSfZztOScu+1+25u3ZhrV6NrNxeVMbeEvz2pcTcGQAJAAAEEEEACQAABBJAAEEAAASQABBBAAAkAAQQQQALAf48vAQYAyZ8CdSQNVDYAAAAASUVORK5CYII=");
        StateListDrawable stateDrawable = new StateListDrawable();
        Drawable drawable = imgView.getDrawable();
        // An empty state set matches every state, so the button shows the same image whether it is
        // idle, pressed or focused.
        stateDrawable.addState(new int[] {}, drawable);
        closeBtn.setBackgroundDrawable(stateDrawable);

        layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(promotionWebView, contentsParams);

        // This has the same pixel size as the WebView, so the inner container wraps it exactly and
        // CENTER_IN_PARENT centers the ad.
        RelativeLayout.LayoutParams rect = new RelativeLayout.LayoutParams(
                contentsParams.width, contentsParams.height);
        rect.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Child order sets the stacking: the button is added last, so it draws above the content.
        RelativeLayout outerLayer = new RelativeLayout(context);
        outerLayer.addView(layout, rect);
        outerLayer.addView(closeBtn, closeBtnParams);

        RelativeLayout.LayoutParams rectAll = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // 217 of 255 makes the black backdrop about 85% opaque.
        int alpha = 217;
        outerLayer.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        this.addView(outerLayer, rectAll);
    }

    public InterstitialView(Context context, int layoutMode) {
        super(context);
        this.activityContext = context;
        // This must be assigned before makeLayout runs, because makeLayout reads it to choose the
        // content size.
        this.layoutMode = layoutMode;
        makeLayout(context);
    }

    public final void setRewardListener(GreeAdsRewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    /**
     * This needs the WebView built by the constructor and a listener already set.
     */
    public final void loadContent(String body) {
        promotionWebView.getSettings().setBuiltInZoomControls(true);
        promotionWebView.getSettings().setJavaScriptEnabled(true);

        // Relative URLs in body resolve against the base URL supplied by the util class.
        promotionWebView.loadDataWithBaseURL(GreeRewardUtil.getBaseUrl(), body, "text/html",
                        "utf-8", null);

        promotionWebView.setVerticalScrollBarEnabled(false);
        promotionWebView.setHorizontalScrollBarEnabled(false);
        promotionWebView.getSettings().setBuiltInZoomControls(false);

        /* WebViewからのコールバックを受け取るクライアント */
        promotionWebView.setWebViewClient(new ClosingWebViewClient(activityContext) {
            @Override
            public final void onClose() {
                // The base client's close handling runs first, then the same notify-and-finish
                // steps as the close button, and finally any further loading is stopped.
                super.onClose();
                rewardListener.onGreeAdsRewardInterstitialViewWillClose();
                ((Activity) activityContext).finish();
                promotionWebView.stopLoading();
            }
        });

        // This fires as soon as loading has been started, not when the page finishes, because
        // loadDataWithBaseURL returns without waiting.
        rewardListener.onGreeAdsRewardInterstitialViewDidAppear();
    }
}
