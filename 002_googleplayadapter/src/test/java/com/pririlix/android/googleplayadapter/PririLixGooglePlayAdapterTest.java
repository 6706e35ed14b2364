/*
 * Tests PririLixGooglePlayAdapter through the Google mediation listener interfaces, with the
 * AdMarvel SDK running under Robolectric at xhdpi. The SDK's log lines under Logging.TAG are read
 * back to see which requests and lifecycle calls it made, and every listener callback is appended
 * to events. The server parameter is JSON holding pid and sid, plus optional numbered fallbacks
 * such as sid2 and sid3, each with its own type and targetParams. A failure reported through an
 * internal listener that holds the adapter retries with the next set, and once no set is left the
 * SDK code is mapped to an AdRequest error code.
 */
package com.pririlix.android.googleplayadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PririLixGooglePlayAdapterTest {
    /**
     * Holds views, strings and int error codes from both listener types, in arrival order.
     */
    private final List<Object> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PririLixGooglePlayAdapter adapter = new PririLixGooglePlayAdapter();

    private final CustomEventBannerListener bannerListener = new CustomEventBannerListener() {
        public void onAdLoaded(View view) { events.add(view); }

        public void onAdFailedToLoad(int errorCode) { events.add(errorCode); }

        public void onAdClicked() { events.add("clicked"); }
    };

    private final CustomEventInterstitialListener interstitialListener = new CustomEventInterstitialListener() {
        public void onAdLoaded() { events.add("loaded"); }

        public void onAdFailedToLoad(int errorCode) { events.add(errorCode); }

        public void onAdOpened() { events.add("opened"); }

        public void onAdClicked() { events.add("clicked"); }

        public void onAdClosed() { events.add("closed"); }
    };

    /**
     * GregorianCalendar counts months from zero, so month 4 is May and the birthday comes out as
     * DOB 1990-05-17.
     */
    private static MediationAdRequest request(final int gender) {
        return new MediationAdRequest() {
            public int getGender() { return gender; }

            public Date getBirthday() { return new GregorianCalendar(1990, 4, 17).getTime(); }

            // LinkedHashSet keeps sports before news, which the KEYWORDS check depends on.
            public Set<String> getKeywords() { return new LinkedHashSet<>(List.of("sports", "news")); }

            public Location getLocation() {
                Location location = new Location("test");
                location.setLatitude(52.52);
                location.setLongitude(13.405);
                return location;
            }
        };
    }

    /**
     * A banner request with no mediation request and no extras. Idle then runs whatever was posted
     * to the main looper.
     */
    private void requestBanner(String serverParameter) {
        adapter.requestBannerAd(activity, bannerListener, serverParameter, new AdSize(320, 50), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins every message logged under the SDK tag, one per line, so tests can search for request
     * and lifecycle lines.
     */
    private static String logs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logging.TAG)) {
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }

    @Test
    public void bannerLoadsSizedViewAndReportsClick() {
        adapter.requestBannerAd(activity, bannerListener, "{\"pid\":\"p1\",\"sid\":\"s1\",\"targetParams\":\"a:1\"}",
                new AdSize(320, 50), request(AdRequest.GENDER_FEMALE), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();

        AdMarvelView view = (AdMarvelView) events.get(0);
        // 320x50 dp at xhdpi (scale factor 2) gives layout params of 640x100, so the adapter sets
        // the size in pixels.
        assertEquals(640, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
        assertTrue(logs(), logs().contains("AdMarvelView: request partnerId=p1 siteId=s1"));
        // The targetParams string a:1 shows up in the log as a=1.
        assertTrue(logs().contains("a=1"));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clicked", events.get(1));

        // A parameter with no sid gives ERROR_CODE_INVALID_REQUEST.
        requestBanner("{\"pid\":\"p1\"}");
        assertEquals(AdRequest.ERROR_CODE_INVALID_REQUEST, events.get(2));
    }

    @Test
    public void bannerFailureRetriesNextKeySetThenMapsCode() {
        // Three key sets: sid first, then sid2 with type2 native and targetParams2 b:2, then sid3
        // with no type.
        requestBanner("{\"pid\":\"p\",\"sid\":\"s\",\"sid2\":\"s2\",\"type2\":\"native\",\"targetParams2\":\"b:2\",\"sid3\":\"s3\"}");
        // Built directly to play the SDK's failure callbacks. Holding the adapter lets the
        // listener move on to the next key set.
        PririLixInternalBannerListener sdkListener = new PririLixInternalBannerListener(bannerListener, adapter);
        AdMarvelUtils.ErrorReason reason = AdMarvelUtils.getErrorReason(204);

        // The first failure moves to set 2, a native request with siteId s2 whose target params
        // are only b=2.
        sdkListener.onFailedToReceiveAd(null, 204, reason);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs().contains("AdMarvelNativeAd: request partnerId=p siteId=s2 targetParams={b=2}"));
        assertTrue(events.get(1) instanceof GADAdMarvelNativeAdView);

        // The second failure moves to set 3, a plain AdMarvelView request with siteId s3.
        sdkListener.onFailedToReceiveAd(null, 204, reason);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs().contains("AdMarvelView: request partnerId=p siteId=s3"));
        assertTrue(events.get(2) instanceof AdMarvelView);

        // The third failure finds no set left, and its 204 is expected to come out as
        // ERROR_CODE_NO_FILL.
        sdkListener.onFailedToReceiveAd(null, 204, reason);
        // This listener has no adapter, so the codes fed to it are compared straight against the
        // expected AdRequest codes.
        PririLixInternalBannerListener noRetry = new PririLixInternalBannerListener(bannerListener, null);
        for (int code : new int[] {201, 208, 301, 305, 999}) {
            noRetry.onFailedToReceiveAd(null, code, reason);
        }
        assertEquals(List.of(AdRequest.ERROR_CODE_NO_FILL, AdRequest.ERROR_CODE_INVALID_REQUEST,
                AdRequest.ERROR_CODE_INVALID_REQUEST, AdRequest.ERROR_CODE_NETWORK_ERROR,
                AdRequest.ERROR_CODE_INTERNAL_ERROR), events.subList(3, events.size()));
    }

    @Test
    public void nativeAndSaasTypesRequestNativeAdInAnyCase() {
        // The types SaaS and Native differ in case from native, yet both request a native ad. SaaS
        // also adds ADC_SAAS_REQ=1 to the target params.
        requestBanner("{\"pid\":\"p\",\"sid\":\"s\",\"type\":\"SaaS\",\"sid2\":\"s2\",\"type2\":\"Native\"}");
        assertTrue(logs().contains("AdMarvelNativeAd: request partnerId=p siteId=s targetParams={ADC_SAAS_REQ=1}"));
        GADAdMarvelNativeAdView view = (GADAdMarvelNativeAdView) events.get(0);
        assertTrue(view.getAdMarvelNativeAd() != null);

        // Native failures come through their own listener, which is built with the activity as
        // well as the adapter.
        PririLixInternalNativeAdListener sdkListener = new PririLixInternalNativeAdListener(bannerListener, adapter, activity);
        // With set 2 still available, 302 retries as a native request with siteId s2 and empty
        // target params, because no targetParams2 is given.
        sdkListener.onFailedToReceiveNativeAd(302, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs().contains("AdMarvelNativeAd: request partnerId=p siteId=s2 targetParams={}"));
        assertTrue(events.get(1) instanceof GADAdMarvelNativeAdView);

        // With no set left, 302 comes out as NETWORK_ERROR, and a listener without an adapter
        // turns 205 into NO_FILL.
        sdkListener.onFailedToReceiveNativeAd(302, null, null);
        new PririLixInternalNativeAdListener(bannerListener, null, activity).onFailedToReceiveNativeAd(205, null, null);
        assertEquals(List.of(AdRequest.ERROR_CODE_NETWORK_ERROR, AdRequest.ERROR_CODE_NO_FILL),
                events.subList(2, events.size()));
    }

    @Test
    public void interstitialOpensClicksAndClosesAndInitializesSdkOnce() {
        // Resets the static flag so that this test can count the one-time SDK setup whatever ran
        // before it.
        PririLixGooglePlayAdapter.isAdMarvelInitalized = false;
        // This request uses the application context and has no sid. It ends in INVALID_REQUEST and
        // logs no setup line.
        adapter.requestInterstitialAd(RuntimeEnvironment.getApplication(), interstitialListener, "{\"pid\":\"p\"}", null, null);
        assertFalse(logs().contains("Initalizing"));
        // Two valid requests from the activity must log the setup line only once.
        adapter.requestInterstitialAd(activity, interstitialListener, "{\"pid\":\"p\",\"sid\":\"s\"}", null, null);
        adapter.requestInterstitialAd(activity, interstitialListener, "{\"pid\":\"p\",\"sid\":\"s\"}", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // split with a limit of -1 keeps trailing empty parts, so the number of parts minus one is
        // exactly the number of occurrences.
        assertEquals(1, logs().split("Initalizing AdMarvel SDK", -1).length - 1);

        adapter.showInterstitial();
        // showInterstitial only records an intent, so the test builds AdMarvelActivity from it and
        // clicks its first content view.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<AdMarvelActivity> controller = Robolectric.buildActivity(AdMarvelActivity.class, intent).setup();
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The back press finishes the activity and is expected to produce closed.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // There are two loaded entries, one for each valid request.
        assertEquals(List.of(AdRequest.ERROR_CODE_INVALID_REQUEST, "loaded", "loaded", "opened", "clicked", "closed"), events);

        PririLixInternalInterstitialListener sdkListener = new PririLixInternalInterstitialListener(interstitialListener, adapter);
        // Each failure is reported with the ADMARVEL network. The results are compared from index
        // 6 on, after the six events above.
        for (int code : new int[] {203, 302, 204, 306, 500}) {
            sdkListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, null, code, null);
        }
        assertEquals(List.of(AdRequest.ERROR_CODE_INVALID_REQUEST, AdRequest.ERROR_CODE_NETWORK_ERROR,
                AdRequest.ERROR_CODE_NO_FILL, AdRequest.ERROR_CODE_INTERNAL_ERROR), events.subList(6, events.size()));
    }

    @Test
    public void targetParamsMergeInOrderWithExtrasWinning() {
        Bundle extras = new Bundle();
        extras.putString("a", "extra");
        extras.putInt("n", 5);
        // Pairs are split on the bar and the colon. a:1 and b:2 are kept, while c, d:e:f, :x and
        // g: all disappear from the result. The string a from the Bundle overrides a:1, and the
        // int n is absent.
        Map params = adapter.generateTargetParams("a:1|b:2|c|d:e:f|:x|g:", request(AdRequest.GENDER_MALE), extras);

        assertEquals("extra", params.remove("a"));
        assertEquals("2", params.remove("b"));
        // GENDER_MALE gives m, GENDER_FEMALE gives f (checked below), and gender 0 adds no GENDER
        // key.
        assertEquals("m", params.remove("GENDER"));
        assertEquals("1990-05-17", params.remove("DOB"));
        // KEYWORDS is not checked as a String, so its toString is compared, and the order follows
        // the LinkedHashSet.
        assertEquals("sports,news", params.remove("KEYWORDS").toString());
        // Latitude and longitude are joined with a comma.
        assertEquals("52.52,13.405", params.remove("GEOLOCATION"));
        // Removing each expected key and then finding the map empty proves that there are no other
        // entries.
        assertTrue(params.toString(), params.isEmpty());
        // A null params string and null extras are both accepted.
        assertEquals("f", adapter.generateTargetParams(null, request(AdRequest.GENDER_FEMALE), null).get("GENDER"));
        assertFalse(adapter.generateTargetParams(null, request(0), null).containsKey("GENDER"));
    }

    @Test
    public void lifecycleReachesBannerViewAndNativeAdOnlyForActivity() {
        // Two banners: a plain view first, then a native ad, and lifecycle calls must reach both
        // of them.
        requestBanner("{\"pid\":\"p\",\"sid\":\"s\"}");
        AdMarvelView view = (AdMarvelView) events.get(0);
        requestBanner("{\"pid\":\"p\",\"sid\":\"s\",\"type\":\"native\"}");
        adapter.onPause();
        adapter.onResume();
        adapter.onDestroy();
        // After onDestroy, a click on the first view reports nothing, so events holds only the two
        // loaded views.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        // Each lifecycle call reaches the banner view first and the native ad second.
        assertTrue(logs().contains("AdMarvelView: paused\nAdMarvelNativeAd: paused\nAdMarvelView: resumed\n"
                + "AdMarvelNativeAd: resumed\nAdMarvelView: destroyed\nAdMarvelNativeAd: destroyed"));

        // The log is cleared so that only the interstitial phase below is checked.
        ShadowLog.reset();
        // After a failing interstitial request from the application context, pause and resume must
        // log no paused or resumed line.
        adapter.requestInterstitialAd(RuntimeEnvironment.getApplication(), interstitialListener, "{}", null, null);
        adapter.onPause();
        adapter.onResume();
        assertFalse(logs().contains("paused"));
        assertFalse(logs().contains("resumed"));
    }
}
