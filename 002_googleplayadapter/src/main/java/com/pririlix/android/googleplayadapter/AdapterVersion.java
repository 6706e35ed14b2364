/*
 * Holds the version string logged when the adapter initializes the SDK.
 */
package com.pririlix.android.googleplayadapter;

class AdapterVersion {

    static String version = "3.1.0";

}
