/*
 * Tests OperaEventBanner against the mock ad server from AdServerTest and records every listener
 * callback in events, in order. The first test checks the query sent to
 * mobile_ad_api_indirect.php. It then checks that the returned creative is loaded into an
 * MraidView, that the impression URL is fetched only after the page has finished and the view is
 * attached, and that onInvalidate destroys the view. The second test checks which MoPubErrorCode
 * each bad response or bad server extra produces, and that bad extras send no request.
 */
package com.pririlix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.mopub.common.ClientMetadata;
import com.mopub.mobileads.AdConfiguration;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MraidView;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperaEventBannerTest extends AdServerTest {
    /**
     * Holds loaded views and error codes in callback order, so a single list checks both the kind
     * and the order of outcomes.
     */
    private final List<Object> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
        @Override
        public void onBannerLoaded(View bannerView) {
            events.add(bannerView);
        }

        @Override
        public void onBannerFailed(MoPubErrorCode errorCode) {
            events.add(errorCode);
        }
    };

    /**
     * A null sig leaves the key out entirely, while a null width or height stores the key with a
     * null value.
     */
    private OperaEventBanner load(String sig, String width, String height) {
        Map<String, String> serverExtras = new HashMap<>();
        if (sig != null) {
            serverExtras.put("sig", sig);
        }
        serverExtras.put("width", width);
        serverExtras.put("height", height);
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("Ad-Configuration", new AdConfiguration());
        OperaEventBanner banner = new OperaEventBanner();
        banner.loadBanner(activity, listener, localExtras, serverExtras);
        return banner;
    }

    @Test
    public void loadsCreativeAndFetchesImpressionOnceVisible() throws Exception {
        // The id is expected back as google_ad_id, and the true flag as dnt=1.
        ClientMetadata.getInstance(activity).setAdvertisingInfo("gaid-1", true);
        // The impression list also holds an empty entry. The test only checks that imp1 is fetched
        // and that the request count reaches exactly 2.
        server.enqueue(new MockResponse().setBody(
                "{\"creative\":\"<p>ad</p>\",\"impression\":[\"https://ads-sdk.example/imp1\",\"\"]}"));
        // An empty 200 reply for the impression fetch.
        server.enqueue(new MockResponse());

        OperaEventBanner banner = load("sig-1", "320", "50");

        // Blocks until the ad request arrives, because the banner loads in the background.
        HttpUrl url = takeRequestUrl();
        assertEquals("/mobile_ad_api_indirect.php", url.encodedPath());
        assertEquals("sig-1", url.queryParameter("sig"));
        assertEquals("app", url.queryParameter("type"));
        assertEquals(SHA1_OF_ANDROID_ID, url.queryParameter("user_id"));
        assertEquals("indirect", url.queryParameter("request_from"));
        assertTrue(url.queryParameter("user_agent").length() > 0);
        // user_ip is checked for presence only, not for its value.
        assertTrue(url.queryParameterNames().contains("user_ip"));
        assertEquals("320", url.queryParameter("w"));
        assertEquals("50", url.queryParameter("h"));
        assertEquals("native", url.queryParameter("response_format"));
        assertEquals("gaid-1", url.queryParameter("google_ad_id"));
        assertEquals("1", url.queryParameter("dnt"));

        await(() -> !events.isEmpty());
        MraidView view = (MraidView) events.get(0);
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        // Robolectric renders nothing, so the test reports that the page finished. At this point
        // the view is not attached to any window.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        shadowOf(activity.getMainLooper()).idle();
        // A count of 1 means only the ad request was made: a finished page that is off screen
        // triggers no impression.
        assertEquals("ready but off screen: no impression", 1, requestCount());
        // Attaching the view and reporting the page finished a second time is what makes the
        // impression fetch happen.
        activity.setContentView(view);
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        await(() -> requestCount() == 2);
        assertEquals("/imp1", takeRequestUrl().encodedPath());

        // onInvalidate is expected to destroy the view it handed to the listener.
        banner.onInvalidate();
        assertTrue("view destroyed", shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void reportsEachFailure() throws Exception {
        ClientMetadata.getInstance(activity).setAdvertisingInfo("gaid-1", false);
        // The empty creative ends up as NO_FILL, the first entry in the list checked at the end.
        server.enqueue(new MockResponse().setBody("{\"creative\":\"\"}"));
        load("sig-1", "320", "50");
        await(() -> events.size() == 1);
        // Advertising info set with false gives dnt=0.
        assertEquals("0", takeRequestUrl().queryParameter("dnt"));

        // An HTTP 500 reply becomes SERVER_ERROR.
        server.enqueue(new MockResponse().setResponseCode(500));
        load("sig-1", "320", "50");
        await(() -> events.size() == 2);

        // The missing sig, the non-numeric width and the missing height each report
        // ADAPTER_CONFIGURATION_ERROR before the assertion runs, with no await. None of them
        // reaches the server, since requestCount stays at 2.
        load(null, "320", "50");
        load("sig-1", "abc", "50");
        load("sig-1", "320", null);
        assertEquals(List.of(MoPubErrorCode.NO_FILL, MoPubErrorCode.SERVER_ERROR,
                MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR,
                MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR), events);
        assertEquals(2, requestCount());
    }
}
