// Stand-in for the mediation SDK's MRAID view: a WebView that shows an HTML creative.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MraidView extends WebView {

    public enum ViewState { LOADING, DEFAULT, EXPANDED, HIDDEN }

    public interface MraidListener {
        void onReady(MraidView view);

        void onFailure(MraidView view);

        void onExpand(MraidView view);

        void onOpen(MraidView view);

        void onClose(MraidView view, ViewState newViewState);
    }

    private MraidListener mListener;

    public MraidView(Context context, AdConfiguration adConfiguration) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onReady(MraidView.this);
                        }
                    }
                });
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClick();
            }
        });
    }

    public void setMraidListener(MraidListener listener) {
        mListener = listener;
    }

    public void loadHtmlData(String data) {
        loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    public boolean getIsVisible() {
        return isShown();
    }

    public void onUserClick() {
    }
}
