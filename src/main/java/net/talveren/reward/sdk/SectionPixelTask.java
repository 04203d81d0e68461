package net.talveren.reward.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public final class SectionPixelTask extends AsyncTask {
    /**
     * Opens one GET to args[0] with caching off and 10 s timeouts. The response is never read, and
     * the connection is always closed in finally.
     */
    private static Void requestUrl(String... args) {
        HttpURLConnection connection = null;
        URL url;

        try {
            url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
        } catch (IOException e) {
            GreeRewardUtil.logError("SendSectionPixelInBackGround", "sendSection", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    protected final Object doInBackground(Object[] args) {
        return requestUrl(Arrays.copyOf(args, args.length, String[].class));
    }
}
