/*
 * Loads a MoPub interstitial from the same ad server and shows it in an MraidActivity.
 * loadInterstitial checks and stores the server extras and may first wait for advertising info.
 * executeIntersitialRequest then registers a local broadcast receiver and sends the request, with
 * this object as the Retrofit callback. success keeps the response and reports loaded or no fill,
 * and showInterstitial later starts the activity with the stored creative. Show, click and dismiss
 * broadcasts are forwarded to the MoPub listener, impressions are reported on show, and
 * onInvalidate unregisters the receiver.
 */
package com.pririlix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.mopub.common.ClientMetadata;
import com.mopub.common.GpsHelper;
import com.mopub.common.HttpClient;
import com.mopub.common.util.DeviceUtils;
import com.mopub.mobileads.AdConfiguration;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MraidActivity;
import com.squareup.okhttp.OkHttpClient;

import java.net.SocketException;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class OperaInterstitial extends CustomEventInterstitial implements
        Callback<OperaMediaResponse> {

    /**
     * The receiver listens for these actions through LocalBroadcastManager, so it only sees
     * broadcasts sent within this app's process.
     */
    static final String ACTION_INTERSTITIAL_SHOW = "com.mopub.action.interstitial.show";
    static final String ACTION_INTERSTITIAL_DISMISS = "com.mopub.action.interstitial.dismiss";
    static final String ACTION_INTERSTITIAL_CLICK = "com.mopub.action.interstitial.click";
    private static final String LOG_TAG = OperaInterstitial.class.getCanonicalName();
    private static final String PUBLISHER_SIG = "sig";
    private static final String AD_WIDTH = "width";
    private static final String AD_HEIGHT = "height";
    private static final String MOPUB_AD_CONFIGURATION = "Ad-Configuration";

    /**
     * Static and shared by all instances; it is filled from a WebView only while empty.
     */
    private static String _userAgent;

    private CustomEventInterstitialListener _customEventInterstitialListener;
    private Context _context;
    private AdConfiguration _adConfiguration;
    /**
     * Set by success and read by showInterstitial and reportImpression, so both depend on a
     * successful load having happened first.
     */
    private OperaMediaResponse _operaMediaResponse;
    private BroadcastReceiver _mraidReceiver;
    private String _sig;
    private int _width;
    private int _height;

    /**
     * private method which checks if the publisher supplied our required serverExtras.
     *
     * @param serverExtras
     * @return boolean : true | false
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        // parseInt also throws NumberFormatException for null, so a missing width or height fails
        // just like "320px" does.
        try {
            Integer.parseInt(serverExtras.get(AD_WIDTH));
            Integer.parseInt(serverExtras.get(AD_HEIGHT));
        } catch (NumberFormatException exp) {
            return false;
        }

        return serverExtras.containsKey(PUBLISHER_SIG);
    }

    @Override
    protected void loadInterstitial(
            final Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {
        Log.d(LOG_TAG, "Opera Mediaworks SDK version = " + OperaMediaService.VERSION);
        if (extrasAreValid(serverExtras)) {
            _sig = serverExtras.get(PUBLISHER_SIG);
            _width = Integer.parseInt(serverExtras.get(AD_WIDTH));
            _height = Integer.parseInt(serverExtras.get(AD_HEIGHT));
            _context = context;
            _adConfiguration = (AdConfiguration) localExtras.get(MOPUB_AD_CONFIGURATION);
            _customEventInterstitialListener = customEventInterstitialListener;

            // When tracking is not limited, the request waits for the advertising info fetch so
            // the ad ID can be included; otherwise it starts immediately.
            if (!GpsHelper.isLimitAdTrackingEnabled(context)) {
                GpsHelper.fetchAdvertisingInfoAsync(context, new GpsHelper.GpsHelperListener() {
                    @Override
                    public void onFetchAdInfoCompleted() {
                        executeIntersitialRequest();
                    }
                });
            } else {
                executeIntersitialRequest();
            }
        } else {
            // Invalid extras fail the load before any receiver is registered or request is sent.
            customEventInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private void executeIntersitialRequest() {
        // The receiver is registered before the request so later show, click and dismiss
        // broadcasts are caught; every call builds a new receiver and a new RestAdapter.
        registerMraidReceiver();
        RestAdapter restAdapter = buildRestAdapter();
        OperaMediaService operaMediaService =
                restAdapter.create(OperaMediaService.class);

        String type = "app";
        String userId = DeviceUtils.getHashedUdid(_context);
        String requestFrom = "indirect";

        String userIp;
        try {
            userIp = DeviceUtils.getIpAddress(DeviceUtils.IP.IPv4);
        } catch (SocketException exp) {
            // An address lookup failure leaves userIp null and the request still proceeds.
            userIp = null;
        }

        if (TextUtils.isEmpty(_userAgent)) {
            WebView webView = new WebView(_context);
            _userAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        }

        String responseFormat = "native";
        String googleAdId = null;
        // dnt stays 1 unless advertising info is set with do-not-track off, in which case it
        // becomes 0 and the ad ID is sent.
        int dnt = 1;
        ClientMetadata cmd = ClientMetadata.getInstance(_context);
        if (null != cmd && cmd.isAdvertisingInfoSet()) {
            googleAdId = cmd.getAdvertisingId();
            dnt = cmd.isDoNotTrackSet() ? 1 : 0;
        }

        // Passing this makes success or failure below receive the asynchronous result.
        operaMediaService.getAd(_sig,
                type,
                userId,
                requestFrom,
                _userAgent,
                userIp,
                _width,
                _height,
                responseFormat,
                googleAdId,
                dnt,
                this);
    }

    private void registerMraidReceiver() {
        _mraidReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check skips broadcasts while no listener is stored.
                if (null != _customEventInterstitialListener) {
                    String action = intent.getAction();
                    if (ACTION_INTERSTITIAL_SHOW.equals(action)) {
                        _customEventInterstitialListener.onInterstitialShown();
                        // The impression is reported after the listener has been told the ad was
                        // shown.
                        reportImpression();
                    } else if (ACTION_INTERSTITIAL_CLICK.equals(action)) {
                        _customEventInterstitialListener.onInterstitialClicked();
                    } else if (ACTION_INTERSTITIAL_DISMISS.equals(action)) {
                        _customEventInterstitialListener.onInterstitialDismissed();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTERSTITIAL_CLICK);
        filter.addAction(ACTION_INTERSTITIAL_DISMISS);
        filter.addAction(ACTION_INTERSTITIAL_SHOW);
        LocalBroadcastManager.getInstance(_context).registerReceiver(_mraidReceiver, filter);
    }

    private void unregisterMraidReceiver() {
        // This guard lets onInvalidate run safely when no request was ever made.
        if (null != _mraidReceiver && null != _context) {
            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_mraidReceiver);
        }
    }

    @Override
    protected void showInterstitial() {
        // Requires a prior successful load, because the creative comes from the stored response.
        MraidActivity.start(_context, _operaMediaResponse.creative(), _adConfiguration);
    }

    @Override
    protected void onInvalidate() {
        unregisterMraidReceiver();
    }

    @Override
    public void success(OperaMediaResponse operaMediaResponse, Response response) {
        _operaMediaResponse = operaMediaResponse;
        // The response is kept either way; a null or empty creative is reported as no fill.
        if (TextUtils.isEmpty(_operaMediaResponse.creative())) {
            _customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        } else {
            _customEventInterstitialListener.onInterstitialLoaded();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Log.e(LOG_TAG, "network error", error);
        // Every Retrofit error is reported to MoPub as SERVER_ERROR.
        _customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
    }

    private void reportImpression() {
        // Each non-empty impression URL gets one tracking request; a missing list is only logged.
        if (null != _operaMediaResponse.impressions()) {
            for (String url : _operaMediaResponse.impressions()) {
                if (!TextUtils.isEmpty(url)) {
                    HttpClient.makeTrackingHttpRequest(url, _context);
                }
            }
        } else {
            Log.e(LOG_TAG, "NO IMPRESSION URL!");
        }
    }

    private RestAdapter buildRestAdapter() {
        // Builds a fresh OkHttp-backed adapter for the service endpoint on every call.
        OkHttpClient httpClient = new OkHttpClient();
        return new RestAdapter.Builder()
                .setClient(new OkClient(httpClient))
                .setEndpoint(OperaMediaService.OPERA_ENDPOINT)
                .build();
    }
}
