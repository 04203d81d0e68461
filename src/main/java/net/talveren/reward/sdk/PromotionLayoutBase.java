/*
 * Base view for showing a promotion: it either sends a signed URL to an external viewer or loads
 * that URL in an embedded WebView. The constructors call prepare, which reads the site id, site
 * key and media id from GreeRewardState; the setters then change the fields that makeUrl reads.
 * For the WebView path, showPromotionView installs a WebViewClient, applies settings and requests
 * the advertising ID if Google Play services are available. Success and failure both end in
 * loadPromotionUrl, which builds the "i" URL and loads it on the main thread. Load errors show a
 * built-in page chosen by locale, and the next navigation returns to the URL that failed.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.Locale;
import java.util.SortedMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Subclasses build the views through makeLayout. They must assign promotionWebView before
 * showPromotionView takes the WebView path, and loadpromotionProgress before a page finishes
 * loading, because both are dereferenced without null checks.
 */
abstract class PromotionLayoutBase extends LinearLayout implements IdfaClient.IdfaCallback {
	/**
	 * Shared with the anonymous WebViewClient and with CloseClickListener, which reach it through
	 * the outer instance. It is used for starting activities, reading resources and building the
	 * base parameters.
	 */
	private Context context;
	/**
	 * 0 means no media id was given, so prepare fills it from GreeRewardState; makeUrl always
	 * sends it as media_id.
	 */
	protected int mediaId = 0;
	/**
	 * makeUrl passes siteId to buildApiUrl and siteKey to buildSignedUrl, so the values in place
	 * when a URL is built are the ones used.
	 */
	protected String siteId;
	protected String siteKey;
	/**
	 * Sent as the "identifier" parameter on every URL that makeUrl builds.
	 */
	protected String identifier = "";
	protected String itemIdentifier = "";
	protected int itemPrice = 0;
	protected String itemName = "";
	protected String itemImage = "";
	/**
	 * 0 means no campaign; any other value adds campaign_id to "i" and "c" URLs in makeUrl.
	 */
	protected int campaignId = 0;
	/**
	 * Chooses the branch in showPromotionView: true opens the "c" URL through an ACTION_VIEW
	 * intent, and false loads the "i" URL in the WebView.
	 */
	protected boolean clickCampaign = false;
	/**
	 * Assigned by subclasses; showPromotionView and onKeyDown both work on this instance.
	 */
	protected WebView promotionWebView;
	protected RelativeLayout promotionLayout;
	/**
	 * Hidden by onPromotionPageLoadFinished when any page finishes loading, including the error
	 * page.
	 */
	protected ProgressBar loadpromotionProgress;
	/**
	 * Stays null until a showPromotionView call on the WebView path finds Play services available.
	 * makeUrl adds the idfa parameter only when this is non-null.
	 */
	private IdfaClient idfaRequester;

	public PromotionLayoutBase(Context context) {
		super(context);
		this.context = context;
		// prepare runs after the context is stored because it passes that context to
		// GreeRewardState.init.
		this.prepare();
	}

	public PromotionLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.prepare();
	}

	/**
	 * Replaces the context used by later startActivity calls, resource lookups, parameter building
	 * and CloseClickListener. It does not rerun prepare, so the site id, site key and media id
	 * read at construction remain.
	 */
	public void setContext(Context c) {
		Log.d("GreeRewardPromotionLayoutBase", "context has been changed");

		this.context = c;
	}

	/**
	 * Not called in this class; subclasses call it to create the WebView, container and progress
	 * bar that the fields above refer to.
	 */
	abstract void makeLayout(Context ctx);

	protected void prepare() {
		// GreeRewardState is initialised with this view's context before the site id, site key
		// and media id are read from it.
		GreeRewardState.init(this.context);
		// These are defaults; setSiteId and setSiteKey called after construction overwrite them.
		this.siteId = GreeRewardState.getSiteId();
		this.siteKey = GreeRewardState.getSiteKey();

		// Called from both constructors, where mediaId is still its initial 0, so construction
		// always takes the media id from GreeRewardState. A later call keeps any nonzero value
		// set through setMediaId.
		if (this.mediaId == 0) {
			this.mediaId = GreeRewardState.getMediaId();
		}
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSiteKey(String siteKey) {
		this.siteKey = siteKey;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	public void setItemPrice(int itemPrice) {
		this.itemPrice = itemPrice;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}

	public void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}

	public void setClickCampaign(boolean clickCampaign) {
		this.clickCampaign = clickCampaign;
	}

	public boolean getClickCampaign() {
		return this.clickCampaign;
	}

	/**
	 * show promotion view
	 */
	public void showPromotionView() {
		// The view is made visible first, even on the click-campaign path, which opens an external
		// activity and loads nothing into the WebView.
		super.setVisibility(View.VISIBLE);

		// Each check only logs when a value is null or empty; the request still goes ahead with
		// that value.
		debugParam("SITE_KEY", this.siteKey);
		debugParam("SITE_ID", this.siteId);
		debugParam("MEDIA_ID", String.valueOf(this.mediaId));
		debugParam("IDENTIFIER", this.identifier);

		if (this.clickCampaign) {
			String url = makeUrl("c");
			final Intent webLaunch = new Intent();
			webLaunch.setAction(Intent.ACTION_VIEW);
			webLaunch.setData(Uri.parse(url));
			// The URL is built immediately, without waiting for the advertising ID, so a "c" URL
			// carries idfa only if an earlier WebView-path call created idfaRequester and an ID is
			// already cached.
			this.context.startActivity(webLaunch);
		} else {
			// Captured so the anonymous WebViewClient can call this layout's hooks and reach its
			// private context.
			final PromotionLayoutBase outer = this;

			// A new client is installed on each call, which resets pendingDataUrl and currentUrl
			// to null.
			this.promotionWebView.setWebViewClient(new WebViewClient() {
				// The failing URL saved by onReceivedError; it is cleared when the redirect back
				// to it is issued, so each error triggers at most one return.
				private String pendingDataUrl;
				// The URL recorded by the last normal onPageStarted. onReceivedError sets it to
				// null so that the error page's own start is handled as a normal start.
				private String currentUrl;

				@Override
				public final void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Once the error page is shown, the next navigation goes back to the URL that failed.
					if (pendingDataUrl != null && currentUrl != null && currentUrl.startsWith("data:text/html")) {
						String baseUrl = pendingDataUrl;
						pendingDataUrl = null;
						// The load-start hook is skipped for this navigation; the reload of the
						// failing URL triggers its own onPageStarted.
						view.loadUrl(baseUrl);
					} else {
						super.onPageStarted(view, url, favicon);
						// The URL is recorded before the hook runs, so a later start can tell
						// whether the page being left began with data:text/html.
						currentUrl = url;
						outer.onPromotionPageLoadStarted(view, url);
					}
				}

				// Hides the progress bar through the overridable hook each time a page finishes,
				// with no distinction between promotion pages and the error page.
				public final void onPageFinished(WebView view, String url) {
					outer.onPromotionPageLoadFinished(view, url);
				}

				// Replaces the failed page with a bundled HTML page that is loaded as data, with
				// the failing URL as both the base URL and the history URL.
				@Override
				public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					String dataUrl = "";
					Resources res = outer.context.getResources();

					try {
						String html;
						// Locale.JAPAN is ja_JP, so only that exact locale selects the first page.
						// A locale such as plain "ja" or "en_US" gets the second.
						if (Locale.JAPAN.equals(res.getConfiguration().locale)) {
							html = "PCFET0NUWVBFIGh0bWw+CjxodG1sPgo8aGVhZD4KICA8bWV0YSBodHRwLWVxdWl2PSJjb250ZW50LXR5cGUiIGNvbnRlbnQ9InRleHQvaHRtbDsgY2hhcnNldD11dGYtOCIgLz4KCTxtZXRhIG5hbWU9InZpZXdwb3J0IiBjb250ZW50PSJ3aWR0aD1kZXZpY2Utd2lkdGg7IGluaXRpYWwtc2NhbGU9MS4wOyBtYXhpbXVtLXNjYWxlPTEuMDsgdXNlci1zY2FsYWJsZT0wOyIgLz4KIDx0aXRsZT7oqq3jgb/ovrzjgb/jgqjjg6njg7w8L3RpdGxlPgogPHN0eWxlPgogKiB7CiBmb250LWZhbWlseTogIkx1Y2lkYSBHcmFuZGUiLCJIZWx2ZXRpY2EiLCJBcmlhbCIsIkhpcmFnaW5vIEtha3UgR290aGljIFBybyIsIk1TIFAgR290aGljIixzYW5zLXNlcmlmOwogfQogcCB7CiBtYXJnaW46IDA7CiBwYWRkaW5nOiAwOwogfQogcC5pbWFnZSB7CiAJbWFyZ2luLXRvcDogMS42ZW07CiAJbWFyZ2luLWJvdHRvbTogMC44ZW07CiAJdGV4dC1hbGlnbjogY2VudGVyOwogfQoKLmJ1dHRvbiB7CgliYWNrZ3JvdW5kLWltYWdlOiAtd2Via2l0LWdyYWRpZW50KGxpbmVhcixsZWZ0IGJvdHRvbSxsZWZ0IHRvcCxjb2xvci1zdG9wKDAsICNlZWUpLGNvbG9yLXN0b3AoMSwgI2ZmZikpOyAvKiBTYWY0KywgQ2hyb21lICovCgliYWNrZ3JvdW5kLWNvbG9yOiAjZThlOGU4OwoJLXdlYmtpdC1ib3JkZXItcmFkaXVzOiA0cHg7Cglib3JkZXItcmFkaXVzOiA0cHg7Cglib3JkZXItdG9wOiAxcHggc29saWQgI2NjYzsKCWJvcmRlci1yaWdodDogMXB4IHNvbGlkICNjY2M7Cglib3JkZXItbGVmdDogMXB4IHNvbGlkICNjY2M7Cglib3JkZXItYm90dG9tOiAxcHggc29saWQgIzk5OTsKCXRleHQtYWxpZ246IGNlbnRlcjsKCXBhZGRpbmc6IDhweCAwOwoJZGlzcGxheTogYmxvY2s7CgloZWlnaHQ6IDE5cHg7CiB9CgphIHsKCXRleHQtZGVjb3JhdGlvbjogbm9uZTsKfQphIC5idXR0b24gewoJdGV4dC1kZWNvcmF0aW9uOiBub25lOwoJY29sb3I6ICMyMjIKfQoKLnJlbG9hZC1idXR0b24gewoJbWFyZ2luLXRvcDogMC41ZW07Cn0KCiA8L3N0eWxlPgo8L2hlYWQ+Cjxib2R5Pgo8cCBjbGFzcz0iaW1hZ2UiPgo8aW1nIHNyYz0iZGF0YTppbWFnZS9wbmc7YmFzZTY0LGlWQk9SdzBLR2dvQUFBQU5TVWhFVWdBQUFJSUFBQUJmQ0FZQUFBQWtveDhNQUFBQUdYUkZXSFJUYjJaMGQyRnlaUUJCWkc5aVpTQkpiV0ZuWlZKbFlXUjVjY2xsUEFBQUNkMUpSRUZVZU5yc1hjMTEyemdRbnZENXZrb0ZTMWNRNm1MN1pxb0N5eFZZcXNCU0JaSXJrRnlCbVFvc1YyRHFsdVJpYmdWaUtsaHVCVjVoZHlhQ0VGQUVTQUQ4TWVjOVBDVjZGb21mYjM0eEdIeDZmMytIYjk5L1FFK3RwOG0rM2V4YnVHOEQ3dnRrMzE3MmJiMXZtZXlIVjVjWDRQWHoxd2tBN1BidGFkL0dBZ2dZQmZ1MndMK1o1RDNrckovSDFoSmI4R2VVQUtwLy80VC9qdG9BQkRZd0g5c1hITUFBa1gyS01oU0RqTGI3bG1LTE93Z0NOaGV2RXU1WG9kVytiVVExY2RZQVZMT0Z2OGJQd01DelFNSWxNWUpraTVQUWRsV3dLZ2tDbXFjSjJneS95S3NKemN0OWU5dTN2MUc4elNxQ1FFWEt6UEJkOU01SlMwSHdsQU1DQnZicHZwM3YyeWRzMHh3RDhib3UxY0RFL0QwYU0zNERwTkFZRzRuSkIxUWpUVmNIVDVMdm94UDlqL0Q3VjhrY2dFdUpNRUhPM3lGSCtnMmIzQUZuZGI5cUdGNTEyUVNpQkJnaTE1OENzY3hHU2wwQVlZQ2kvMjlFY0FEdG9CQW51Mm1BR0FqcWdJbjYrYjZOT09PNDZQY2liVzBEWVliY3RhaGd6RFFKRUUyUVlEd3pKU2dGMWhxL0gwdThxNDB0SUlTb0FsWXRCb0JzVER1VWJuV05hY1l0WklRZ1NEV2x5VUw0VG1wQW1nRENFcmtuZ0c3U0FrSHVXbDBFeUZpQXFtQmFNbWJBUzdXSFBQZTVDaEI4bktBRmRKOThCUHZLc1VvZ0RsNlgrUDFFY0pHbnlMUmdFZ2dCZ2lDQWowVXpITGR0VmJIRXVaMkNKQnlzRVc4Z0QyRlk5Qnl2NUV0ZW9UdTJRQmttMkZsa0FvcTVWQVZCaHFyZ1hNVzc4RXErNUtPQ2dEZkMzc0JPZFBJSmJZS3lJRmh4QUZpcS9sQW5zaGlDUExMMWtTbDNONitDcDVLVWZONEFwY0RuTWk5V2xRaE1ERDczNjU0TEJsT1M0UWFsUVJuS29NS0dtcWVJdE9kZUhWZ0hnNDhpdlJZNlV4eWszNisxc3BwSWtHa1N5RWtOeTZHMHpzNFhBWUdQYlBXa0RnYWVtTGgrTVdoSE9BY0Nrd0tMZm0wckUyMTVMMUQvdTA2TW9leXVrUHN1Qm1GWDhoUVF1clJ2MEFUeTBkYUtvRnk0dUl3cmVaTWowUmRjbkdGOXlsZ01lNVZnZFlGc1JpZlo4L21zNWxPU1lrWHE3RlBPdVlZbUoybDBoWmd4T2RJMEtJdGMvRlhKZFp0N09kS2dCNEY5eWtzOUswTkxPTjRoVFZEczM4TC8rd3lVdy9nWjVCbE5OMmM1K3FNbmQ0YmtFalJDd1JMeFRtY2IyT0kvZ2lSVm5hTU1iWlFZMWNjdjhpUUdUUzhOM05JQ3ltMWcwUTV3aWx4UE80d3FxaVl0Y2gvdiszV3BMZjR3MUFUQlBkb1lhWW4zaWN5KzlTUVdaMC8xMkFzempiL1BvRGg3K1pRNmVSS2V0ZllFZmRYSERlcFZFYXJ6bjVaOFI0aTJnYytCWUhSMWVaSHhRTGpwMTZKV0dtaEtCVjBBVUdZMmdTMEdMaVgrN0lUZTZNazkzVlh3SUVCaStJL3htUUczK0Mvb1dhUXlZekdBZm9leENlU2puUlpWdERkb1Bla3dURnFrVHM1NmFkQklxVkFGQ0Ftb25ZQUNXUnpoU3ovL2phR3dEdW5zY2VLa3ArYlF1QWRDVDdWNGNONjM3ejk2KzZDWjZzRnBUT2NNM0FlUnlJTGRDZ2JPUU5DTmYzTC9EejhvR0RZdWdXQmJMVkNhOVJiOTJOUUFwd1FJbEtERGFpMXdEUVNibkUrbmIwMGxYOFQ0dVpFQUpFRHZweGFyMndKZHUxWU4xNVlBRURrY1J3ekh5WmcrQXVLbURuMXJVQ0k0OXhwTUVVdUVIRUw5cWRzcDlvRmw2TENzbkJIMkxXMFJFQVl1QVd3S0NCbE85dHlnR2pBdE1WamZ6dUZRZWlicnBZSlpJQ1E0d1hGTE9DMUJVSHhHaWRIa2Z2dHRBWUxwVEZ6WHRNSCtuNE42bWxjUGhJNkJRTFFwcUdycFEwZkc1QVFJWFFLQmFPc3NPVUQwUUZBd0RIVkJFTmJveWcxQXIrZzNENGhORHdRNTZZS0FUU2lyd2txcFVsU1IxUVVnZk82ZDdKTXZCNnlxTW02aGZMWndaNEh3QUhwSkQxUitUMXowQ2RndnlFVjUvNkVFSEwvTy9HbTRuN29WVDFzSEJGV2tKNkNYVDdjcUVNVW1qM3pKVkVGUmxSY0dScDE5Zjc0R3NpdmJLSE1KaEorS2Y2dHpsTnRYRkw5anNMT3pPRkYwdmNvVTBJeEJzV1Nkb1poSG8xVERXck5UT2llbTdpeU02MTREc09PU25Pb2lsTzRVQ0xIQ29IVmRLUjB1TjUyVzVZTmVJS2JLcHR2VUloaFMxNnFoeUVaNExORWhuUmk1NmMwVjMySmZYWUxCbVRUNER3aFhseGRwZ1RSd1lTa0hEWDFXbldCNHFjTjl6Rk1QRVh6QWNHc0ZNTVFHbnhmWEFZVGtoRnB3UVVsRG42Vkx0MkFtOEpTQTR3QVdBV0diZzhqVUFacE5HMFZwamNESkVBeFY2ZEUxZ2srcGhxK085SnRwRVpocUx1N1dnblI3cUFpbVRWMUFrTDI4U21kMGJBc2J1M3lQR3FDeE1lbFYwdUpxc2N1OEhDNnVtbm1zR251d2xVY1lLVW9GVzRVdnN3b0FkNjRXUkNCRTNLS2tocmdpS2xBSmM0dGpLN29YMGJTVkx3Tmo2dUEzeG9IQWkrbUpRWmRLclBXVDRudEdsc2RHZVJOaW9tcU0zMGNPNWxmWHpxb3RHVWFzdk1vaWZEdjhuRUxESzRxM2dId1E2aGtXZ0dCWlJ5ZXZMaTkra3dpODBYam51RDkwYWRZN3RpN2NFNkhxd2FSUWM2NkRkMEk4aGVEMjhPbENXSGltbnJwd3BhQ0tLMjN5V0tBeElLU2NTbkI1NGVVWURtY2tXTjNnVzV5Z09tNWhOVWtxQnVta2J1bm5GUmd0QWJndHdzbUhhRGRvcDdCOS8vc1dTd1lWSU5SK2I1YW5vTE5jWGVDUlYwazBRWURZRnAwMmdaWXB2bCs4UzlKM0pTbThBaXMyZzk5THR0cjB1NHNNS2xzMHNRd0UxWkMzajNQTkc4eFozVUNnZXIra3YxMnFDSmMwUWRYVE5GZDVEUTRUWll0eUZqZUM0ZGkxNmlTVTFqNXZVSjlTVklWTys2U1N2RHFIUTQyanJsd0VTdnA0aHB3WFczeVh6ekZRV3NCMGRQN1MrZTZqU3VrY1VoR3ZjRGc1MU5aemp3T01WOHc0M1cwN3JFdW51aWhYSVpHNHczSGRFNk5hUTRrczkxYzRIRXk1YlprRXVCZnNIQUs0VFVBdnVVVy81WXpHdUdrVHBIUGtMUmFNUjVPZWhBMFhLWVREcFZkdkVtTzNhSGZTaEJHNjRBeS91TW1jb2x0VkxlTEVIYmxjcHRRRTdTMHdQZm9UanU5V2prK0krb0JiK0QvZzkxdFA4MklXaVdVSnRPS2s2UndhVG1YSzYvRmdDQXpaRENrdWpvOWNkRy9KS00wY1NBS2FFN29vZkFRdG9MS0ZNaUpPVGRDdW9RblhNb1hqeWlXcHdiR3lSUms2QkFFWmgxbVhnVUJnR01JaCt2Z0c1cTZpNFF0VjNGWjBwK2dVOHhEc1J5ZmZPQkMwcXFhQ1o1akxWcHliYVlvMmNLaVhPQVgxTFZ2ZUw3ZTkxOC9YVzZBZDFBUmFSSGwzUTFmMXo0OXVJcmNZcVBGejFJc3JUdlFSQUNGbjFMWkdIUkN4RENWVHRaaEovRzY1QUFyamtoc0VoQTNYeWVXQ3kyZ0d4OVZnMW0zd0RteXBCcGs0NWtWeGlLcWlDMmxuSUl4cEpkZ0Q4ellQeXJQd1RMN0VUTXdaVXJ1V0E0TFV3Q3VuQ2lKb1Y5VlpwMEFBVGwrTzREamhoQURCSm5QY2tqbWlrUG9PRHRISmhCdGJKMDZMZXc3ZVFWekRBNEp4MUROTzdxcUJVbUlBaDhwdmZIaWE0aHpETGtnQjEwQVFBVEhpNGdJK0dsMDdEaFJoell2L3hLbXhrSk1BNUlwRzBFRXk1VDZXMWJsczR1OGtFaUZEanZzTFB4TUxJcGoyS2RoaVgwc0FTR2M4dm5hTisyWHVZNTFBRVBYd0dOM05vTUJkWktENFJ3Q0h6SlhrTjZUbzM3UXA1WjlRUjJ6eDZmN2tEMUV0cGtsQUVCZVF1RlJsSjlHRVVVc1hqOFh3QWNsa1FNbTArN21CNC8wRjRtSzYzYzBYT0w2SVNHSmtxRzRTMEMrbzBXbjZWNEFCQUpibG9Sdk9YK2VtQUFBQUFFbEZUa1N1UW1DQyIgLz4KPC9wPgo8cD4K44Oa44O844K444KS6Kqt44G/6L6844KB44G+44Gb44KT44Gn44GX44GfPGJyIC8+CumAmuS/oeOCkueiuuiqjeOBl+OBpuWGjeW6puOCouOCr+OCu+OCueOBl+OBpuOBj+OBoOOBleOBhDwvcD4KPGRpdiBjbGFzcz0icmVsb2FkLWJ1dHRvbiI+CjxhIGhyZWY9ImphdmFzY3JpcHQ6dm9pZChkb2N1bWVudC5sb2NhdGlvbi5yZWxvYWQoKSkiPjxzcGFuIGNsYXNzPSJidXR0b24iPuWGjeiqreOBv+i+vOOBvzwvc3Bhbj48L2E+CjwvZGl2Pgo8L2JvZHk+CjwvaHRtbD4K";
						} else {
							html = "PCFET0NUWVBFIGh0bWw+CjxodG1sPgo8aGVhZD4KICA8bWV0YSBodHRwLWVxdWl2PSJjb250ZW50LXR5cGUiIGNvbnRlbnQ9InRleHQvaHRtbDsgY2hhcnNldD11dGYtOCIgLz4KCTxtZXRhIG5hbWU9InZpZXdwb3J0IiBjb250ZW50PSJ3aWR0aD1kZXZpY2Utd2lkdGg7IGluaXRpYWwtc2NhbGU9MS4wOyBtYXhpbXVtLXNjYWxlPTEuMDsgdXNlci1zY2FsYWJsZT0wOyIgLz4KIDx0aXRsZT5Db25uZWN0aW9uIGVycm9yPC90aXRsZT4KIDxzdHlsZT4KICogewogZm9udC1mYW1pbHk6ICJMdWNpZGEgR3JhbmRlIiwiSGVsdmV0aWNhIiwiQXJpYWwiLCJIaXJhZ2lubyBLYWt1IEdvdGhpYyBQcm8iLCJNUyBQIEdvdGhpYyIsc2Fucy1zZXJpZjsKIH0KIHAgewogbWFyZ2luOiAwOwogcGFkZGluZzogMDsKIH0KIHAuaW1hZ2UgewogCW1hcmdpbi10b3A6IDEuNmVtOwogCW1hcmdpbi1ib3R0b206IDAuOGVtOwogCXRleHQtYWxpZ246IGNlbnRlcjsKIH0KCi5idXR0b24gewoJYmFja2dyb3VuZC1pbWFnZTogLXdlYmtpdC1ncmFkaWVudChsaW5lYXIsbGVmdCBib3R0b20sbGVmdCB0b3AsY29sb3Itc3RvcCgwLCAjZWVlKSxjb2xvci1zdG9wKDEsICNmZmYpKTsgLyogU2FmNCssIENocm9tZSAqLwoJYmFja2dyb3VuZC1jb2xvcjogI2U4ZThlODsKCS13ZWJraXQtYm9yZGVyLXJhZGl1czogNHB4OwoJYm9yZGVyLXJhZGl1czogNHB4OwoJYm9yZGVyLXRvcDogMXB4IHNvbGlkICNjY2M7Cglib3JkZXItcmlnaHQ6IDFweCBzb2xpZCAjY2NjOwoJYm9yZGVyLWxlZnQ6IDFweCBzb2xpZCAjY2NjOwoJYm9yZGVyLWJvdHRvbTogMXB4IHNvbGlkICM5OTk7Cgl0ZXh0LWFsaWduOiBjZW50ZXI7CglwYWRkaW5nOiA4cHggMDsKCWRpc3BsYXk6IGJsb2NrOwoJaGVpZ2h0OiAxOXB4OwogfQoKYSB7Cgl0ZXh0LWRlY29yYXRpb246IG5vbmU7Cn0KYSAuYnV0dG9uIHsKCXRleHQtZGVjb3JhdGlvbjogbm9uZTsKCWNvbG9yOiAjMjIyCn0KCi5yZWxvYWQtYnV0dG9uIHsKCW1hcmdpbi10b3A6IDAuNWVtOwp9CgogPC9zdHlsZT4KPC9oZWFkPgo8Ym9keT4KPHAgY2xhc3M9ImltYWdlIj4KPGltZyBzcmM9ImRhdGE6aW1hZ2UvcG5nO2Jhc2U2NCxpVkJPUncwS0dnb0FBQUFOU1VoRVVnQUFBSUlBQUFCZkNBWUFBQUFrb3g4TUFBQUFHWFJGV0hSVGIyWjBkMkZ5WlFCQlpHOWlaU0JKYldGblpWSmxZV1I1Y2NsbFBBQUFDZDFKUkVGVWVOcnNYYzExMnpnUW52RDV2a29GUzFjUTZtTDdacW9DeXhWWXFzQlNCWklya0Z5Qm1Rb3NWMkRxbHVSaWJnVmlLbGh1QlY1aGR5YUNFRkFFU0FEOE1lYzlQQ1Y2Rm9tZmIzNHhHSHg2ZjMrSGI5OS9RRSt0cDhtKzNleGJ1RzhEN3Z0azMxNzJiYjF2bWV5SFY1Y1g0UFh6MXdrQTdQYnRhZC9HQWdnWUJmdTJ3TCtaNUQza3JKL0gxaEpiOEdlVUFLcC8vNFQvanRvQUJEWXdIOXNYSE1BQWtYMktNaFNEakxiN2xtS0xPd2dDTmhldkV1NVhvZFcrYlVRMWNkWUFWTE9GdjhiUHdNQ3pRTUlsTVlKa2k1UFFkbFd3S2drQ21xY0oyZ3kveUtzSnpjdDllOXUzdjFHOHpTcUNRRVhLelBCZDlNNUpTMEh3bEFNQ0J2YnB2cDN2MnlkczB4d0Q4Ym91MWNERS9EMGFNMzREcE5BWUc0bkpCMVFqVFZjSFQ1THZveFA5ai9EN1Y4a2NnRXVKTUVITzN5RkgrZzJiM0FGbmRiOXFHRjUxMlFTaUJCZ2kxNThDc2N4R1NsMEFZWUNpLzI5RWNBRHRvQkFudTJtQUdBanFnSW42K2I2Tk9PTzQ2UGNpYlcwRFlZYmN0YWhnekRRSkVFMlFZRHd6SlNnRjFocS9IMHU4cTQwdElJU29BbFl0Qm9Cc1REdVVibldOYWNZdFpJUWdTRFdseVVMNFRtcEFtZ0RDRXJrbmdHN1NBa0h1V2wwRXlGaUFxbUJhTW1iQVM3V0hQUGU1Q2hCOG5LQUZkSjk4QlB2S3NVb2dEbDZYK1AxRWNKR255TFJnRWdnQmdpQ0FqMFV6SExkdFZiSEV1WjJDSkJ5c0VXOGdEMkZZOUJ5djVFdGVvVHUyUUJrbTJGbGtBb3E1VkFWQmhxcmdYTVc3OEVxKzVLT0NnRGZDM3NCT2RQSUpiWUt5SUZoeEFGaXEvbEFuc2hpQ1BMTDFrU2wzTjYrQ3A1S1VmTjRBcGNEbk1pOVdsUWhNREQ3MzY1NExCbE9TNFFhbFFSbktvTUtHbXFlSXRPZGVIVmdIZzQ4aXZSWTZVeHlrMzYrMXNwcElrR2tTeUVrTnk2RzB6czRYQVlHUGJQV2tEZ2FlbUxoK01XaEhPQWNDa3dLTGZtMHJFMjE1TDFEL3UwNk1vZXl1a1BzdUJtRlg4aFFRdXJSdjBBVHkwZGFLb0Z5NHVJd3JlWk1qMFJkY25HRjl5bGdNZTVWZ2RZRnNSaWZaOC9tczVsT1NZa1hxN0ZQT3VZWW1KMmwwaFpneE9kSTBLSXRjL0ZYSmRadDdPZEtnQjRGOXlrczlLME5MT040aFRWRHMzOEwvK3d5VXcvZ1o1QmxOTjJjNStxTW5kNGJrRWpSQ3dSTHhUbWNiMk9JL2dpUlZuYU1NYlpRWTFjY3Y4aVFHVFM4TjNOSUN5bTFnMFE1d2lseFBPNHdxcWlZdGNoL3YrM1dwTGY0dzFBVEJQZG9ZYVluM2ljeSs5U1FXWjAvMTJBc3pqYi9Qb0RoNytaUTZlUktldGZZRWZkWEhEZXBWRWFyem41WjhSNGkyZ2MrQllIUjFlWkh4UUxqcDE2SldHbWhLQlYwQVVHWTJnUzBHTGlYKzdJVGU2TWs5M1ZYd0lFQmkrSS94bVFHMytDL29XYVF5WXpHQWZvZXhDZVNqblJaVnREZG9QZWt3VEZxa1RzNTZhZEJJcVZBRkNBbW9uWUFDV1J6aFN6Ly9qYUd3RHVuc2NlS2twK2JRdUFkQ1Q3VjRjTjYzN3o5Nis2Q1o2c0ZwVE9jTTNBZVJ5SUxkQ2diT1FOQ05mM0wvRHo4b0dEWXVnV0JiTFZDYTlSYjkyTlFBcHdRSWxLRERhaTF3RFFTYm5FK25iMDBsWDhUNHVaRUFKRUR2cHhhcjJ3SmR1MVlOMTVZQUVEa2NSd3pIeVpnK0F1S21EbjFyVUNJNDl4cE1FVXVFSEVMOXFkc3A5b0ZsNkxDc25CSDJMVzBSRUFZdUFXd0tDQmxPOXR5Z0dqQXRNVmpmenVGUWVpYnJwWUpaSUNRNHdYRkxPQzFCVUh4R2lkSGtmdnR0QVlMcFRGelh0TUgrbjRONm1sY1BoSTZCUUxRcHFHcnBRMGZHNUFRSVhRS0JhT3NzT1VEMFFGQXdESFZCRU5ib3lnMUFyK2czRDRoTkR3UTU2WUtBVFNpcndrcXBVbFNSMVFVZ2ZPNmQ3Sk12QjZ5cU1tNmhmTFp3WjRId0FIcEpEMVIrVDF6MENkZ3Z5RVY1LzZFRUhML08vR200bjdvVlQxc0hCRldrSjZDWFQ3Y3FFTVVtajN6SlZFRlJsUmNHUnAxOWY3NEdzaXZiS0hNSmhKK0tmNnR6bE50WEZMOWpzTE96T0ZGMHZjb1UwSXhCc1dTZG9aaEhvMVREV3JOVE9pZW03aXlNNjE0RHNPT1NuT29pbE80VUNMSENvSFZkS1IwdU41Mlc1WU5lSUtiS3B0dlVJaGhTMTZxaHlFWjRMTkVoblJpNTZjMFYzMkpmWFlMQm1UVDREd2hYbHhkcGdUUndZU2tIRFgxV25XQjRxY045ekZNUEVYekFjR3NGTU1RR254ZlhBWVRraEZwd1FVbERuNlZMdDJBbThKU0E0d0FXQVdHYmc4alVBWnBORzBWcGpjREpFQXhWNmRFMWdrK3BocStPOUp0cEVaaHFMdTdXZ25SN3FBaW1UVjFBa0wyOFNtZDBiQXNidTN5UEdxQ3hNZWxWMHVKcXNjdThIQzZ1bW5tc0dudXdsVWNZS1VvRlc0VXZzd29BZDY0V1JDQkUzS0traHJnaUtsQUpjNHRqSzdvWDBiU1ZMd05qNnVBM3hvSEFpK21KUVpkS3JQV1Q0bnRHbHNkR2VSTmlvbXFNMzBjTzVsZlh6cW90R1Vhc3ZNb2lmRHY4bkVMREs0cTNnSHdRNmhrV2dHQlpSeWV2TGk5K2t3aTgwWGpudUQ5MGFkWTd0aTdjRTZIcXdhUlFjNjZEZDBJOGhlRDI4T2xDV0hpbW5ycHdwYUNLSzIzeVdLQXhJS1NjU25CNTRlVVlEbWNrV04zZ1c1eWdPbTVoTlVrcUJ1bWtidW5uRlJndEFiZ3R3c21IYURkb3A3QjkvL3NXU3dZVklOUitiNWFub0xOY1hlQ1JWMGswUVlEWUZwMDJnWllwdmwrOFM5SjNKU204QWlzMmc5OUx0dHIwdTRzTUtsczBzUXdFMVpDM2ozUE5HOHhaM1VDZ2VyK2t2MTJxQ0pjMFFkWFRORmQ1RFE0VFpZdHlGamVDNGRpMTZpU1UxajV2VUo5U1ZJVk8rNlNTdkRxSFE0MmpybHdFU3ZwNGhwd1hXM3lYenpGUVdzQjBkUDdTK2U2alN1a2NVaEd2Y0RnNTFOWnpqd09NVjh3NDNXMDdyRXVudWloWElaRzR3M0hkRTZOYVE0a3M5MWM0SEV5NWJaa0V1QmZzSEFLNFRVQXZ1VVcvNVl6R3VHa1RwSFBrTFJhTVI1T2VoQTBYS1lURHBWZHZFbU8zYUhmU2hCRzY0QXkvdU1tY29sdFZMZUxFSGJsY3B0UUU3UzB3UGZvVGp1OVdqaytJK29CYitEL2c5MXRQODJJV2lXVUp0T0trNlJ3YVRtWEs2L0ZnQ0F6WkRDa3VqbzljZEcvSktNMGNTQUthRTdvb2ZBUXRvTEtGTWlKT1RkQ3VvUW5YTW9YanlpV3B3Ykd5UlJrNkJBRVpoMW1YZ1VCZ0dNSWgrdmdHNXE2aTRRdFYzRlowcCtnVTh4RHNSeWZmT0JDMHFxYUNaNWpMVnB5YmFZbzJjS2lYT0FYMUxWdmVMN2U5MTgvWFc2QWQxQVJhUkhsM1ExZjF6NDl1SXJjWXFQRnoxSXNyVHZRUkFDRm4xTFpHSFJDeERDVlR0WmhKL0c2NUFBcmpraHNFaEEzWHllV0N5MmdHeDlWZzFtM3dEbXlwQnBrNDVrVnhpS3FpQzJsbklJeHBKZGdEOHpZUHlyUHdUTDdFVE13WlVydVdBNExVd0N1bkNpSm9WOVZacDBBQVRsK080RGpoaEFEQkpuUGNram1pa1BvT0R0SEpoQnRiSjA2TGV3N2VRVnpEQTRKeDFETk83cXFCVW1JQWg4cHZmSGlhNGh6RExrZ0IxMEFRQVRIaTRnSStHbDA3RGhSaHpZdi94S214a0pNQTVJcEcwRUV5NVQ2VzFibHM0dThrRWlGRGp2c0xQeE1MSXBqMktkaGlYMHNBU0djOHZuYU4rMlh1WTUxQUVQWHdHTjNOb01CZFpLRDRSd0NIekpYa042VG8zN1FwNVo5UVIyeng2ZjdrRDFFdHBrbEFFQmVRdUZSbEo5R0VVVXNYajhYd0FjbGtRTW0wKzdtQjQvMEY0bUs2M2MwWE9MNklTR0prcUc0UzBDK28wV242VjRBQkFKYmxvUnZPWCtlbUFBQUFBRWxGVGtTdVFtQ0MiIC8+CjwvcD4KPHA+ClBsZWFzZSBjaGVjayB0aGUgc2lnbmFsIHN0cmVuZ3RoIGFuZCB0cnkgdG8gY29ubmVjdCBhZ2Fpbi4KPC9wPgo8ZGl2IGNsYXNzPSJyZWxvYWQtYnV0dG9uIj4KPGEgaHJlZj0iamF2YXNjcmlwdDp2b2lkKGRvY3VtZW50LmxvY2F0aW9uLnJlbG9hZCgpKSI+PHNwYW4gY2xhc3M9ImJ1dHRvbiI+cmVsb2FkPC9zcGFuPjwvYT4KPC9kaXY+CjwvYm9keT4KPC9odG1sPgo=";
						}

						// Both strings are Base64 text decoded to UTF-8 HTML. If decoding or
						// conversion throws IOException, dataUrl keeps its initial value and is
						// still loaded below.
						byte[] decodedHTML = Base64Codec.decode(html);
						dataUrl = new String(decodedHTML, "UTF-8");
					} catch (IOException e) {
					}

					// The failing URL is saved before the load so the next navigation can return
					// to it; clearing currentUrl keeps the error page's own start from triggering
					// that return.
					pendingDataUrl = failingUrl;
					currentUrl = null;
					view.loadDataWithBaseURL(pendingDataUrl, dataUrl, "text/html", "utf-8", pendingDataUrl);
				}

				// Returning false lets the WebView load the URL itself; returning true means the
				// URL was handed to another activity.
				@Override
				public final boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (((url.toLowerCase().startsWith("http://")) || (url.toLowerCase().startsWith("https://")))) {
						return false;
					}

					if ((url.startsWith("greereward://")) || (url.startsWith("greerewards://"))) {
						String schemeToHttp = null;

						if ((url.toLowerCase().startsWith("http://")) || (url.toLowerCase().startsWith("https://"))) {
							schemeToHttp = url;
						} else if (url.startsWith("greereward://")) {
							// String.replace swaps every occurrence of the scheme text, not only
							// the prefix.
							schemeToHttp = url.replace("greereward://", "http://");
						} else if (url.startsWith("greerewards://")) {
							schemeToHttp = url.replace("greerewards://", "https://");
						} else {
							// never reach to here
							GreeRewardUtil.logWarning("Invalid URL: ", url);
						}

						// Any other scheme, such as a store or mail link, keeps its URL unchanged
						// and goes straight to the intent below.
						url = schemeToHttp;
					}

					try {
						final Intent launchToBrowser = new Intent();
						launchToBrowser.setAction(Intent.ACTION_VIEW);
						launchToBrowser.setData(Uri.parse(url));
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
						// an Activity.
						launchToBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						outer.context.startActivity(launchToBrowser);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});

			// JavaScript must be enabled for pages that depend on scripts, including the reload
			// link in the bundled error page.
			this.promotionWebView.getSettings().setBuiltInZoomControls(false);
			this.promotionWebView.getSettings().setJavaScriptEnabled(true);
			this.promotionWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// Overview mode and wide viewport are turned on together, and only when
			// GreeRewardState reports the option as enabled.
			if (GreeRewardState.isOverviewModeEnabled()) {
				this.promotionWebView.getSettings().setLoadWithOverviewMode(true);
				this.promotionWebView.getSettings().setUseWideViewPort(true);
			}

			// Both branches end in loadPromotionUrl: one through the IdfaClient callback and the
			// other by calling the failure callback directly, so the page loads with or without an
			// advertising ID.
			if (GreeRewardUtil.isGooglePlayServicesAvailable()) {
				idfaRequester = new IdfaClient(outer.context, this);
				idfaRequester.requestAdvertisingId();
			} else {
				GreeRewardUtil.logDebug("GreeRewardPromotionLayoutBase", "Google play service is not imported.");

				onRequestIDFAFailed();
			}
		}
	}

	/**
	 * show promotion view
	 * 
	 * @param mediaId    media id
	 * @param identifier identifier
	 */
	public void showPromotionView(int mediaId, String identifier) {
		// The fields are set before the call because makeUrl reads them when the URL is built.
		setMediaId(mediaId);
		setIdentifier(identifier);
		showPromotionView();
	}

	/**
	 * hide promotion view
	 */
	public void hidePromotionView() {
		// GONE removes the view from layout; the WebView keeps its loaded page and history.
		super.setVisibility(View.GONE);
	}

	/**
	 * Visibility is changed before the animation starts, so the animation runs on a visible view.
	 */
	public void showPromotionView(Animation animation) {
		showPromotionView();
		startAnimation(animation);
	}

	public void hidePromotionView(Animation animation) {
		hidePromotionView();
		startAnimation(animation);
	}

	/**
	 * Only logs; it never changes or rejects the value.
	 */
	protected void debugParam(String name, String param) {
		if (param == null || param.equals("")) {
			GreeRewardUtil.logDebug("GreeRewardPromotionLayoutBase", name + " is null or empty.");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key other than Back goes straight to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back is consumed only when the WebView is visible and has history. Otherwise it falls
		// through, for example after the first page or when the WebView is hidden.
		if (promotionWebView != null && promotionWebView.getVisibility() == View.VISIBLE
			&& promotionWebView.canGoBack()) {
			promotionWebView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Empty hook for subclasses; it runs on every page start except the one that sends the WebView
	 * back to the failing URL.
	 */
	protected void onPromotionPageLoadStarted(WebView view, String url) {
	}

	protected void onPromotionPageLoadFinished(WebView view, String url) {
		// Requires loadpromotionProgress to have been assigned by the subclass.
		loadpromotionProgress.setVisibility(View.GONE);
	}

	/**
	 * adInfo is not read here; makeUrl takes the ID from IdfaClient.getAdvertisingId instead.
	 */
	public void onRequestIDFAComplete(AdvertisingIdClient.Info adInfo) {
		loadPromotionUrl();
	}

	/**
	 * A failed ID request still loads the promotion; the URL then has no idfa parameter unless
	 * IdfaClient already holds an ID.
	 */
	public void onRequestIDFAFailed() {
		loadPromotionUrl();
	}

	private void loadPromotionUrl() {
		// Posting to the main looper keeps the WebView call on the main thread, whichever thread
		// delivered the callback.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
				public final void run() {
					// The URL is built when the Runnable runs, so it uses the field values at that
					// moment; with a nonzero campaignId the "i" request becomes "r".
					String url = makeUrl("i");
					promotionWebView.loadUrl(url);
				}
			}
		);
	}

	/**
	 * Makes a blocking GET with a 5000 ms connect timeout and a 5000 ms read timeout, so it has to
	 * run off the main thread.
	 */
	protected boolean checkConnect() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParam = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParam, 5000);
		HttpConnectionParams.setSoTimeout(httpParam, 5000);

		HttpGet get = new HttpGet(GreeRewardUtil.getCheckUrl());
		try {
			HttpResponse res = httpClient.execute(get);
			int st = res.getStatusLine().getStatusCode();
			// Both 200 and 500 count as reachable; any other status, for example 404, logs a
			// warning and returns false.
			if (st == HttpStatus.SC_OK || st == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				return true;
			} else {
				GreeRewardUtil.logWarning("GreeRewardPromotionLayoutBase", "connection\u3000failed. status: " + st);
				return false;
			}
		} catch (ClientProtocolException e) {
			GreeRewardUtil.logError("GreeRewardPromotionLayoutBase", "connection\u3000failed.", e);
			return false;
		} catch (IOException e) {
			GreeRewardUtil.logError("GreeRewardPromotionLayoutBase", "connection\u3000failed.", e);
			return false;
		} finally {
			// The connection manager is shut down on every exit path, including when an exception
			// is caught.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the request URL for the given type from the base parameters plus identifier,
	 * media_id, and the optional campaign_id and idfa. buildSignedUrl signs it with siteKey.
	 */
	protected String makeUrl(String type) {
		SortedMap<String, String> params = GreeRewardUtil.buildBaseParameters(context);
		params.put("identifier", identifier);
		params.put("media_id", String.valueOf(mediaId));
		// With a campaign set, the "i" request is sent as "r"
		if ((this.campaignId != 0) && (type.equals("i") || type.equals("c"))) {
			// For example, campaignId 42 with type "i" adds campaign_id=42 and builds an "r" URL;
			// type "c" adds campaign_id=42 and stays "c"; other types add nothing.
			params.put("campaign_id", String.valueOf(this.campaignId));
			if (type.equals("i")) {
				type = "r";
			}
		}

		// Both conditions are needed: idfaRequester is set only on the Play-services path, and the
		// ID stays null until IdfaClient has obtained one.
		if ((idfaRequester != null) && (IdfaClient.getAdvertisingId() != null)) {
			params.put("idfa", IdfaClient.getAdvertisingId());
		}

		// The type chosen above, which may have been rewritten to "r", selects the API path
		// together with siteId.
		String path = GreeRewardUtil.buildApiUrl(type, siteId);
		return GreeRewardUtil.buildSignedUrl(path, params, siteKey);
	}

	/**
	 * Closes the screen by finishing the layout's current context, which must then be an Activity,
	 * or the cast fails with ClassCastException.
	 */
	class CloseClickListener implements View.OnClickListener {
		private PromotionLayoutBase layout;

		CloseClickListener() {
			// Holds the outer layout, so a context replaced through setContext is the one finished
			// on click.
			this.layout = PromotionLayoutBase.this;
		}

		public void onClick(View v) {
			((Activity) this.layout.context).finish();
		}
	}
}
