// Stand-in for the ad SDK's setup and error helpers. There is no ad server behind it.
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelUtils {

    public enum ErrorReason { INVALID_REQUEST, NO_AD_FOUND, NETWORK_ERROR, INTERNAL_ERROR }

    public enum AdMArvelErrorReason { INVALID_REQUEST, NO_AD_FOUND, NETWORK_ERROR, INTERNAL_ERROR }

    public enum SDKAdNetwork { ADMARVEL }

    public static void initialize(Activity activity, Map properties) {
        Logging.log("AdMarvelUtils: initialized for " + activity.getClass().getName() + " with " + properties);
    }

    public static ErrorReason getErrorReason(int errorCode) {
        if (errorCode == 204 || errorCode == 205) {
            return ErrorReason.NO_AD_FOUND;
        }
        if (errorCode == 301 || errorCode == 302) {
            return ErrorReason.NETWORK_ERROR;
        }
        return errorCode < 300 ? ErrorReason.INVALID_REQUEST : ErrorReason.INTERNAL_ERROR;
    }
}
