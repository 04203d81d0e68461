/*
 * Builds the promotion screen in code: a full-size WebView inside a FrameLayout, with a close
 * button pinned top-right and a centered progress spinner. Both constructors call makeLayout,
 * which assigns promotionWebView and loadpromotionProgress, fields it inherits from
 * PromotionLayoutBase. Page-load handling is left to the base class, since the override below only
 * calls super.
 */
package net.talveren.reward.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class GreeRewardPromotionLayout extends PromotionLayoutBase {

    public GreeRewardPromotionLayout(Context context) {
        super(context);
        this.makeLayout(context);
    }

    public GreeRewardPromotionLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.makeLayout(context);
    }

    @Override
    protected void makeLayout(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        // Density converts dp sizes to pixels, and adding 0.5f before the int cast rounds to the
        // nearest pixel. At density 2.0 the button is 64 by 60 pixels and the margin is (int) 9.5,
        // which is 9.
        float density = context.getResources().getDisplayMetrics().density;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setLayoutParams(layoutParams);
        LayoutParams promotionWebParams = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.promotionWebView = new WebView(context);
        int imageWidth = (int) (32 * density + 0.5f);
        int imageHeight = (int) (30 * density + 0.5f);
        int margin = (int) (4.5f * density + 0.5f);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        // Only the top and right margins are set, and RIGHT gravity with the default top placement
        // keeps the button in the upper-right corner.
        closeParams.setMargins(0, margin, margin, 0);
        closeParams.gravity = Gravity.RIGHT;

        ImageButton ibtn = new ImageButton(context);
        ibtn.setOnClickListener(new CloseClickListener());
        ibtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero padding lets the background image fill the whole button.
        ibtn.setPadding(0, 0, 0, 0);

        // Embedded close-button image, turned into a drawable by imageViewFromBase64.
        final String BASE_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAeCAYAAABNChwpAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA69pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYxIDY0LjE0MDk0OSwgMjAxMC8xMi8wNy0xMDo1NzowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6NTgxOUYxMEJGQUNERTAxMUFBNzA5RjhBODBFREEzMzIiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6QjBCNjZEOUZFRkVDMTFFMUE1NURCRTBEOTczRENGQjMiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6QjBCNjZEOUVFRkVDMTFFMUE1NURCRTBEOTczRENGQjMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNS4xIFdpbmRvd3MiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpBQTZBNTlGQjQxRURFMTExQjIwNDgyMjAyOTdBRjIyQyIgc3RSZWY6ZG9jdW1lbnRJRD0idXVpZDo1ODE5RjEwQkZBQ0RFMDExQUE3MDlGOEE4MEVEQTMzMiIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pm3NhLkAAALASURBVHjazJdbTxNBFMfPllpbXrYVaREXjGhCMZEESKAoSUGSUnyzxjc1fgETEz8HiYk+eYv4AIqkiRq7lMZ6wQfQBx+MGCGg0hAShQi47Lbbm3Om3aXES3Ztt3WS0+3pzs7/N2fOmZ0y2WwWJsKTzQBwhZiXmA2MbQKxKLFL/gHfJ4afCKP42xa328ZxHFRVmQxVT6fTsLQUg49zcxvEbTWTj6so3tjYAMlkEmQ5DUa3ujoXpFIpdmFxcQin6+W4/RCPxylduZrL5cSL10yahdAA5kIFmgWXAMNRdmVlvuacU/7ZZyFbWQAlBJWLQF7TpDhajH8+A8KWWHQfxXQBjDx8ClNv3sH10Sd/FNDS558B6p019IHV7xtw496vAiOPovB+/nOuxvc6oNpmLS1Af08HnOzz5CE24eb9kAox+jgKs3nx1pZDcOHMIGgZV1cSZjIZOHGsnRYP/2yaQtwa48FJZjs7/yUn7m6C84EBuq9gfy1JqBlAluVcJAgEFECgqeKn/fR9kkgkjKkChMB3BkI07HOqg+227IKA30vF8b7W8SgAy7KaH1Agbo+FILbyVQVIyEm4NhyE1bV1XeJ2u11fBNAehF5sJxwJ+2Bvl1odd4Jhkpg6I6AHYJx/CR8WYvTBo81NcPaUD/q62whEJ/1tjeTDcHASBDFeeoBxfmqH+LmAjy6HJEkEon0bYn0T7gYjmiB0AdTVOnaIY6aLoqheCyFq97BQbbWUdh/oP94BXL2LAiiiahISH8fo9bRBjYOFI4cPgCAIfx1XNwBuLr8TL4RQIoTfS74RKWdGrPVi+hR1IsKkK0Wf/+tEREImk/WyMAxTVv18jshYhhFRlMoeAFGimhFcgos/BKGHrAlrs1rBZDIZPnNJipMte+sbcS8zuP7TM68PEmeIWDf+czJ48svEXqG4p6tz+acAAwD7h/PT/3g8kAAAAABJRU5ErkJggg==";
        Drawable fromImg = GreeRewardUtil.imageViewFromBase64(context, BASE_IMAGE).getDrawable();
        // 背景セレクター
        StateListDrawable d = new StateListDrawable();
        // An empty state set matches every state, so the same image is shown whether the button is
        // pressed or not.
        d.addState(new int[] {}, fromImg);
        ibtn.setBackgroundDrawable(d);

        FrameLayout fl = new FrameLayout(context);
        // Children are drawn in the order they are added: the WebView at the bottom, then the
        // close button, then the spinner.
        fl.addView(promotionWebView, promotionWebParams);
        fl.addView(ibtn, closeParams);

        this.loadpromotionProgress = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        fl.addView(this.loadpromotionProgress, progressParams);

        // The frame reuses the full-size params, so it fills this vertical layout.
        this.addView(fl, promotionWebParams);
    }

    @Override
    protected void onPromotionPageLoadFinished(WebView view, String url) {
        // Only delegates, so behaviour on page load is entirely the base class's.
        super.onPromotionPageLoadFinished(view, url);
    }

}
