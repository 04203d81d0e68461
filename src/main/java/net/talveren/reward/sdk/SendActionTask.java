/*
 * Sends one action request in the background with redirects off and 10 s timeouts, then acts on
 * the status code. A 307 opens its Location in a browser, wrapped by an optional app-bridge
 * prefix. If a per-ad counter and a start time kept in default SharedPreferences show the redirect
 * repeating too often, an error page is requested instead. Any other status may open a fallback
 * page and then records success, failure or a Retry-After time under the keys given to the
 * constructor. The task expects the URL as args[0] and the bridge prefix, which may be empty, as
 * args[1].
 */
package net.talveren.reward.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class SendActionTask extends AsyncTask {
    /**
     * This preference key is set true after a success without Retry-After and false after any
     * status of 400 or more.
     */
    private String successKey;
    private Context context;
    /**
     * This preference key receives the formatted Retry-After time.
     */
    private String retryAfterKey;
    /**
     * After a non-307 response it is appended to the bridge prefix and opened in a browser; it is
     * skipped when null or when the prefix is empty.
     */
    private String fallbackUrl;

    public SendActionTask(Context context, String retryAfterKey, String successKey,
            String fallbackUrl) {
        this.context = context;
        this.retryAfterKey = retryAfterKey;
        this.successKey = successKey;
        this.fallbackUrl = fallbackUrl;
    }

    private Void sendAction(String... args) {
        HttpResponse res = null;
        HttpClient httpclient = null;
        int loopLimit = 3;
        long loopTimeout = 30;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        httpclient = new DefaultHttpClient();
        // With redirects off, a 307 reaches the code below instead of being followed by the
        // client.
        HttpClientParams.setRedirecting(httpclient.getParams(), false);
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
        String url = args[0];
        String appBridgeHost = args[1];
        HttpGet httpget = new HttpGet(url);
        try {

            res = httpclient.execute(httpget);
            int statusCode = res.getStatusLine().getStatusCode();
            GreeRewardUtil.log("action status: ", "" + statusCode);
            if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                // A 307 without a Location header throws here, and the catch below logs it.
                Header hd = res.getFirstHeader("Location");
                String location = hd.getValue();
                String browseruri;
                // With an empty prefix the browser opens Location directly; otherwise Location is
                // URL-encoded and appended, so prefix P with x/y?z=1 becomes P followed by
                // x%2Fy%3Fz%3D1.
                if (appBridgeHost.equals("")) {
                    browseruri = location;
                } else {
                    browseruri = appBridgeHost + Uri.encode(location);
                }
                GreeRewardUtil.log("GreeRewardSendActionInBackGround", "307 redirect location "
                        + browseruri);
           
                Uri webpage = Uri.parse(browseruri);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // NEW_TASK lets startActivity work from a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //Determine whether we got caught in a loop. 30 secs limit restarts the loop check after 30 secs but only if we have asked loopLimit times.
                Date date = new Date();
                boolean caughtInLoop = true;
                // The counter is kept separately for each value of the adv query parameter of the
                // browser URI, while the start-time key is one value shared by all ads.
                String adkey = "ResponseLoopCounter" + webpage.getQueryParameter("adv");
                if (adkey == null) adkey = "ResponseLoopCounter";
                int loopCounter = preferences.getInt(adkey, 0);
                // On the first 307 no start time is stored yet, so the current time becomes the
                // start.
                long initialTimestamp = preferences.getLong("307LoopStartTime", date.getTime());
                loopCounter = loopCounter + 1;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(adkey, loopCounter);
                editor.putLong("307LoopStartTime", initialTimestamp);
                // The incremented count is saved before it is judged, so every 307 is counted even
                // when it is then treated as a loop.
                editor.commit();
                long newTimestamp = date.getTime();
                long timeSinceStart = newTimestamp - initialTimestamp;
                timeSinceStart = timeSinceStart / 1000; // change to seconds

                // With limit 3 and a 30 s timeout, the 1st and 2nd 307 pass. The 3rd passes and
                // resets only if more than 30 s have passed since the start. Otherwise the 3rd and
                // later ones count as a loop until more than an hour has passed since the start,
                // which also resets.
                if (loopCounter < loopLimit) { //if we are less than loopLimit, ignore the timer and reset nothing, we want to get through at least loopLimit times requests
                    caughtInLoop = false;
                } else if (loopCounter == loopLimit && timeSinceStart > loopTimeout) { //time elapsed since first request is bigger than the first timeout, reset time and allow success
                    caughtInLoop = false; //allow success
                    loopCounter = 0;
                    initialTimestamp = newTimestamp;
                    editor.putInt(adkey, loopCounter);
                    editor.putLong("307LoopStartTime", initialTimestamp);
                    editor.commit();
                } else if (timeSinceStart > 60 * 60) { // more than an hour since the loop started, we allow to retry
                    caughtInLoop = false; //allow success
                    loopCounter = 0;
                    initialTimestamp = newTimestamp;
                    editor.putInt(adkey, loopCounter);
                    editor.putLong("307LoopStartTime", initialTimestamp);
                    editor.commit();
                } else {
                    caughtInLoop = true;
                }

                if (caughtInLoop) { //Caught in a loop: request the error page instead of launching the browser
                    // Every /w/ in the browser URI becomes /e/, and that URL is fetched instead;
                    // its response is not examined further.
                    url = browseruri.replace("/w/", "/e/");
                    // The 307's connection is released first: the client holds one at a time.
                    EntityUtils.consume(res.getEntity());
                    httpget = new HttpGet(url);
                    res = httpclient.execute(httpget);
                } else {
                    // open the redirect location in the browser
                    try {
                        // The task waits 2 s before opening the browser; an interrupt only prints
                        // a stack trace, and the intent is still started.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            } else {
                // The fallback page opens for any non-307 status, errors included, before the
                // status is recorded.
                if (appBridgeHost.length() > 0 && fallbackUrl != null) {
                    String redirectUri = appBridgeHost + fallbackUrl;
                    Uri webpage = Uri.parse(redirectUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
                // Statuses of 400 and up record failure; every other non-307 status, including
                // other 3xx codes left unfollowed, goes to the success path.
                if (statusCode >= 400) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(successKey, false);
                    editor.commit();
                } else {
                    Header retryAfter = res.getFirstHeader("Retry-After");
                    String retryAfterString;
                    // A Retry-After header stores the retry time and leaves successKey unchanged;
                    // success is recorded only when the header is absent.
                    if (retryAfter != null) {
                        // Retry-After is read as whole seconds or as an HTTP-date. For example,
                        // "120" stores the current time plus 120000 ms. Any other value throws
                        // and is only logged below.
                        Date retryAfterTime = GreeRewardUtil.parseRetryAfter(retryAfter.getValue());
                        retryAfterString = GreeRewardUtil.formatDate(retryAfterTime);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(retryAfterKey, retryAfterString);
                        editor.commit();
                        GreeRewardUtil.log("retry-after: ", retryAfter.getValue());
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(successKey, true);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            GreeRewardUtil.logError("GreeRewardSendActionInBackGround", "sendAction", e);
        } finally {
            // Shutting down the manager releases the connections of this client, which is created
            // anew for each call, whether the request succeeded or failed.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    protected final Object doInBackground(Object[] args) {
        // Copying into a String array throws ArrayStoreException if any argument is not a String.
        return sendAction(Arrays.copyOf(args, args.length, String[].class));
    }
}
