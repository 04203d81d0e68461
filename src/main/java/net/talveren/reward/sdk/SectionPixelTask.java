package net.talveren.reward.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public final class SectionPixelTask extends AsyncTask {
    /**
     * Opens one GET to arg0[0] with caching off and 10 s timeouts. The response is never read, and
     * the connection is always closed in finally.
     */
    private static Void requestUrl(String... arg0) {
        HttpURLConnection connection = null;
        URL url;

        try {
            url = new URL(arg0[0]);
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

    protected final Object doInBackground(Object[] arg0) {
        return requestUrl(Arrays.copyOf(arg0, arg0.length, String[].class));
    }
}
