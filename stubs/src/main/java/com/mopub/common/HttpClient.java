// Stand-in for the mediation SDK's tracking request: a plain GET off the main thread.
package com.mopub.common;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    public static void makeTrackingHttpRequest(final String url, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Log.d("HttpClient", "tracking " + url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException exp) {
                    Log.e("HttpClient", "tracking request failed: " + url, exp);
                }
            }
        }).start();
    }
}
