// Stand-in for the ad SDK's banner view. With no ad server behind it, every request fills with a
// blank test ad, answered on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView adMarvelView);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason errorReason);

        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onClose(AdMarvelView adMarvelView);

        void onExpand(AdMarvelView adMarvelView);
    }

    private AdMarvelViewListener mListener;

    public AdMarvelView(Context context, int height) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickAd(AdMarvelView.this, null);
                }
            }
        });
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewAd(Map targetParams, String partnerId, String siteId) {
        Logging.log("AdMarvelView: request partnerId=" + partnerId + " siteId=" + siteId + " targetParams=" + targetParams);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestAd(AdMarvelView.this);
                    setBackgroundColor(Color.WHITE);
                    mListener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }

    public void pause(Activity activity) {
        Logging.log("AdMarvelView: paused");
    }

    public void resume(Activity activity) {
        Logging.log("AdMarvelView: resumed");
    }

    public void destroy() {
        mListener = null;
        Logging.log("AdMarvelView: destroyed");
    }
}
