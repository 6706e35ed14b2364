/*
 * Declares the ad request as a Retrofit interface. getAd sends a GET to the fixed endpoint and
 * path, turning each argument into the named query parameter. It returns nothing and delivers the
 * parsed OperaMediaResponse to the callback asynchronously.
 */
package com.pririlix.android;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface OperaMediaService {
    String OPERA_ENDPOINT = "https://ads-sdk.example";
    /**
     * Used only in the log line both adapters write when a load starts.
     */
    String VERSION = "0.5d";

    @GET("/mobile_ad_api_indirect.php")
    void getAd(@Query("sig") String sig,
               @Query("type") String type,
               @Query("user_id") String userId,
               @Query("request_from") String requestFrom,
               @Query("user_agent") String userAgent,
               @Query("user_ip") String userIp,
               @Query("w") int width,
               @Query("h") int height,
               @Query("response_format") String responseFormat,
               @Query("google_ad_id") String googleAdId,
               @Query("dnt") int dntFlag,
               Callback<OperaMediaResponse> callback);
}
