/*
 * Checks OperaSDK.buildRequestUrl directly, with no server involved. Given a fixed ANDROID_ID and
 * fixed advertising info, the method must produce an https URL to mobile_ad_api_indirect.php that
 * carries the same query parameters the server-backed tests check.
 */
package com.pririlix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.provider.Settings;

import com.mopub.common.ClientMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperaSDKTest {

    @Test
    public void buildsRequestUrlWithEveryParameter() {
        Application context = RuntimeEnvironment.getApplication();
        // Uses the same ANDROID_ID as AdServerTest, so user_id must match the shared constant.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The true flag is expected as dnt=1, and the id as google_ad_id.
        ClientMetadata.getInstance(context).setAdvertisingInfo("gaid-3", true);

        // Width and height are passed as ints here, unlike the string extras the custom events
        // receive, and they come back as the strings in w and h.
        Uri uri = Uri.parse(OperaSDK.buildRequestUrl(context, "sig-3", 300, 250));

        assertEquals("https", uri.getScheme());
        assertEquals("/mobile_ad_api_indirect.php", uri.getPath());
        assertEquals("sig-3", uri.getQueryParameter("sig"));
        assertEquals("app", uri.getQueryParameter("type"));
        assertEquals("indirect", uri.getQueryParameter("request_from"));
        // The user agent and user_ip are checked only for being present, because their values
        // depend on the environment.
        assertTrue(uri.getQueryParameter("user_agent").length() > 0);
        assertEquals(AdServerTest.SHA1_OF_ANDROID_ID, uri.getQueryParameter("user_id"));
        assertTrue(uri.getQueryParameterNames().contains("user_ip"));
        assertEquals("300", uri.getQueryParameter("w"));
        assertEquals("250", uri.getQueryParameter("h"));
        assertEquals("native", uri.getQueryParameter("response_format"));
        assertEquals("gaid-3", uri.getQueryParameter("google_ad_id"));
        assertEquals("1", uri.getQueryParameter("dnt"));
    }
}
