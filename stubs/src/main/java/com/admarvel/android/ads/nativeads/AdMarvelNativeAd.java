// Stand-in for the ad SDK's native ad. With no ad server behind it, every request fills with a
// blank test ad, answered on the main thread.
package com.admarvel.android.ads.nativeads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelNativeAd {

    public interface AdMarvelNativeAdListener {
        void onRequestNativeAd(AdMarvelNativeAd adMarvelNativeAd);

        void onReceiveNativeAd(AdMarvelNativeAd adMarvelNativeAd);

        void onFailedToReceiveNativeAd(int errorCode, AdMarvelUtils.AdMArvelErrorReason errorReason,
                AdMarvelNativeAd adMarvelNativeAd);

        void onClickNativeAd(AdMarvelNativeAd adMarvelNativeAd, String clickUrl);
    }

    public static class RequestParameters {
        private Context mContext;
        private String mPartnerId;
        private String mSiteId;
        private Map mTargetParams;

        public static class Builder {
            private final RequestParameters mParameters = new RequestParameters();

            public Builder context(Context context) {
                mParameters.mContext = context;
                return this;
            }

            public Builder partnerId(String partnerId) {
                mParameters.mPartnerId = partnerId;
                return this;
            }

            public Builder siteId(String siteId) {
                mParameters.mSiteId = siteId;
                return this;
            }

            public Builder targetParams(Map targetParams) {
                mParameters.mTargetParams = targetParams;
                return this;
            }

            public RequestParameters build() {
                return mParameters;
            }
        }
    }

    private AdMarvelNativeAdListener mListener;

    public void setListener(AdMarvelNativeAdListener listener) {
        mListener = listener;
    }

    public void requestNativeAd(RequestParameters parameters) {
        Logging.log("AdMarvelNativeAd: request partnerId=" + parameters.mPartnerId + " siteId=" + parameters.mSiteId
                + " targetParams=" + parameters.mTargetParams);
        new Handler(parameters.mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestNativeAd(AdMarvelNativeAd.this);
                    mListener.onReceiveNativeAd(AdMarvelNativeAd.this);
                }
            }
        });
    }

    public void pause(Activity activity) {
        Logging.log("AdMarvelNativeAd: paused");
    }

    public void resume(Activity activity) {
        Logging.log("AdMarvelNativeAd: resumed");
    }

    public void destroy() {
        mListener = null;
        Logging.log("AdMarvelNativeAd: destroyed");
    }
}
