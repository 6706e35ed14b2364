/*
 * Builds the URL string for a native ad request. It gathers a hashed device ID, the IPv4 address,
 * the WebView user agent and advertising info from ClientMetadata, then encodes them with the
 * caller's sig and size as HTTPS query parameters. The user agent is kept in a static field after
 * the first call.
 */
package com.pririlix.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.common.ClientMetadata;
import com.mopub.common.util.DeviceUtils;

import java.net.SocketException;

public class OperaSDK {

    public static final String VERSION = "0.6d";

    // remember user agent string
    public static String sUserAgent;


    public static String buildRequestUrl(Context context, String sig, int width, int height) {
        String type = "app";
        String requestFrom = "indirect";

        String userId = DeviceUtils.getHashedUdid(context);
        String userIp = null;
        try {
            userIp = DeviceUtils.getIpAddress(DeviceUtils.IP.IPv4);
        } catch (SocketException exp) {
            // If reading the address throws, user_ip is left null.
            userIp = null;
        }
        if (TextUtils.isEmpty(sUserAgent)) {
            // A throwaway WebView is created only to read its default user agent, and is destroyed
            // right after so only the string is kept.
            WebView webView = new WebView(context);
            sUserAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        }
        String responseFormat = "native";

        // include google ad id and dnt in the request if available
        String googleAdId = null;
        // Defaults to 1, so without advertising info the request sends dnt=1 and no ad ID;
        // otherwise it is 0 only when do-not-track is off.
        int dnt = 1;
        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        if (clientMetadata != null && clientMetadata.isAdvertisingInfoSet()) {
            googleAdId = clientMetadata.getAdvertisingId();
            dnt = clientMetadata.isDoNotTrackSet() ? 1 : 0;
        }

        return new Uri.Builder()
                .scheme("https")
                .authority("ads-sdk.ompapi.com")
                .appendPath("mobile_ad_api_indirect.php")
                .appendQueryParameter("sig", sig)
                .appendQueryParameter("type", type)
                .appendQueryParameter("request_from", requestFrom)
                .appendQueryParameter("user_agent", sUserAgent)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("user_ip", userIp)
                .appendQueryParameter("w", Integer.toString(width))
                .appendQueryParameter("h", Integer.toString(height))
                .appendQueryParameter("response_format", responseFormat)
                .appendQueryParameter("google_ad_id", googleAdId)
                .appendQueryParameter("dnt", Integer.toString(dnt))
                .build()
                .toString();
    }
}
