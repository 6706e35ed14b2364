// Stand-in for the mediation SDK's device metadata. This machine has no Play Services, so the
// advertising info stays unset unless a test or the example sets it, as such a device would.
package com.mopub.common;

import android.content.Context;

public class ClientMetadata {
    private static ClientMetadata sInstance;

    private String mAdvertisingId;
    private boolean mDoNotTrack;
    private boolean mAdvertisingInfoSet;

    public static synchronized ClientMetadata getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientMetadata();
        }
        return sInstance;
    }

    public void setAdvertisingInfo(String advertisingId, boolean doNotTrack) {
        mAdvertisingId = advertisingId;
        mDoNotTrack = doNotTrack;
        mAdvertisingInfoSet = true;
    }

    public boolean isAdvertisingInfoSet() {
        return mAdvertisingInfoSet;
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isDoNotTrackSet() {
        return mDoNotTrack;
    }
}
