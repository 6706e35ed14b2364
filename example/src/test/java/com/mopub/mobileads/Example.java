/*
 * Runs everything end to end under Robolectric. It starts a local AdServer as the HTTPS proxy
 * target and loads the banner and interstitial custom events by class name. It then drives
 * PririLixGooglePlayAdapter for a banner, a native ad and an interstitial, printing each callback
 * with an EXAMPLE prefix. The values sig, width, height and gad.params come from system properties
 * with demo defaults. Every step waits with awaitCallback, which returns early once print has
 * counted a new callback, and an ad is clicked or closed only after it has loaded.
 */
package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.pririlix.android.OperaSDK;
import com.pririlix.android.googleplayadapter.PririLixGooglePlayAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import adserver.AdServer;

/**
 * Plays both hosts under Robolectric: the com.mopub SDK loading the custom events, and Google's
 * mediation loading the adapter. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The host activity for every ad; a loaded banner replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Incremented by print, so awaitCallback can tell when any listener has fired.
     */
    private int callbacks;

    private void print(String line) {
        System.out.println("EXAMPLE " + line);
        callbacks++;
    }

    /** Runs the main looper until a callback has come or a few seconds have passed. */
    private void awaitCallback() throws InterruptedException {
        int before = callbacks;
        // At most 500 rounds of idle plus a 10 ms sleep, about five seconds. Unlike
        // AdServerTest.await, it does not fail on timeout, so the run goes on and prints whatever
        // happened.
        for (int i = 0; i < 500 && callbacks == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static View content(Activity activity) {
        // Returns the first child of the content frame, which is the view that setContentView
        // placed there.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() throws Exception {
        // SDK log output goes to stdout, alongside the EXAMPLE lines.
        ShadowLog.stream = System.out;
        AdServer adServer = new AdServer();
        // Routes HTTPS from the custom events to the local AdServer through its port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(adServer.getPort()));
        Map<String, String> serverExtras = new HashMap<>();
        // Defaults apply unless a property is given; for example, -Dwidth=300 replaces 320.
        serverExtras.put("sig", System.getProperty("sig", "demo-sig"));
        serverExtras.put("width", System.getProperty("width", "320"));
        serverExtras.put("height", System.getProperty("height", "50"));
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("Ad-Configuration", new AdConfiguration());

        // Created by reflection and used only through the CustomEventBanner interface.
        CustomEventBanner banner = (CustomEventBanner) Class.forName("com.pririlix.android.OperaEventBanner")
                .getDeclaredConstructor().newInstance();
        banner.loadBanner(activity, new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) {
                // The superclass name shows which class the returned banner view extends.
                print("banner: onBannerLoaded " + bannerView.getClass().getSuperclass().getSimpleName());
                activity.setContentView(bannerView);
                // Robolectric renders nothing, so the host tells the view its page has loaded.
                shadowOf((WebView) bannerView).getWebViewClient().onPageFinished((WebView) bannerView, null);
            }

            public void onBannerFailed(MoPubErrorCode errorCode) { print("banner: onBannerFailed " + errorCode); }
        }, localExtras, serverExtras);
        awaitCallback();
        // Keeps pumping for up to about three seconds, while no impression has been counted and
        // the content view is still a WebView.
        for (int i = 0; i < 300 && adServer.getImpressionCount() == 0 && content(activity) instanceof WebView; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("EXAMPLE ad server impressions: " + adServer.getImpressionCount());
        banner.onInvalidate();

        CustomEventInterstitial interstitial = (CustomEventInterstitial) Class.forName("com.pririlix.android.OperaInterstitial")
                .getDeclaredConstructor().newInstance();
        // A one-element array lets the anonymous listener record the load. Showing is attempted
        // only if this becomes true.
        final boolean[] loaded = {false};
        interstitial.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { loaded[0] = true; print("interstitial: onInterstitialLoaded"); }

            public void onInterstitialFailed(MoPubErrorCode errorCode) { print("interstitial: onInterstitialFailed " + errorCode); }

            public void onInterstitialShown() { print("interstitial: onInterstitialShown"); }

            public void onInterstitialClicked() { print("interstitial: onInterstitialClicked"); }

            public void onInterstitialDismissed() { print("interstitial: onInterstitialDismissed"); }
        }, localExtras, serverExtras);
        awaitCallback();
        if (loaded[0]) {
            interstitial.showInterstitial();
            // The recorded intent becomes a real MraidActivity, which produces shown. The click
            // and the destroy that follow each wait for their callback.
            ActivityController<MraidActivity> mraid =
                    Robolectric.buildActivity(MraidActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            awaitCallback();
            content(mraid.get()).performClick();
            awaitCallback();
            mraid.destroy();
            awaitCallback();
        }
        interstitial.onInvalidate();
        try {
            // The width and height strings are parsed because buildRequestUrl takes ints. A
            // non-numeric property is caught and printed instead of ending the run.
            System.out.println("EXAMPLE OperaSDK.buildRequestUrl: " + OperaSDK.buildRequestUrl(activity, serverExtras.get("sig"),
                    Integer.parseInt(serverExtras.get("width")), Integer.parseInt(serverExtras.get("height"))));
        } catch (NumberFormatException exp) {
            System.out.println("EXAMPLE OperaSDK.buildRequestUrl: width and height must be numbers: " + exp.getMessage());
        }
        // The server is stopped before the adapter part, which does not use it.
        adServer.stop();

        // The server-parameter JSON for the adapter; the default has pid, sid and a single target
        // pair.
        String gadParams = System.getProperty("gad.params", "{\"pid\":\"demo-pid\",\"sid\":\"demo-sid\",\"targetParams\":\"section:news\"}");
        MediationAdRequest mediationAdRequest = new MediationAdRequest() {
            public int getGender() { return AdRequest.GENDER_FEMALE; }

            public Date getBirthday() { return new Date(0); }

            public Set<String> getKeywords() { return Set.of("games"); }

            public Location getLocation() { return null; }
        };
        Bundle extras = new Bundle();
        extras.putString("app", "example");
        PririLixGooglePlayAdapter adapter = (PririLixGooglePlayAdapter)
                Class.forName("com.pririlix.android.googleplayadapter.PririLixGooglePlayAdapter").getDeclaredConstructor().newInstance();
        // The same parameters are used twice; on the second pass type is set to native so that the
        // adapter requests a native ad.
        for (String type : new String[] {"banner", "native"}) {
            final View[] loadedView = {null};
            String params = gadParams;
            if ("native".equals(type)) {
                try {
                    // If gad.params is not JSON, the native pass keeps the unchanged parameters.
                    params = new JSONObject(gadParams).put("type", "native").toString();
                } catch (Exception exp) {
                    System.out.println("EXAMPLE gad.params is not JSON: " + exp.getMessage());
                }
            }
            adapter.requestBannerAd(activity, new CustomEventBannerListener() {
                public void onAdLoaded(View view) { loadedView[0] = view; print(type + ": onAdLoaded " + view.getClass().getSimpleName()); }

                public void onAdFailedToLoad(int errorCode) { print(type + ": onAdFailedToLoad " + errorCode); }

                public void onAdClicked() { print(type + ": onAdClicked"); }
            }, params, new AdSize(320, 50), mediationAdRequest, extras);
            awaitCallback();
            // A view is clicked only if it arrived, which prints onAdClicked.
            if (loadedView[0] != null) {
                loadedView[0].performClick();
                awaitCallback();
            }
        }

        adapter.requestInterstitialAd(activity, new CustomEventInterstitialListener() {
            public void onAdLoaded() { print("gad interstitial: onAdLoaded"); }

            public void onAdFailedToLoad(int errorCode) { print("gad interstitial: onAdFailedToLoad " + errorCode); }

            public void onAdOpened() { print("gad interstitial: onAdOpened"); }

            public void onAdClicked() { print("gad interstitial: onAdClicked"); }

            public void onAdClosed() { print("gad interstitial: onAdClosed"); }
        }, gadParams, mediationAdRequest, extras);
        awaitCallback();
        adapter.showInterstitial();
        // showInterstitial only records an intent. If one was started, the activity is built from
        // it, clicked and closed with the back press.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        if (shown != null) {
            ActivityController<AdMarvelActivity> ad = Robolectric.buildActivity(AdMarvelActivity.class, shown).setup();
            content(ad.get()).performClick();
            ad.get().onBackPressed();
        }
        // Ends the adapter's hold on any banner view or native ad it kept from the loop above.
        adapter.onDestroy();
    }
}
