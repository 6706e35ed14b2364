/*
 * Adapts AdMarvel native ad callbacks to a mediation banner listener. A received native ad is
 * wrapped in a GADAdMarvelNativeAdView built from a weakly held context and passed on as the
 * banner view. Failures use the same fallback as the banner listener: if the adapter finds a next
 * site id, it advances bannerAdCount and requests again. Because the next key set's type can
 * differ, that retry may become a plain banner view.
 */
package com.pririlix.android.googleplayadapter;

import android.content.Context;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd.AdMarvelNativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.lang.ref.WeakReference;

public class PririLixInternalNativeAdListener implements AdMarvelNativeAdListener {
    private final CustomEventBannerListener bannerListener;
    private PririLixGooglePlayAdapter adapter = null;
    /**
     * Held weakly so a pending native request does not keep the context alive; if the context has
     * been collected, a received ad is dropped without any callback.
     */
    private WeakReference contextReference = null;

    public PririLixInternalNativeAdListener(CustomEventBannerListener bannerListener,PririLixGooglePlayAdapter adapter, Context context ) {
        this.bannerListener = bannerListener;
        this.adapter = adapter;
        contextReference = new WeakReference(context);
    }

    @Override
    public void onRequestNativeAd(AdMarvelNativeAd adMarvelNativeAd) {
    }

    public void onReceiveNativeAd(AdMarvelNativeAd adMarvelNativeAd) {
        if (contextReference != null && contextReference.get() != null && bannerListener != null) {
            // The wrapper only carries the ad object; nothing from the ad is laid out into the
            // view here.
            GADAdMarvelNativeAdView adMarvelNativeAdView = new GADAdMarvelNativeAdView((Context) contextReference.get());
            adMarvelNativeAdView.setAdMarvelNativeAd(adMarvelNativeAd);
            bannerListener.onAdLoaded(adMarvelNativeAdView);
        }
    }

    public void onFailedToReceiveNativeAd(int errorCode, AdMarvelUtils.AdMArvelErrorReason error, AdMarvelNativeAd adMarvelNativeAd) {
        // True only when a fallback request was started; in that case the failure is not reported
        // to the mediation listener.
        boolean adLoaded = false;
        if (adapter != null) {
            if (adapter.canRetryForAd(adapter.bannerAdCount + 1)) {
                adapter.bannerAdCount = adapter.bannerAdCount + 1;
                adapter.requestPendingForInternalAd();
                adLoaded = true;
            }
        }
        if(!adLoaded && bannerListener != null) {
            // Same mapping as the banner listener: for example, 204 maps to no fill and 301 to a
            // network error, and unlisted codes send no callback.
            switch (errorCode) {
                case 201:
                case 202:
                case 203:
                case 206:
                case 207:
                case 208:
                    bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                case 301:
                case 302:
                    bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    break;
                case 204:
                case 205:
                    bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                    bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
                default:
                    break;
            }
        }
    }





    @Override
    public void onClickNativeAd(AdMarvelNativeAd adMarvelNativeAd, String clickUrl) {

    }
}
