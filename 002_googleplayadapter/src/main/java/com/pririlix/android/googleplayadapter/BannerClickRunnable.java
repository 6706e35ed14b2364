/*
 * Forwards a banner click to the wrapped mediation listener; the banner listener posts it to the
 * main thread's looper.
 */
package com.pririlix.android.googleplayadapter;

class BannerClickRunnable implements Runnable {
     final PririLixInternalBannerListener bannerListener;
     BannerClickRunnable(PririLixInternalBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void run() {
        bannerListener.bannerListener.onAdClicked();
    }
}
