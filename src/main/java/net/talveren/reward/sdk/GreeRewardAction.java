/*
 * Records a reward action for a campaign and reports it through a signed API URL, with optional
 * conversion and collect-pixel URLs. The constructor reads site credentials from GreeRewardState
 * and keeps a launch URI if isValidOpenUri accepts it. sendAction then checks OS support, its
 * inputs, a per-action success flag, a stored retry date and connectivity before asking IdfaClient
 * for the advertising ID. Both IdfaClient callbacks, and the path taken without Play services,
 * lead to reportActionData. reportActionData builds the URLs into fields and posts SendActionTask
 * and SectionPixelTask to the main looper. The preference keys it hands to SendActionTask are
 * built in sendAction, so sendAction must run first.
 */
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;

public final class GreeRewardAction implements IdfaClient.IdfaCallback {
    private Context applicationContext;
    /**
     * Kept as passed, not as the application context, because the constructor casts it to Activity
     * to read the launch intent.
     */
    private Context context;
    private String actionKey;
    /**
     * Zero means unset, and sendAction rejects zero.
     */
    private int campaignId = 0;
    private String advertisement;

    private String successFlagKey;
    private String limitKey;
    private String requestUrl;

    /**
     * Only the four-argument sendAction sets these, so values from an earlier call stay on the
     * same instance.
     */
    private int refreshTime = 0;
    private String refreshUrl;

    private String siteId;
    private String conversionKey;
    private String targetingKey;
    private String conversionUrl;
    private String collectUrl;

    private String siteKey;
    private String openUrl;

    /**
     * Set only when Play services are available, and reportActionData adds the advertising ID only
     * when this is non-null.
     */
    private IdfaClient idfaRequest;

    GreeRewardAction(Context context) {
        this.applicationContext = context.getApplicationContext();
        this.context = context;

        // Get open_url
        try {
            // If the context is not an Activity, the cast throws, the catch below absorbs it, and
            // openUrl stays null.
            Activity activity = (Activity) this.context;
            if (activity.getIntent() != null && activity.getIntent().getData() != null) {
                Uri uri = activity.getIntent().getData();
                // A non-null openUrl makes sendAction skip its already-sent check and adds an
                // open_url parameter to the report.
                if (GreeRewardUtil.isValidOpenUri(uri)) {
                    openUrl = activity.getIntent().getData().toString();
                }
            }
        } catch (Exception e) {
        }

        GreeRewardState.init(context);
        siteId = GreeRewardState.getSiteId();
        siteKey = GreeRewardState.getSiteKey();
        GreeRewardState.readSiteInfo();
        conversionKey = GreeRewardState.getConversionKey();
        targetingKey = GreeRewardState.getTargetingKey();

        // A missing ID or key fails construction with ActionException, while empty strings pass
        // and are only logged.
        if (siteId == null || siteKey == null) {
            throw new ActionException("Can not get site info");
        }
        logIfEmpty("SITE_KEY", siteKey);
        logIfEmpty("SITE_ID", siteId);
    }

    /**
     * The stored refresh settings become the refresh parameter and the collect-URL suffix, and are
     * also given to SendActionTask.
     */
    public final boolean sendAction(int campaignId, String advertisement, int refreshTime, String refreshUrl) {
        this.refreshTime = refreshTime;
        this.refreshUrl = refreshUrl;
        return sendAction(campaignId, advertisement);
    }

    /**
     * Returns false for an unsupported OS, empty input, a future retry date or no network. Returns
     * true when already sent or once the advertising-ID request has started; the report itself is
     * sent later.
     */
    public final boolean sendAction(int campaignId, String advertisement) {
        if (!GreeRewardUtil.isSupportedOsVersion()) {
            GreeRewardUtil.log("GreeRewardAction", "This OS version not supported!");
            return false;
        }
        if (campaignId == 0 || advertisement.length() == 0) {
            GreeRewardUtil.logError("GreeRewardAction", "campaignId or advertisement is empty string.");
            return false;
        }

        this.campaignId = campaignId;
        this.advertisement = advertisement;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.applicationContext);

        // For example, site "12", campaign 5 and advertisement "ad" give "_12_5_ad_" followed by
        // getKeySuffix().
        actionKey = new StringBuilder("_")
                .append(this.siteId)
                .append("_")
                .append(this.campaignId)
                .append("_")
                .append(this.advertisement)
                .append("_")
                .append(GreeRewardUtil.getKeySuffix()).toString();

        successFlagKey = new StringBuilder("greereward_")
                .append("action_success_flag")
                .append(actionKey).toString();

        limitKey = new StringBuilder("greereward_")
                .append("limit_of_return_app")
                .append(actionKey).toString();

        // The stored success flag short-circuits only when no open URL came with the launch, so a
        // valid open URL reports again.
        if (openUrl == null && p.getBoolean(successFlagKey, false)) {
            GreeRewardUtil.log("actionInfo", "action data already send");
            return true;
        }

        // Check limit date
        String limitDate = p.getString(this.limitKey, null);
        // While the stored retry date is still in the future, the call is refused without sending
        // anything.
        if (limitDate != null) {
            Date retryDate = GreeRewardUtil.parseDate(limitDate);
            if (retryDate.compareTo(new Date()) > 0) {
                GreeRewardUtil.log("GreeRewardAction",
                        new StringBuilder("Retry after:").append(retryDate.toString()).toString());
                return false;
            }
        }

        // Check connection
        if (!checkConnection()) {
            return false;
        }

        // Both branches end in reportActionData; this branch does not set idfaRequest, so no
        // advertising ID is added.
        if (GreeRewardUtil.isGooglePlayServicesAvailable()) {
            this.idfaRequest = new IdfaClient(this.applicationContext, this);
            this.idfaRequest.requestAdvertisingId();
        } else {
            GreeRewardUtil.log("actionInfo", "Google play service is not imported");
            this.onRequestIDFAFailed();
        }
        return true;
    }

    @Override
    public final void onRequestIDFAComplete(AdvertisingIdClient.Info info) {
        this.reportActionData();
    }

    @Override
    public final void onRequestIDFAFailed() {
        this.reportActionData();
    }

    private void reportActionData() {
        SortedMap<String, String> parameters = GreeRewardUtil.buildBaseParameters(this.applicationContext);

        parameters.put("campaign_id", String.valueOf(this.campaignId));
        parameters.put("advertisement", this.advertisement);

        if (openUrl != null) {
            parameters.put("open_url", openUrl);
        }
        if (this.idfaRequest != null && IdfaClient.getAdvertisingId() != null) {
            parameters.put("idfa", IdfaClient.getAdvertisingId());
        }
        if (this.refreshUrl != null) {
            // For example, refreshTime 3 with refreshUrl "x" gives "3;URL=x".
            parameters.put("refresh", new StringBuilder().append(this.refreshTime)
                    .append(";URL=").append(this.refreshUrl).toString());
        }

        // The sorted parameters are signed with siteKey against the "a" endpoint for this site.
        this.requestUrl = GreeRewardUtil.buildSignedUrl(GreeRewardUtil.buildApiUrl("a", this.siteId),
                parameters, this.siteKey);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.applicationContext);

        StringBuilder cvKeys = new StringBuilder();
        // The flag is committed before any request goes out, so the conversion key is queued at
        // most once per key on this device.
        if (this.conversionKey != null && !this.conversionKey.equals("")) {
            final String prefKey = new StringBuilder("SODSP_COLAD_CV_KEY_").append(conversionKey).toString();
            boolean conversionSent = p.getBoolean(prefKey, false);
            if (!conversionSent) {
                final SharedPreferences.Editor edit = p.edit();
                edit.putBoolean(prefKey, true).commit();
                cvKeys.append(this.conversionKey);
            }
        }
        // The dot follows the conversion key whether or not a targeting key is appended after it.
        if (cvKeys.length() > 0) {
            cvKeys.append(".");
        }
        if (this.targetingKey != null && !this.targetingKey.equals("")) {
            final String prefKey = new StringBuilder("SODSP_TARGETING_CV_KEY_").append(targetingKey).toString();
            final long lastSendTime = p.getLong(prefKey, 0L);
            // Both times are formatted as yyyyMM and compared as numbers, so the targeting key is
            // queued at most once per calendar month. A stored time of 0 formats to the epoch
            // month and always counts as earlier.
            final long lastSendMonth = Long.parseLong(new SimpleDateFormat("yyyyMM").format(new Date(lastSendTime)));
            final long thisMonth = Long.parseLong(new SimpleDateFormat("yyyyMM").format(new Date()));
            final boolean thisMonthSent = lastSendMonth >= thisMonth;

            if (!thisMonthSent) {
                final SharedPreferences.Editor edit = p.edit();
                edit.putLong(prefKey, new Date().getTime()).commit();
                cvKeys.append(targetingKey);
            }
        }

        // Stays empty when neither key was queued, and is passed to the task as an empty string.
        this.conversionUrl = "";
        if (cvKeys.length() > 0) {
            this.conversionUrl = "http://rwrd.socdm.com/cv.html?cvid=" + cvKeys + "&c_url=";
        }
        this.collectUrl = this.buildCollectUrl();

        // Both tasks are built and started from the main looper, whatever thread delivered the
        // callback.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SendActionTask task = new SendActionTask(GreeRewardAction.this.applicationContext,
                        GreeRewardAction.this.limitKey, GreeRewardAction.this.successFlagKey,
                        GreeRewardAction.this.refreshUrl);
                // requestUrl and conversionUrl are read from the fields when the Runnable runs.
                task.execute(requestUrl, conversionUrl);
                new SectionPixelTask().execute(collectUrl);
            }
        });
    }

    /**
     * Example: site "12" with no refresh URL and no advertising ID ends in
     * "&event=send_section&section_id=smpssvc_12".
     */
    private String buildCollectUrl() {
        final StringBuilder pixelUrl = new StringBuilder("https://tg.socdm.com/aux/collect");
        pixelUrl.append("?t=empty");
        // event
        pixelUrl.append("&event=send_section");
        // section_id
        pixelUrl.append("&section_id=smpssvc_").append(this.siteId);
        // The refresh URL is UTF-8 encoded and joined to section_id with an underscore.
        if (refreshUrl != null) {
            try {
                pixelUrl.append("_").append(URLEncoder.encode(this.refreshUrl, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Same guard as the idfa parameter, so the pixel carries the ID only when this instance
        // requested it.
        if (this.idfaRequest != null && IdfaClient.getAdvertisingId() != null) {
            // user_id
            pixelUrl.append("&xuid=").append("anid:").append(IdfaClient.getAdvertisingId());
        }

        return pixelUrl.toString();
    }

    private boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network exists, which also counts as
        // offline.
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Only logs a message and never throws, unlike the null check in the constructor.
     */
    private static void logIfEmpty(String key, String value) {
        if (value == null || value.equals("")) {
            GreeRewardUtil.log("GreeRewardAction", key + " is null or empty.");
        }
    }
}
