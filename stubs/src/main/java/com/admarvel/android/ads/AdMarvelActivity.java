// Stand-in for the ad SDK's interstitial activity: shows the blank test ad and reports launch,
// display, click and close (back) to the interstitial's listener. Its listener finishes it.
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class AdMarvelActivity extends Activity {
    private AdMarvelInterstitialAds mAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAds = AdMarvelInterstitialAds.sDisplayed;
        View ad = new View(this);
        ad.setBackgroundColor(Color.WHITE);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAds.mListener.onClickInterstitialAd(null, mAds);
            }
        });
        setContentView(ad);
        mAds.mListener.onAdmarvelActivityLaunched(this, mAds);
        mAds.mListener.onInterstitialDisplayed(mAds);
    }

    @Override
    public void onBackPressed() {
        mAds.mListener.onCloseInterstitialAd(mAds);
    }
}
