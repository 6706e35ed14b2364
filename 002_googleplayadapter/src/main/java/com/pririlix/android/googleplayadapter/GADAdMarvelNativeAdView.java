/*
 * A LinearLayout handed to the mediation banner listener as the loaded view for a native ad. It
 * carries the native ad object so the host can read it back through the getter.
 */
package com.pririlix.android.googleplayadapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

public class GADAdMarvelNativeAdView  extends LinearLayout{

    AdMarvelNativeAd adMarvelNativeAd = null;

    public GADAdMarvelNativeAdView(Context context) {
        super(context);
    }

    public AdMarvelNativeAd getAdMarvelNativeAd() {
        return adMarvelNativeAd;
    }

    void setAdMarvelNativeAd(AdMarvelNativeAd adMarvelNativeAd) {
        this.adMarvelNativeAd = adMarvelNativeAd;
    }

}
