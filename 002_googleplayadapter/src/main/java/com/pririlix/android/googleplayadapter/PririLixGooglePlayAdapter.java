/*
 * Bridges Google Mobile Ads custom-event banner and interstitial requests to the AdMarvel SDK. It
 * initializes the SDK once per process and parses the server parameter as JSON holding pid, sid,
 * an optional type and targetParams. Banner requests keep their inputs in fields so
 * requestPendingForInternalAd can be re-run by the banner and native listeners with bannerAdCount
 * advanced, reading suffixed keys as fallbacks, while canRetryForAd checks whether the next key
 * exists. The interstitial listener writes a loaded ad back into fields that showInterstitial
 * reads. Lifecycle calls act on whichever banner view or native ad exists.
 */
package com.pririlix.android.googleplayadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PririLixGooglePlayAdapter implements CustomEventBanner, CustomEventInterstitial {

    private AdMarvelView adMarvelView;
    private AdMarvelInterstitialAds adMarvelInterstitialAds;
    private Context mContext;
    /**
     * The interstitial listener sets this on a successful load; showInterstitial needs it and
     * adMarvelSdkAdNetwork to both be non-null.
     */
    public AdMarvelAd adMarvelInterstitialAd;
    /**
     * Static, so initialization happens at most once per process across all adapter instances; it
     * turns true only when a request arrives with an Activity context.
     */
    static boolean isAdMarvelInitalized = false;
    AdMarvelUtils.SDKAdNetwork adMarvelSdkAdNetwork = null;
    String serverParameters = null;

    /**
     * Held weakly, so once the listener is collected requestPendingForInternalAd returns without
     * requesting or reporting anything.
     */
    private WeakReference customEventBannerListenerReference = null;
    /**
     * Kept from requestBannerAd so that fallback attempts reuse the same size, request and extras.
     */
    private AdSize adSize;
    private MediationAdRequest mediationAdRequest;
    private Bundle mediationExtras;
    /**
     * Selects the key set in use: 0 reads the unsuffixed keys, 2 and above read suffixed keys such
     * as sid2; it is -1 before any banner request.
     */
    int bannerAdCount = -1;




    /**
     * Releases the banner view and the native ad when present; either may be null if no banner
     * request has taken that path.
     */
    @Override
	public void onDestroy() {
		if (adMarvelView != null) {
			adMarvelView.destroy();
		}

        if(adMarvelNativeAd!=null){
            adMarvelNativeAd.destroy();
        }

	}

    /**
     * Pausing needs an Activity, so with a non-Activity context this and onResume do nothing.
     */
    @Override
	public void onPause() {
		if (mContext != null && mContext instanceof Activity) {
			if (adMarvelView != null) {
				adMarvelView.pause((Activity) mContext);
			}
			if (adMarvelNativeAd!=null){
                adMarvelNativeAd.pause((Activity) mContext);
            }
		}
	}

    @Override
	public void onResume() {
		if (mContext != null && mContext instanceof Activity) {
			if (adMarvelView != null) {
				adMarvelView.resume((Activity) mContext);
			}

			if (adMarvelNativeAd != null) {
				adMarvelNativeAd.resume((Activity) mContext);
			}
		}
	}



    /**
     * serverParameter must be JSON with non-empty pid and sid. If either is missing, the failure
     * is reported as SDK code 201. Any exception, including malformed JSON, is printed and reported
     * to the listener as an internal error.
     */
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter,
            MediationAdRequest mediationAdRequest, Bundle extras) {
        mContext = context;

        // Initialization is skipped for a non-Activity context and tried again on a later request
        // that has one.
        if (!isAdMarvelInitalized && mContext instanceof Activity) {

            Logging.log("PririLixGooglePlayAdapter: Initalizing AdMarvel SDK with Adapter Version - "+AdapterVersion.version);
            Map properties = new HashMap();

            AdMarvelUtils.initialize((Activity) mContext, properties);
            isAdMarvelInitalized = true;
        }

        try {
            // The internal listener is built before parsing so the missing-id branch can report
            // through it, and that listener maps code 201 to an invalid-request error.
            PririLixInternalInterstitialListener adMarvelListener = new PririLixInternalInterstitialListener(customEventInterstitialListener,
                    this);
            JSONObject jsonParams = new JSONObject(serverParameter);
            String pid = null;
            String sid = null;

            // Both ids are read only when both keys are present; if either is absent, both stay
            // null and the request fails.
            if (!jsonParams.isNull("pid") && !jsonParams.isNull("sid")) {
                pid = jsonParams.getString("pid");
                sid = jsonParams.getString("sid");
            }

            if (pid == null || pid.length() == 0 || sid == null || sid.length() == 0) {
                adMarvelListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, adMarvelInterstitialAds,
                        201,
                        AdMarvelUtils.getErrorReason(201));
                return;
            }

            String targetParams = null;
            if (!jsonParams.isNull("targetParams")) {
                targetParams = jsonParams.getString("targetParams");
            }
            Map adParams = generateTargetParams(targetParams, mediationAdRequest, extras);
            // A new ads object is created for each request and replaces the field, so
            // showInterstitial displays through the one from the latest request.
            adMarvelInterstitialAds = new AdMarvelInterstitialAds(context, 0, 7499117, 65280, 0);
            adMarvelInterstitialAds.setListener(adMarvelListener);
            adMarvelInterstitialAds.setEnableClickRedirect(true);
            Logging.log("PririLixGooglePlayAdapter: Requesting Interstitial Ad");
            adMarvelInterstitialAds.requestNewInterstitialAd(context, adParams, pid, sid);
        } catch (Exception e) {
            e.printStackTrace();
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }


    /**
     * Does nothing, and reports no failure, until the interstitial listener has stored a loaded ad
     * and its network and the stored context is an Activity.
     */
    public void showInterstitial() {
        if (mContext != null && mContext instanceof Activity && adMarvelInterstitialAd != null && adMarvelSdkAdNetwork != null) {
            Logging.log("PririLixGooglePlayAdapter: Display Interstitial Ad");
            adMarvelInterstitialAds.displayInterstitial((Activity) mContext, adMarvelSdkAdNetwork, adMarvelInterstitialAd);
        }
    }

    /**
     * Every input is stored in a field rather than passed on, because a failed load makes the
     * listeners call requestPendingForInternalAd again with the next fallback index.
     */
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Bundle mediationExtras) {
        mContext = context;

        if (!isAdMarvelInitalized && mContext instanceof Activity) {
            Logging.log("PririLixGooglePlayAdapter: Initalizing AdMarvel SDK with Adapter Version - "+AdapterVersion.version);
            Map properties = new HashMap();

            AdMarvelUtils.initialize((Activity) mContext, properties);
            isAdMarvelInitalized = true;
        }

        this.adSize = adSize;
        this.mediationAdRequest = mediationAdRequest;
        this.mediationExtras = mediationExtras;
        this.serverParameters = serverParameter;
        this.customEventBannerListenerReference = new WeakReference(customEventBannerListener);
        // The net effect resets bannerAdCount to 0, so each new banner request starts again from
        // the unsuffixed keys.
        bannerAdCount = -1;
        bannerAdCount++;
        requestPendingForInternalAd();
    }

    /**
     * Merges three sources into one new map, with later sources overwriting equal keys: the
     * pipe-separated key:value string, the demographic fields of the mediation request, and
     * String-valued extras. For example, "age:30|zip:|a:b:c" yields only age=30, because an empty
     * value or an entry without exactly one colon is dropped.
     */
    public Map generateTargetParams(String gadTargetParam, MediationAdRequest mediationAdRequest, Bundle mediationExtras) {
        Map targetParams = new HashMap();

        if (gadTargetParam != null && gadTargetParam.length() > 0) {
            // String.split takes a regex, so the pipe is quoted; unquoted, it would act as
            // alternation and split between every character.
            String[] parameters = gadTargetParam.split(Pattern.quote("|"));
            if (parameters != null && parameters.length > 0) {
                for (int index = 0; index < parameters.length; index++) {
                    String[] singleParameter = parameters[index].split(Pattern.quote(":"));
                    if (singleParameter != null && singleParameter.length == 2) {
                        if (singleParameter[0].length() > 0 && singleParameter[1].length() > 0) {
                            targetParams.put(singleParameter[0], singleParameter[1]);
                        }
                    }
                }
            }
        }

        if (mediationAdRequest != null) {
            // Any gender other than male or female leaves GENDER unset.
            if (mediationAdRequest.getGender() == AdRequest.GENDER_MALE) {
                targetParams.put("GENDER", "m");
            }
            else if (mediationAdRequest.getGender() == AdRequest.GENDER_FEMALE) {
                targetParams.put("GENDER", "f");
            }

            if (mediationAdRequest.getBirthday() != null) {
                // Formats with a four-digit year, two-digit month and two-digit day, using the
                // device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                targetParams.put("DOB", dateFormat.format(mediationAdRequest.getBirthday()));
            }

            if (mediationAdRequest.getKeywords() != null && mediationAdRequest.getKeywords().size() > 0) {
                // Keywords are joined with commas, so ["news", "sport"] becomes "news,sport".
                StringBuilder keywords = new StringBuilder();
                for (String keyword : mediationAdRequest.getKeywords()) {
                    if (keywords.length() > 0) {
                        keywords.append(",");
                    }
                    keywords.append(keyword);
                }
                // The value stored is the StringBuilder itself, not a String copy of it.
                targetParams.put("KEYWORDS", keywords);
            }

            if (mediationAdRequest.getLocation() != null) {
                double latitude = mediationAdRequest.getLocation().getLatitude();
                double longitude = mediationAdRequest.getLocation().getLongitude();
                // Latitude 12.5 and longitude -3.25 give "12.5,-3.25".
                targetParams.put("GEOLOCATION", String.valueOf(latitude) + "," + String.valueOf(longitude));
            }

        }

        if (mediationExtras != null && mediationExtras.size() > 0) {
            Iterator<String> iterator = mediationExtras.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Non-String extras are skipped, and a String extra with the same key as a
                // targeting entry replaces that entry.
                if (mediationExtras.get(key) instanceof String) {
                    targetParams.put(key, mediationExtras.get(key));
                }
            }
        }

        Logging.log("PririLixGooglePlayAdapter: Generated Target Params - "+targetParams.toString());

        return targetParams;
    }


    AdMarvelNativeAd adMarvelNativeAd;


    /**
     * Issues one banner or native request from the stored fields, using the key set that
     * bannerAdCount selects. pid always comes from the unsuffixed key. When the count is 0, type,
     * sid and targetParams also come from unsuffixed keys; otherwise the count is appended, so a
     * count of 2 reads type2, sid2 and targetParams2.
     */
    void requestPendingForInternalAd() {
        CustomEventBannerListener customEventBannerListener = null;
        try {
            customEventBannerListener = customEventBannerListenerReference != null ? (CustomEventBannerListener) customEventBannerListenerReference
                    .get()
                    : null;
            // Returns silently when the listener has been collected or no parameters were stored,
            // since without a listener no failure can be reported.
            if (customEventBannerListener == null || serverParameters == null || mContext == null) {
                return;
            }

            JSONObject jsonParams = new JSONObject(serverParameters);
            String pid = null;
            String sid = null;
            String type = null;
            String gadTargetParams = null;

            if (!jsonParams.isNull("pid")) {
                pid = jsonParams.getString("pid");
            }

            // Fallback keys start at suffix 2, so index 1 is skipped
            if (bannerAdCount == 1) {
                bannerAdCount++;
            }

            if(bannerAdCount == 0){
                if (!jsonParams.isNull("type")) {
                    type = jsonParams.getString("type");
                }

                if (!jsonParams.isNull("sid")) {
                    sid = jsonParams.getString("sid");
                }

                if (!jsonParams.isNull("targetParams")) {
                    gadTargetParams = jsonParams.getString("targetParams");
                }
            } else {
                if (!jsonParams.isNull("type" + bannerAdCount)) {
                    type = jsonParams.getString("type" +bannerAdCount);
                }

                if (!jsonParams.isNull("sid" + bannerAdCount)) {
                    sid = jsonParams.getString("sid" +bannerAdCount);
                }

                if (!jsonParams.isNull("targetParams" + bannerAdCount)) {
                    gadTargetParams = jsonParams.getString("targetParams" + bannerAdCount);
                }
            }


            // A missing or empty sid at the selected index fails the whole banner as an invalid
            // request, and no further fallback is tried from this point.
            if (pid == null || pid.length() == 0 || sid == null || sid.length() == 0) {
                customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            Map adParams = generateTargetParams(gadTargetParams, mediationAdRequest, mediationExtras);

            // A type of native or saas, matched case-insensitively, takes the native path, and
            // saas also adds ADC_SAAS_REQ=1; any other type, or none, requests a plain banner
            // view.
            if (type != null && ("native".equalsIgnoreCase(type) || "saas".equalsIgnoreCase(type))) {

                if ("saas".equalsIgnoreCase(type)) {
                    if (adParams != null) {
                        adParams.put("ADC_SAAS_REQ", "1");
                    } else {
                        adParams = new HashMap();
                        adParams.put("ADC_SAAS_REQ", "1");
                    }
                }
                PririLixInternalNativeAdListener nativeAdListener = new PririLixInternalNativeAdListener(customEventBannerListener, this,mContext);
                // A new native ad is created for each attempt and stored in the field after the
                // request is issued, so lifecycle calls and onDestroy act on the latest attempt.
                AdMarvelNativeAd adMarvelNativeAd = new AdMarvelNativeAd();
                adMarvelNativeAd.setListener(nativeAdListener);
                AdMarvelNativeAd.RequestParameters.Builder parameterBuilder = new AdMarvelNativeAd.RequestParameters.Builder();
                parameterBuilder.context(mContext);
                parameterBuilder.partnerId(pid);
                parameterBuilder.siteId(sid);
                parameterBuilder.targetParams(adParams);
                Logging.log("PririLixGooglePlayAdapter: Requesting Native Ad");
                adMarvelNativeAd.requestNativeAd(parameterBuilder.build());

                this.adMarvelNativeAd = adMarvelNativeAd;
            } else {

                PririLixInternalBannerListener adMarvelListener = new PririLixInternalBannerListener(customEventBannerListener,
                        this);
                // Each banner attempt replaces adMarvelView; the view is sized to the mediation
                // AdSize in pixels so it matches the slot the host requested.
                adMarvelView = new AdMarvelView(mContext, com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
                adMarvelView.setListener(adMarvelListener);
                adMarvelView.setEnableClickRedirect(true);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adSize.getWidthInPixels(mContext), adSize.getHeightInPixels(mContext));
                adMarvelView.setLayoutParams(lp);
                Logging.log("PririLixGooglePlayAdapter: Requesting Banner Ad");
                adMarvelView.requestNewAd(adParams, pid, sid);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (customEventBannerListener != null) {
                customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }


    /**
     * Reports whether a fallback sid exists for the given index, with the same skip from 1 to 2
     * that requestPendingForInternalAd applies. For example, after the first attempt bannerAdCount
     * is 0, so the listener passes 1 and this checks sid2. The listener then sets the count to 1,
     * which requestPendingForInternalAd raises to 2 before reading sid2; the next failure checks
     * sid3.
     */
    boolean canRetryForAd(int index) {
        if (index == 1) {
            index = index + 1;
        }


        // Returns false when no parameters are stored or the JSON fails to parse, so the listener
        // falls through to its error mapping.
        if (serverParameters != null) {
            try {
                JSONObject jsonParams = new JSONObject(serverParameters);

                // isNull is true both for a missing key and for an explicit JSON null.
                if (jsonParams.isNull("sid" + index)) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;

    }
}
