// Stand-in for the ad SDK's logger: writes to android.util.Log.
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class Logging {
    public static final String TAG = "AdMarvel";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
