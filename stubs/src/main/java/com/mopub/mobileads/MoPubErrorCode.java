// Stand-in for the mediation SDK's error codes: only the ones the custom events report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    SERVER_ERROR,
    ADAPTER_CONFIGURATION_ERROR
}
