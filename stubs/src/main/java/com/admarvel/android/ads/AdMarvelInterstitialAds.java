// Stand-in for the ad SDK's interstitials. With no ad server behind it, every request fills with a
// blank test ad, answered on the main thread; displaying it starts AdMarvelActivity.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelInterstitialAds interstitialAds);

        void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds, AdMarvelAd adMarvelAd);

        void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds interstitialAds, int errorCode,
                ErrorReason errorReason);

        void onCloseInterstitialAd(AdMarvelInterstitialAds interstitialAds);

        void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds interstitialAds);

        void onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds interstitialAds);

        void onInterstitialDisplayed(AdMarvelInterstitialAds interstitialAds);
    }

    /** The interstitial that AdMarvelActivity shows. */
    static AdMarvelInterstitialAds sDisplayed;

    AdMarvelInterstitialAdListener mListener;

    public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor,
            int textBorderColor) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        mListener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewInterstitialAd(Context context, Map targetParams, String partnerId, String siteId) {
        Logging.log("AdMarvelInterstitialAds: request partnerId=" + partnerId + " siteId=" + siteId + " targetParams="
                + targetParams);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestInterstitialAd(AdMarvelInterstitialAds.this);
                    mListener.onReceiveInterstitialAd(SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this, new AdMarvelAd());
                }
            }
        });
    }

    public void displayInterstitial(Activity activity, SDKAdNetwork sdkAdNetwork, AdMarvelAd adMarvelAd) {
        sDisplayed = this;
        activity.startActivity(new Intent(activity, AdMarvelActivity.class));
    }
}
