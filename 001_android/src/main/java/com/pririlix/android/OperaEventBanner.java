/*
 * Loads a MoPub banner from an ad server reached through Retrofit and shows its HTML creative in
 * an MraidView. loadBanner checks and stores the server extras and may first wait for advertising
 * info. executeBannerRequest then builds the query from device data and sends it. The asynchronous
 * callback either reports a failure, or creates the MraidView, loads the creative into it and
 * hands the view to the listener. Impression URLs are pinged when the view reports ready while
 * visible, and onInvalidate destroys the view.
 */
package com.pririlix.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.mopub.common.ClientMetadata;
import com.mopub.common.GpsHelper;
import com.mopub.common.HttpClient;
import com.mopub.common.util.DeviceUtils;
import com.mopub.mobileads.AdConfiguration;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MraidView;
import com.squareup.okhttp.OkHttpClient;

import java.net.SocketException;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class OperaEventBanner extends CustomEventBanner {

    private static final String LOG_TAG = OperaEventBanner.class.getCanonicalName();
    private static final String PUBLISHER_SIG = "sig";
    private static final String AD_WIDTH = "width";
    private static final String AD_HEIGHT = "height";
    private static final String MOPUB_AD_CONFIGURATION = "Ad-Configuration";

    /**
     * Built lazily on the first request and reused afterwards by the same instance.
     */
    private RestAdapter _restAdapter;
    /**
     * Stays null until the first request; once it is set, executeBannerRequest sends nothing more,
     * so each instance makes at most one ad request.
     */
    private OperaMediaService _operaService;
    /**
     * Created only when a response carries a non-empty creative; onInvalidate destroys it if
     * present.
     */
    private MraidView _mraidView;
    /**
     * Static, so a user agent read from a WebView is shared by every instance of this class in the
     * process, and it is read again only while it is still empty.
     */
    private static String _userAgent;
    private String _sig;
    private int _width;
    private int _height;
    private CustomEventBannerListener _customEventBannerListener;
    private Context _context;
    private AdConfiguration _adConfiguration;

    /**
     * private method which checks if the publisher supplied our required serverExtras.
     *
     * @param serverExtras
     * @return boolean : true | false
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        // Integer.parseInt throws NumberFormatException for null as well as for bad text, so a
        // missing width or height key also fails here; for example "320" and "50" pass, while
        // "320px" returns false.
        try {
            Integer.parseInt(serverExtras.get(AD_WIDTH));
            Integer.parseInt(serverExtras.get(AD_HEIGHT));
        } catch (NumberFormatException exp) {
            return false;
        }

        // The sig key only has to be present; its value is not examined.
        return serverExtras.containsKey(PUBLISHER_SIG);
    }

    @Override
    protected void loadBanner(final Context context,
                              CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {
        // Stored before validation because the request and the later callbacks need it.
        _context = context;
        Log.d(LOG_TAG, "Opera Mediaworks SDK version = " + OperaMediaService.VERSION);
        if (extrasAreValid(serverExtras)) {
            _sig = serverExtras.get(PUBLISHER_SIG);
            _width = Integer.parseInt(serverExtras.get(AD_WIDTH));
            _height = Integer.parseInt(serverExtras.get(AD_HEIGHT));
            _customEventBannerListener = customEventBannerListener;
            // The cast expects an AdConfiguration under this key; if there is no entry, the field
            // is null and is passed as null to the MraidView.
            _adConfiguration = (AdConfiguration) localExtras.get(MOPUB_AD_CONFIGURATION);

            // When ad tracking is not limited, the request waits for the advertising info fetch to
            // finish so ClientMetadata can supply the advertising ID; otherwise the request goes
            // out at once.
            if (!GpsHelper.isLimitAdTrackingEnabled(context)) {
                GpsHelper.fetchAdvertisingInfoAsync(context, new GpsHelper.GpsHelperListener() {
                    @Override
                    public void onFetchAdInfoCompleted() {
                        executeBannerRequest();
                    }
                });
            } else {
                executeBannerRequest();
            }
        } else {
            // Bad or missing extras end the load here without any network request.
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        // The null check covers an invalidate that comes before any creative arrived or after a
        // load failed.
        if (null != _mraidView) {
            _mraidView.destroy();
        }
    }

    private void executeBannerRequest() {
        if (null == _restAdapter) {
            _restAdapter = buildRestAdapter();
        }

        if (null == _operaService) {
            _operaService = _restAdapter.create(OperaMediaService.class);

            String type = "app";
            String userId = DeviceUtils.getHashedUdid(_context);
            String requestFrom = "indirect";

            String userIp;
            // A SocketException while reading the address leaves userIp null instead of aborting
            // the request.
            try {
                userIp = DeviceUtils.getIpAddress(DeviceUtils.IP.IPv4);
            } catch (SocketException exp) {
                userIp = null;
            }

            // A throwaway WebView is created only to read the platform user agent and is destroyed
            // right away.
            if (TextUtils.isEmpty(_userAgent)) {
                WebView webView = new WebView(_context);
                _userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            }

            String responseFormat = "native";
            String googleAdId = null;
            // dnt defaults to 1 and becomes 0 only when advertising info is set and do-not-track
            // is not; with info set and tracking allowed, the request carries the ad ID and dnt 0,
            // while without info it sends a null ID and dnt 1.
            int dnt = 1;
            ClientMetadata cmd = ClientMetadata.getInstance(_context);
            if (null != cmd && cmd.isAdvertisingInfoSet()) {
                googleAdId = cmd.getAdvertisingId();
                dnt = cmd.isDoNotTrackSet() ? 1 : 0;
            }

            _operaService.getAd(_sig,
                    type,
                    userId,
                    requestFrom,
                    _userAgent,
                    userIp,
                    _width,
                    _height,
                    responseFormat,
                    googleAdId,
                    dnt,
                    new Callback<OperaMediaResponse>() {
                        @Override
                        public void success(final OperaMediaResponse operaMediaResponse, Response response) {
                            String data = null;
                            // Any exception while reading the creative, including a
                            // NullPointerException from a null response body, is treated like an
                            // absent creative.
                            try {
                                data = operaMediaResponse.creative();
                            } catch (Exception exp) {
                                data = null;
                            }
                            Log.d(LOG_TAG, "data = " + data);
                            // A null or empty creative is reported as no fill rather than as a
                            // server error.
                            if (TextUtils.isEmpty(data)) {
                                _customEventBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
                            } else {
                                // The anonymous subclass only adds a log line after the normal
                                // click handling.
                                _mraidView = new MraidView(_context, _adConfiguration) {
                                    @Override
                                    public void onUserClick() {
                                        super.onUserClick();
                                        Log.d(LOG_TAG, "CLICK!");
                                    }
                                };
                                _mraidView.setMraidListener(new MraidView.MraidListener() {
                                    @Override
                                    public void onReady(MraidView view) {
                                        Log.d(LOG_TAG, "onReady(), viewable = " + view.getIsVisible());
                                        // Impressions are sent only if the view is visible at the
                                        // moment it becomes ready; this callback sends none for a
                                        // view that is not yet visible.
                                        if (view.getIsVisible()) {
                                            if (null != operaMediaResponse.impressions()) {
                                                for (String url : operaMediaResponse.impressions()) {
                                                    if (!TextUtils.isEmpty(url)) {
                                                        // Each non-empty URL gets its own tracking request;
                                                        // empty entries are skipped.
                                                        HttpClient.makeTrackingHttpRequest(url, _context);
                                                    }
                                                }
                                            } else {
                                                Log.e(LOG_TAG, "NO IMPRESSION URL!");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(MraidView view) {
                                        Log.d(LOG_TAG, "onFailure(), viewable = " + view.getIsVisible());
                                    }

                                    @Override
                                    public void onExpand(MraidView view) {
                                        Log.d(LOG_TAG, "onExpand(), viewable = " + view.getIsVisible());

                                    }

                                    @Override
                                    public void onOpen(MraidView view) {
                                        Log.d(LOG_TAG, "onOpen(), viewable = " + view.getIsVisible());

                                    }

                                    @Override
                                    public void onClose(MraidView view, MraidView.ViewState newViewState) {
                                        Log.d(LOG_TAG, "onClose(), viewable = " + view.getIsVisible() + ", viewState = " +
                                                newViewState);
                                    }
                                });
                                // The listener receives the view right after the HTML is handed to
                                // it, before onReady can fire.
                                _mraidView.loadHtmlData(data);
                                _customEventBannerListener.onBannerLoaded(_mraidView);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e(LOG_TAG, "ad load failure", error);
                            // Any Retrofit failure, whether network, HTTP or conversion, maps to
                            // SERVER_ERROR.
                            _customEventBannerListener.onBannerFailed(MoPubErrorCode.SERVER_ERROR);
                        }
                    }
            );
        }
    }

    private RestAdapter buildRestAdapter() {
        // Each call creates a fresh OkHttp client pointed at the service endpoint; here it runs
        // once per instance because of the null check in executeBannerRequest.
        OkHttpClient httpClient = new OkHttpClient();
        return new RestAdapter.Builder()
                .setClient(new OkClient(httpClient))
                .setEndpoint(OperaMediaService.OPERA_ENDPOINT)
                .build();
    }
}
