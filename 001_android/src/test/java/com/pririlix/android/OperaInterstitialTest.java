/*
 * Tests OperaInterstitial against the mock ad server. A successful load is followed by
 * showInterstitial, which starts MraidActivity with the creative in an html extra. That activity
 * then drives the shown, clicked and dismissed callbacks and the fetch of the impression URL.
 * After onInvalidate, a click broadcast no longer reaches the listener. The failure test maps a
 * missing creative, an HTTP 404 and a non-numeric width to MoPubErrorCode values, and only the
 * first two of these reach the server.
 */
package com.pririlix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.mopub.common.ClientMetadata;
import com.mopub.mobileads.AdConfiguration;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MraidActivity;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperaInterstitialTest extends AdServerTest {
    /**
     * Callbacks are stored as strings or error codes in the order they arrive, so one list
     * comparison checks the whole sequence.
     */
    private final List<Object> events = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();

    private final CustomEventInterstitial.CustomEventInterstitialListener listener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
                public void onInterstitialLoaded() { events.add("loaded"); }

                public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add(errorCode); }

                public void onInterstitialShown() { events.add("shown"); }

                public void onInterstitialClicked() { events.add("clicked"); }

                public void onInterstitialDismissed() { events.add("dismissed"); }
            };

    /**
     * Only the width varies between calls, which lets the failure test feed a non-numeric width.
     */
    private OperaInterstitial load(String width) {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("sig", "sig-2");
        serverExtras.put("width", width);
        serverExtras.put("height", "480");
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("Ad-Configuration", new AdConfiguration());
        OperaInterstitial interstitial = new OperaInterstitial();
        interstitial.loadInterstitial(context, listener, localExtras, serverExtras);
        return interstitial;
    }

    @Test
    public void showsClicksAndDismissesThroughMraidActivity() throws Exception {
        ClientMetadata.getInstance(context).setAdvertisingInfo("gaid-2", true);
        server.enqueue(new MockResponse().setBody(
                "{\"creative\":\"<p>full</p>\",\"impression\":[\"https://ads-sdk.example/imp2\"]}"));
        server.enqueue(new MockResponse());
        OperaInterstitial interstitial = load("320");
        // The true flag given to setAdvertisingInfo is expected as dnt=1.
        assertEquals("1", takeRequestUrl().queryParameter("dnt"));
        await(() -> events.size() == 1);

        // Robolectric records the started intent instead of launching the activity, so the test
        // builds MraidActivity from that intent itself.
        interstitial.showInterstitial();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals("<p>full</p>", intent.getStringExtra("html"));
        ActivityController<MraidActivity> controller = Robolectric.buildActivity(MraidActivity.class, intent).setup();
        // Creating MraidActivity is what produces shown and the fetch of imp2.
        await(() -> events.size() == 2);
        assertEquals("/imp2", takeRequestUrl().encodedPath());

        ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Waits for clicked, which comes from the click on the activity's first content view just
        // above.
        await(() -> events.size() == 3);
        // Destroying the activity produces dismissed.
        controller.destroy();
        await(() -> events.size() == 4);
        assertEquals(List.of("loaded", "shown", "clicked", "dismissed"), events);

        // After onInvalidate, the click broadcast must not reach the listener. Idle delivers any
        // pending local broadcast, and the count must still be 4.
        interstitial.onInvalidate();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(OperaInterstitial.ACTION_INTERSTITIAL_CLICK));
        shadowOf(context.getMainLooper()).idle();
        assertEquals(4, events.size());
    }

    @Test
    public void reportsEachFailure() throws Exception {
        ClientMetadata.getInstance(context).setAdvertisingInfo("gaid-2", false);
        // A body with no creative key gives NO_FILL.
        server.enqueue(new MockResponse().setBody("{\"impression\":[]}"));
        load("320");
        await(() -> events.size() == 1);
        // An HTTP 404 gives SERVER_ERROR, as a 500 does in the banner test.
        server.enqueue(new MockResponse().setResponseCode(404));
        load("320");
        await(() -> events.size() == 2);
        // The non-numeric width fails at once with ADAPTER_CONFIGURATION_ERROR, before any
        // request, so requestCount stays at 2.
        load("wide");
        assertEquals(List.of(MoPubErrorCode.NO_FILL, MoPubErrorCode.SERVER_ERROR,
                MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR), events);
        assertEquals(2, requestCount());
    }
}
