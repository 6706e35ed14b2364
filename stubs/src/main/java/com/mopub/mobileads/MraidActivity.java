// Stand-in for the mediation SDK's interstitial activity: shows the HTML in an MraidView and
// broadcasts show, click and dismiss locally.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class MraidActivity extends Activity {
    private static final String ACTION_SHOW = "com.mopub.action.interstitial.show";
    private static final String ACTION_CLICK = "com.mopub.action.interstitial.click";
    private static final String ACTION_DISMISS = "com.mopub.action.interstitial.dismiss";
    private static final String EXTRA_HTML = "html";

    public static void start(Context context, String html, AdConfiguration adConfiguration) {
        Intent intent = new Intent(context, MraidActivity.class);
        intent.putExtra(EXTRA_HTML, html);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MraidView view = new MraidView(this, null) {
            @Override
            public void onUserClick() {
                broadcast(ACTION_CLICK);
            }
        };
        view.loadHtmlData(getIntent().getStringExtra(EXTRA_HTML));
        setContentView(view);
        broadcast(ACTION_SHOW);
    }

    @Override
    protected void onDestroy() {
        broadcast(ACTION_DISMISS);
        super.onDestroy();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
