// Stand-in for the ad SDK's loaded interstitial ad: the blank test ad carries no data.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
