// Stand-in for the ad SDK's banner sizes.
package com.admarvel.android.ads;

public final class AdSize {
    public static final int HEIGHT_AUTO = -2;
}
