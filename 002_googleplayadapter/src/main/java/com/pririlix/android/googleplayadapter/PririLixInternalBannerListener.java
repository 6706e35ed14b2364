/*
 * Translates AdMarvel banner view callbacks into calls on the mediation banner listener. On load
 * it passes the AdMarvelView itself to the listener as the ad view. On failure it first asks the
 * adapter for a fallback site id; if one exists, it advances bannerAdCount and requests again
 * instead of reporting. Only when no fallback remains is the SDK error code mapped to a mediation
 * error, and clicks are forwarded on the main thread.
 */
package com.pririlix.android.googleplayadapter;

import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class PririLixInternalBannerListener implements AdMarvelViewListener {
    final CustomEventBannerListener bannerListener;
    private PririLixGooglePlayAdapter adapter = null;

    public PririLixInternalBannerListener(CustomEventBannerListener bannerListener, PririLixGooglePlayAdapter adapter) {
        this.bannerListener = bannerListener;
        this.adapter = adapter;
    }

    @Override
    public void onRequestAd(AdMarvelView adMarvelView) {
    }

    @Override
    public void onReceiveAd(AdMarvelView adMarvelView) {
        if (bannerListener != null) {
            bannerListener.onAdLoaded(adMarvelView);
        }
    }

    @Override
    public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason error) {

        // Here adLoaded means a retry was started, not that an ad arrived.
        boolean adLoaded = false;
        if (adapter != null) {
            if (adapter.canRetryForAd(adapter.bannerAdCount + 1)) {
                adapter.bannerAdCount = adapter.bannerAdCount + 1;
                adapter.requestPendingForInternalAd();
                adLoaded = true;
            }
        }
        if(!adLoaded && bannerListener != null) {
            // For example, 204 maps to no fill and 301 to a network error; any code outside the
            // listed groups sends no failure callback at all.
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
    public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
        if (bannerListener != null) {
            // Posting to the main looper runs onAdClicked on the UI thread whatever thread the SDK
            // calls from; BannerClickRunnable reads the mediation listener back from this object.
            new Handler(Looper.getMainLooper()).post(new BannerClickRunnable(this));
        }
    }

    @Override
    public void onClose(AdMarvelView adMarvelView) {
    }

    @Override
    public void onExpand(AdMarvelView adMarvelView) {
    }
}
