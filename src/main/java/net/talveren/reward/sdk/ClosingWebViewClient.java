package net.talveren.reward.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a link tapped in the ad in the browser, then closes the view through onClose().
 */
class ClosingWebViewClient extends WebViewClient {
	private final Context context;

	ClosingWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		onClose();
		return true;
	}

	/**
	 * Called once the link has gone to the browser; the view that uses this client closes itself
	 * here.
	 */
	public void onClose() {
	}
}
