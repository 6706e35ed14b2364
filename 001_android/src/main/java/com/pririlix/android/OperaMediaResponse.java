/*
 * Holds the ad server's JSON reply as Gson maps it: the creative markup and the impression
 * tracking URLs.
 */
package com.pririlix.android;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OperaMediaResponse {
    @SerializedName("impression")
    private List<String> _impressions;

    @SerializedName("creative")
    private String _creative;

    public List<String> impressions() { return _impressions; }

    public String creative() { return _creative; }
}
