// Stand-in for the mediation SDK's Play Services helper. With no Play Services there is nothing to
// fetch: the advertising info is whatever ClientMetadata holds.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GpsHelper {

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        return clientMetadata.isAdvertisingInfoSet() && clientMetadata.isDoNotTrackSet();
    }

    public static void fetchAdvertisingInfoAsync(Context context, final GpsHelperListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFetchAdInfoCompleted();
            }
        });
    }
}
