/*
 * Relays AdMarvel interstitial callbacks to the mediation interstitial listener and feeds the
 * loaded ad back into the adapter. On receipt it stores the ad and its network on the adapter,
 * which showInterstitial requires, and then reports the ad as loaded. Failures are mapped from SDK
 * codes to mediation error codes, with no fallback retry as banners have. The activity announced
 * by onAdmarvelActivityLaunched is kept so that closing the ad can finish it before the close is
 * reported.
 */
package com.pririlix.android.googleplayadapter;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class PririLixInternalInterstitialListener implements AdMarvelInterstitialAdListener {

    /**
     * May be null; every forwarding callback checks it first.
     */
    private final CustomEventInterstitialListener interstitialListener;
    private AdMarvelActivity activity;
    private final PririLixGooglePlayAdapter adapter;

    public PririLixInternalInterstitialListener(CustomEventInterstitialListener customEventInterstitialListener,
                                                       PririLixGooglePlayAdapter pririLixGooglePlayAdapter) {
        this.interstitialListener = customEventInterstitialListener;
        this.adapter = pririLixGooglePlayAdapter;
    }

    @Override
    public void onRequestInterstitialAd(AdMarvelInterstitialAds interstitialAds) {
    }

    @Override
    public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds, AdMarvelAd adMarvelAd) {
        // These are set before onAdLoaded so that a showInterstitial call made in response to the
        // load already finds them.
        if (adapter != null) {
            adapter.adMarvelInterstitialAd = adMarvelAd;
            adapter.adMarvelSdkAdNetwork = sdkAdNetwork;
        }
        if (interstitialListener != null) {
            interstitialListener.onAdLoaded();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds, int errorCode, ErrorReason error) {
        if (interstitialListener != null) {
            // For example, 201 maps to an invalid request, 205 to no fill and 302 to a network
            // error; any unlisted code sends no callback.
            switch (errorCode) {
                case 201:
                case 202:
                case 203:
                case 206:
                case 207:
                case 208:
                    interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                case 301:
                case 302:
                    interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case 204:
                case 205:
                    interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                    interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCloseInterstitialAd(AdMarvelInterstitialAds interstitialAds) {
        // Clearing the reference after finishing means a repeated close callback does not finish
        // the same activity again.
        if (activity != null) {
            activity.finish();
            activity = null;
        }

        if (interstitialListener != null) {
            interstitialListener.onAdClosed();
        }
    }

    @Override
    public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds interstitialAds) {
        // Kept only until onCloseInterstitialAd finishes it and clears the reference.
        this.activity = adMarvelActivity;
    }

    @Override
    public void onClickInterstitialAd(String url, AdMarvelInterstitialAds interstitialAds) {
        if (interstitialListener != null) {
            interstitialListener.onAdClicked();
        }
    }

    @Override
    public void onInterstitialDisplayed(AdMarvelInterstitialAds interstitialAds) {
		if (interstitialListener != null) {
			interstitialListener.onAdOpened();
		}
    }
}
