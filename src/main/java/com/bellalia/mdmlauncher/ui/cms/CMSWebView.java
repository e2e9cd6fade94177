package com.bellalia.mdmlauncher.ui.cms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellalia.mdmlauncher.R;
import com.bellalia.scmanager.SCManagerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.IWebViewBridge;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SettingTool;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class CMSWebView extends WebView {
    static Logger log = LoggerFactory.getLogger(CMSWebView.class);
    /**
     * Request code passed to ActivityCompat.requestPermissions when the page asks for camera or
     * microphone; the system result goes to the hosting activity, not to this view.
     */
    static final int REQUEST_CMS_PERMISSION = 1001;
    /**
     * Prefix for SharedPreferences keys that pages read through readWebviewPreference;
     * withWebviewPrefix adds it when the caller leaves it out.
     */
    public static final String WEBVIEW_PREF_PREFIX = "webview_";
    /**
     * This loads into the WebView an arbitrary number of parameters and values
     * based on String,with the format: {type:value}
     * Where type is: prop/setting/data. Supported categories:
     * prop: {prop:safeLoader} -
     * build sdk: {prop:ro.build.version.sdk}
     * serial: {prop:ro.serialno}
     * product: {prop:ro.product.name}
     * model: {prop:ro.product.model}
     * {prop:mika.system.mode}
     * samsung mode: {prop:mika.system.sec.km2}
     * <p>
     * settings:
     * network: {setting:device_name}
     * network: {setting:identity_id}
     * network: {setting:all}
     * data:
     * deviceID : {data:deviceID}
     * {@value}
     * for example: <a href="http://cms.example/prefix/episode={prop:ro.build.version.sdk}/?serial={prop:ro.serialno}&device_id=@@deviceid@@&username={setting:network}">...</a>
     * * @@ is support backward version: @@deviceid@@
     */
    private static final String REGEX = "\\{(\\w+):([^}]+)\\}|@@deviceid@@";
    /**
     * Name of the JavaScript global that exposes webViewBridge. It is also set as the whole
     * user-agent string, and probeAgentEventSupport checks for it with typeof radix.
     */
    private static final String INTERFACE_NAME = "radix";

    /**
     * The %s receives either an HTTP status code or an error description, e.g. a 503 gives "Error:
     * (503). Reloading in few seconds, please wait…".
     */
    private static final String ERROR_MESSAGE = "Error: (%s). Reloading in few seconds, please wait…";

    // Shared instance reference for triggering checkin from outside
    private static CMSWebView activeInstance = null;
    /**
     * Static, so one callback is shared by every instance; it runs once per page load, right after
     * probeAgentEventSupport confirms agent-event support.
     */
    private static Runnable onBridgeSyncedCallback = null;

    private CMSWebChromeClient cmsWebChromeClient;
    private CMSWebClient cmsWebClient;
    private CMSWebViewEvent cmsWebViewEvent;
    private Activity cmsActivity;
    /**
     * Guards startErrorRetry and iqnoreRetryLoading between stopLoadingPage and the delayed retry
     * runnable, so a stop request cannot slip in halfway through a retry decision.
     */
    private Object lock = new Object();

    /**
     * Raw home URL, still holding placeholders; handleUrl resolves it each time it is loaded or
     * compared.
     */
    private String urlTrusted;
    /**
     * Set by showNetworkOfflineMessage so reload can return to the real page instead of reloading
     * about:blank or an inline data page.
     */
    private String lastUsedUrl;
    private String deviceId;

    /**
     * Main-looper handler created in prepareCmsWebView and set to null on detach; callers that
     * check it for null simply drop their work once the view is detached.
     */
    public Handler handlerUiThread;
    private View fullScreenView;
    private FrameLayout fullscreenContainer;
    /**
     * Maps a host name to permission keys such as "geoLocation", "videoCapture" and
     * "audioCapture"; validPermissionByDomain denies anything not listed.
     */
    private HashMap<String, List<String>> domainPermissionsMap = new HashMap<>();
    private boolean isHandlePermissions = false;
    private boolean isWorkOfflineMode = false;
    /**
     * Set by goBack and read by the next onPageStarted, which skips back over about:blank and data
     * pages.
     */
    private boolean isBackNavigation = false;
    /**
     * When true, the pending retry runnable skips its loadUrl call; the runnable resets it to
     * false either way.
     */
    private boolean iqnoreRetryLoading = false;
    /**
     * One-shot flag for the next trusted-URL request in shouldInterceptRequest; it is reset as
     * soon as a request falls through to the network path.
     */
    private boolean loadTrustedUrlFromCache = false;
    private boolean isShowErrorMessage = false;
    /**
     * Reset on each page start, so the agent-event probe and initial sync run again for every new
     * page.
     */
    private boolean initialBridgeSynced = false;
    /**
     * Result of the last probe; while false, sendCommandToWeb and sendCommand drop commands
     * instead of queueing them.
     */
    private boolean supportsAgentEvents = false;
    /**
     * On by default, so validTrustedUrl rejects URLs whose host differs from the trusted URL's
     * host.
     */
    private boolean restrictDomainMode = true;
    /**
     * Megabytes; applyCacheMaxSize converts it to bytes for the cache handler.
     */
    private int cacheMaxSizeMb = 100;
    public IWebViewBridge webViewBridge;

    private View errorView;
    private TextView errorMessageText;

    //max retry refresh page when error, -1: infinite, 0: no retry, >0: retry count
    private int maxRetryCount = -1;
    /**
     * Public one-shot flag: the next onPageFinished clears the back/forward history and resets it,
     * e.g. so the user cannot go back past a freshly loaded home page.
     */
    public boolean clearOnNextFinish;
    /**
     * Volatile because shouldInterceptRequest reads it on WebView's background thread while
     * configWebViewSetting writes it on the UI thread.
     */
    private volatile String webViewUserAgent;
    private static final String NETWORK_OFFLINE_HTML = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    <style>\n" +
            "        body {\n" +
            "            display: flex;\n" +
            "            justify-content: center;\n" +
            "            align-items: center;\n" +
            "            height: 100vh;\n" +
            "            margin: 0;\n" +
            "            font-family: Arial, sans-serif;\n" +
            "            background-color: #000;\n" +
            "            color: #fff;\n" +
            "        }\n" +
            "        h1 {\n" +
            "            font-size: 2em;\n" +
            "            text-align: center;\n" +
            "        }\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "    <h1>%s</h1>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * None of the constructors configure the view; prepareCmsWebView must be called before the
     * first load.
     */
    public CMSWebView(Context context) {
        super(context);
    }

    public CMSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CMSWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // Goes through loadDataWithBaseURL with no base or history URL, so HTML passed here need
        // not be percent-encoded the way plain loadData content must be.
        super.loadDataWithBaseURL(null, data, mimeType, encoding, null);
    }

    @Override
    public void reload() {
        String currentUrl = getUrl();

        // An empty current URL means nothing has been loaded yet, so the trusted home page is
        // loaded instead.
        if (StringUtils.isEmpty(currentUrl)) {
            loadTrustedUrl();
            return;
        }

        // If the current URL is "about:blank" or a data:text/html page,
        // reuse the most recently navigated URL instead of reloading the internal blank page.
        if (StringUtils.equalsIgnoreCase(currentUrl, "about:blank") ||
                StringUtils.startsWith(currentUrl, "data:text/html")) {

            // lastUsedUrl is only filled by showNetworkOfflineMessage; without it, the home page
            // is the fallback.
            if (StringUtils.isNotEmpty(lastUsedUrl)) {
                loadUrl(lastUsedUrl);
            } else {
                loadTrustedUrl();
            }
        } else {
            super.reload();
        }
    }

    @Override
    public void loadUrl(String url) {
        // Every navigation, including retries and loadTrustedUrl, passes through placeholder
        // resolution first; e.g. "{prop:ro.serialno}" is replaced with the device serial before
        // WebView sees the URL.
        String modifiedUrl = handleUrl(url);
        super.loadUrl(modifiedUrl);
    }

    @Override
    public void goBack() {
        // The flag has to be set before super.goBack so the onPageStarted triggered by that
        // navigation can see it.
        if (canGoBack()){
            isBackNavigation = true;
            super.goBack();
        } else {
            log.warn("webview does not contain back page");
        }
    }

    @Override
    public void goForward() {
        if (canGoForward()){
            super.goForward();
        } else {
            log.warn("webview does not contain forward page");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and forwarded to the page as a JavaScript keyboard event; it
        // never triggers native back navigation or leaves the activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleKeyBack(event);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the cache handler and marks the client detached, so late error callbacks are
        // ignored.
        if (cmsWebClient != null) {
            cmsWebClient.cleanup();
        }
        if (handlerUiThread != null) {
            // Drops any pending retry or UI posts; nulling the handler stops retryRefreshPage and
            // the permission callbacks from scheduling new work.
            handlerUiThread.removeCallbacksAndMessages(null);
            handlerUiThread = null;
        }
        super.onDetachedFromWindow();
    }

    /*
     *  For webview permission handler
     */
    public void setDomainPermissionsMap(HashMap<String, List<String>> domainPermissionsMap) {
        // Stored by reference, so later changes to the caller's map take effect; a null or empty
        // map makes every domain permission check fail.
        this.domainPermissionsMap = domainPermissionsMap;
    }

    public void setDeviceId(String deviceIdName) {
        this.deviceId = deviceIdName;
    }

    public void loadTrustedUrl() {
        // Loads the home page without forcing the cache.
        this.loadTrustedUrl(false);
    }

    /**
     * Listener for page-level events; onPageLoadComplete runs at the end of each onPageFinished,
     * after the error state has been updated.
     */
    public interface CMSWebViewEvent {
        void onPageLoadComplete();

        /**
         * Called when the web resource (JS) sends a control request to native.
         * Return true if the request was handled, false otherwise.
         */
        default boolean onBridgeRequest(String method, JSONObject params) {
            // Defaults to false (not handled), so implementers only override it when they actually
            // process bridge requests.
            return false;
        }
    }

    /**
     * Turning this off makes validTrustedUrl accept any URL.
     */
    public void setRestrictDomainMode(boolean isRestrict) {
        this.restrictDomainMode = isRestrict;
    }

    /**
     * @param maxCount Maximum number of retries:
     *                 -1 → Infinite retries
     *                  0 → No retries
     *                 >0 → Retry 'maxCount' times
     */
    public void setMaxRetryCount(int maxCount) {
        // Resetting the counter makes the new limit start fresh; before prepareCmsWebView no
        // client exists, so only the field is stored.
        this.maxRetryCount = maxCount;
        if (cmsWebClient != null) {
            cmsWebClient.retryRefreshCount = 0;
            cmsWebClient.hasHttpError = false;
        }
    }

    /**
     * Has no effect before prepareCmsWebView creates the client; the client's default is 2000 ms.
     */
    public void setRetryInterval(int milliseconds) {
        if (cmsWebClient != null) {
            cmsWebClient.retryInterval = milliseconds;
        }
    }

    public void stopLoadingPage() {
        // Stops an in-flight load, and if a retry is already scheduled, sets iqnoreRetryLoading so
        // the runnable clears hasHttpError instead of reloading.
        synchronized (lock) {
            if (cmsWebClient != null) {
                if (cmsWebClient.isLoading) {
                    try {
                        stopLoading();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
                if (cmsWebClient.startErrorRetry) {
                    cmsWebClient.startErrorRetry = false;
                    iqnoreRetryLoading = true;
                }
            }
        }
    }

    /**
     * The cache flag is consumed by shouldInterceptRequest when the resolved trusted URL is
     * requested; the load goes through loadUrl, so placeholders are resolved.
     */
    public void loadTrustedUrl(boolean isLoadFromCache) {
        if (StringUtils.isNotEmpty(urlTrusted)) {
            loadTrustedUrlFromCache = isLoadFromCache;
            loadUrl(urlTrusted);
        } else {
            log.warn("Trust url is empty or not exist");
        }
    }

    public void showNetworkOfflineMessage() {
        // Remembers the real page so reload can return to it; about:blank and data pages are
        // discarded because reloading them would only bring back the placeholder.
        lastUsedUrl = getUrl();
        if (StringUtils.equalsIgnoreCase(lastUsedUrl, "about:blank") ||
                StringUtils.startsWith(lastUsedUrl, "data:text/html")) {
            lastUsedUrl = null;
        }
        showError();
        setErrorMessage(getContext().getString(R.string.network_not_connected));
    }

    /**
     * WebViewClient that drives the hide-until-finished page display, the error overlay and retry
     * loop, caching through CmsCacheHandler, and the agent-event probe after each load.
     */
    public class CMSWebClient extends WebViewClient {
        /**
         * Retries used since the last successful finish; only counted when maxRetryCount is
         * positive.
         */
        private int retryRefreshCount = 0;
        /**
         * Set by the error callbacks and read by the next onPageFinished to skip the success path.
         */
        private boolean hasHttpError = false;
        /**
         * True while a retry is scheduled; stopLoadingPage reads it to decide whether to cancel.
         */
        private boolean startErrorRetry = false;
        /**
         * Set by cleanup; from then on both error callbacks return at once.
         */
        private boolean isWebClientDetach = false;
        private boolean isLoading = false;
        private CmsCacheHandler cmsCacheHandler;
        @SuppressWarnings("FieldCanBeLocal")
        private int screenWidth;
        @SuppressWarnings("FieldCanBeLocal")
        private int screenHeight;
        /**
         * True by default: error callbacks are ignored, and no overlay or retry happens until
         * setIgnoreHandleError(false).
         */
        private boolean ignoreReceiveError = true;
        private int retryInterval = 2000;
        /**
         * Lets onPageStarted keep the view visible when the same URL is reloaded, avoiding a blank
         * flash.
         */
        private String lastFinishedUrl = null;

        public CMSWebClient(Context internalContext) {
            cmsCacheHandler = new CmsCacheHandler(internalContext);
            DisplayMetrics dm = CMSWebView.this.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page must be probed again before commands are sent to it.
            initialBridgeSynced = false;
            supportsAgentEvents = false;
            if (view != null) {
                // A different URL is hidden until onPageFinished, so half-rendered content is not
                // shown; matching is case-insensitive and exact, so "/home" and "/home/" count as
                // different.
                if (lastFinishedUrl == null || !StringUtils.equalsIgnoreCase(url,lastFinishedUrl)) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            isLoading = true;
            // Landing on a placeholder page during back navigation steps back once more, or loads
            // the home page from cache when no history is left; it is posted because navigating
            // from inside onPageStarted would interrupt the current callback.
            if ((url.startsWith("about:blank") || url.startsWith("data:text/html")) && isBackNavigation){
                if (handlerUiThread != null){
                    handlerUiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (canGoBack()){
                                goBack();
                            } else {
                                loadTrustedUrl(true);
                            }

                        }
                    });
                }
            }
            // Cleared on every page start, so the skip applies only to the navigation that goBack
            // triggered.
            isBackNavigation = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Recorded before anything else so the next onPageStarted can compare against it.
            this.lastFinishedUrl = url;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            //evaluate when webview it loaded
            try {
                // Viewport fix applied only when the OEM setting use_dpx is true; any failure is
                // logged and the rest of the finish handling still runs.
                boolean isUseDpx = OEMHelper.get().getBool("use_dpx", false);
                if (isUseDpx){
                    handleEvaluateActualScreen(view);
                }
            } catch (Exception e){
                log.error("Error onPageFinished, reason: " + e);
            }

            //only render page as normal
            if (!hasHttpError){
                if (isShowErrorMessage && NetworkTools.isNetworkAvailable(getContext())) {
                    handlerUiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            hideError();
                        }
                    });
                }
                retryRefreshCount = 0;
                startErrorRetry = false;
                isShowErrorMessage = false;
            }
            // Cleared on every finish, so an error holds back the success path only for the load
            // that reported it; a scheduled retry reports its own result.
            hasHttpError = false;
            isLoading = false;
            // History is cleared in a post, after this callback returns, so it includes the page
            // that just finished.
            if (clearOnNextFinish) {
                clearOnNextFinish = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        clearHistory();
                    }
                });
            }
            if (cmsWebViewEvent != null){
                cmsWebViewEvent.onPageLoadComplete();
            }
            // Probes only until initialBridgeSynced is set; a second finish of the same page does
            // not repeat the sync.
            if (!initialBridgeSynced) {
                probeAgentEventSupport();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Without a cache handler every request goes straight to the network.
            if (cmsCacheHandler == null) {
                return super.shouldInterceptRequest(view, request);
            }
            String url = request.getUrl().toString();

            // Local file and asset URLs are never cached or intercepted.
            if (url.startsWith("file:///")){
                return super.shouldInterceptRequest(view, request);
            }
            // Re-pin the cache to the trusted URL when it is requested as the main frame.
            repinTrustedUrlIfNeeded(request, url);
            // Online mode: the trusted URL is served from cache only right after
            // loadTrustedUrl(true), and a null response there leaves WebView to load it itself;
            // every other URL is passed to handleCache and then loaded normally.
            if (!isWorkOfflineMode) {
                boolean isLoadTrustFromCache = isTrustedUrl(url);
                if (loadTrustedUrlFromCache && isLoadTrustFromCache) {
                    cmsCacheHandler.handleCacheSync(url);
                    WebResourceResponse response = cmsCacheHandler.loadFromCache(url);
                    log.debug("load trusted url from cache: {}, Has Home page resource: {}", url, response != null ? "yes" : "no");
                    return response;
                }
                cmsCacheHandler.handleCache(url);
                // The cache flag is cleared by the first request that reaches the network path, so
                // it never carries over to later navigations.
                loadTrustedUrlFromCache = false;
                return super.shouldInterceptRequest(view, request);
            } else {
                // Offline mode without network: the exact URL comes from cache, and a miss falls
                // back to the cached home page, so any navigation shows the home page rather than
                // an error.
                if (!NetworkTools.isNetworkAvailable(getContext() )) {
                    // No network: try the exact URL from cache first, then the resolved trusted URL.
                    WebResourceResponse response = cmsCacheHandler.loadFromCache(url);
                    if (response == null) {
                        response = cmsCacheHandler.loadFromCache(resolvedTrustedUrl());
                    }
                    return response;
                } else {
                    // Offline mode with network: eligible sub-resources come from a fresh cache
                    // entry, or are fetched through the handler with the current user agent; if
                    // both return null, the request is recorded in the cache handler and WebView
                    // loads it itself.
                    if (canServeFromCacheOnline(request)) {
                        WebResourceResponse freshCached = cmsCacheHandler.loadFreshFromCache(url);
                        if (freshCached != null) {
                            return freshCached;
                        }
                        WebResourceResponse downloaded = cmsCacheHandler.fetchAndCache(request, webViewUserAgent);
                        if (downloaded != null) {
                            return downloaded;
                        }
                    }
                    cmsCacheHandler.handleCache(url);
                    return super.shouldInterceptRequest(view, request);
                }
            }
        }

        /**
         * Compares against the resolved trusted URL, exact match ignoring case; e.g. a trailing
         * slash or an extra query parameter makes a URL untrusted here.
         */
        private boolean isTrustedUrl(String url) {
            String trusted = resolvedTrustedUrl();
            return StringUtils.isNotEmpty(trusted) && StringUtils.equalsIgnoreCase(url, trusted);
        }

        /**
         * Pins only when the trusted URL is loaded as the top-level page, not when it appears as a
         * sub-resource; a failure is logged and the request goes on.
         */
        private void repinTrustedUrlIfNeeded(WebResourceRequest request, String url) {
            try {
                if (request.isForMainFrame() && isTrustedUrl(url)) {
                    cmsCacheHandler.setPinnedUrl(url);
                }
            } catch (Exception e) {
                log.error("Failed to re-pin trusted url", e);
            }
        }

        // Online cache: only GET requests without Range/Authorization headers,
        // and never the main frame.
        private boolean canServeFromCacheOnline(WebResourceRequest request) {
            // Non-GET requests may have side effects, the main frame is left to the network, and
            // Range or Authorization headers make the response specific to the request, so none of
            // these use the cache.
            if (!"GET".equalsIgnoreCase(request.getMethod())) {
                return false;
            }
            if (request.isForMainFrame()) {
                return false;
            }
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    if ("Range".equalsIgnoreCase(key) || "Authorization".equalsIgnoreCase(key)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Callbacks that arrive after cleanup would touch a released cache handler and a view
            // that is going away.
            if (isWebClientDetach) {
                log.debug("Ignoring HTTP error from detached web client");
                return;
            }

            if (ignoreReceiveError){
                log.debug("Ignoring HTTP error web client");
                return;
            }

            int errorCode = errorResponse.getStatusCode();
            String url = request.getUrl().toString();
            log.debug(String.format("onReceivedHttpError: server error code = %s, URL = %s",errorCode,url));
            // Handle only server-side errors (status codes >= 400)
            if (errorCode >= 400 && errorCode < 600 && !isAssetError(url)) {
                // Format the error message for both initial load and retry scenarios
                String errorMessage = String.format(ERROR_MESSAGE, errorCode);
                // showError runs only on the first failure; later failures just replace the text.
                if (!isShowErrorMessage) {
                    showError();
                }
                setErrorMessage(errorMessage);
                // Marks this load as failed so onPageFinished keeps the overlay and the retry
                // count.
                hasHttpError = true;
                retryRefreshPage(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (isWebClientDetach) {
                log.debug("Ignoring general error from detached web client");
                return;
            }

            if (ignoreReceiveError) {
                log.debug("Ignoring general error web client");
                return;
            }

            // With no network, this callback shows nothing and schedules no retry.
            if (!NetworkTools.isNetworkAvailable(getContext())){
                // Network is not available, show the offline message
                log.debug("Ignoring general error network is not available, showing offline message");
                return;
            }
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String url = request.getUrl().toString();

            log.debug(String.format("onReceivedError: error code = %s, Desc = %s, URL = %s, network available = %s", errorCode, description, url, NetworkTools.isNetworkAvailable(getContext())));

            // Only host lookup, bad URL and timeout errors start the overlay and retry cycle;
            // other WebView errors are logged and ignored.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_BAD_URL ||
                    errorCode == WebViewClient.ERROR_TIMEOUT) {

                // Case 1: No internet connection or network error
               String errorMessage = String.format(ERROR_MESSAGE, description);
                if (!isShowErrorMessage) {
                    showError();
                }
                setErrorMessage(errorMessage);
                hasHttpError = true;
                retryRefreshPage(url);
            }
        }

        /**
         * Called from onDetachedFromWindow; releases the cache handler and makes the client ignore
         * any later error callbacks.
         */
        public void cleanup() {
            if (cmsCacheHandler != null) {
                cmsCacheHandler.release();
            }
            isWebClientDetach = true;
        }

        private void handleEvaluateActualScreen(WebView view) {
            // Sets a window.onload handler that sizes the body to the viewport; it takes effect
            // only when the page's load event fires after this script runs.
            view.evaluateJavascript(
                    "window.onload = function() {" +
                            "document.body.style.width = '100vw';" +
                            "document.body.style.height = '100vh';};", null);
        }

        /**
         * Matching is against the whole URL ending in the extension, so e.g. "app.js?v=2" does not
         * count as an asset but "app.js" does; any android_asset URL always counts.
         */
        private boolean isAssetError(String url) {
            // Check if the URL ends with any of the common asset extensions
            return url.matches(".*\\.(png|jpg|jpeg|gif|svg|css|js|woff|woff2|ttf|eot|mp4|webp|ico)$")
                    || url.contains("file:///android_asset/");
        }

        /**
         * Decides whether another attempt is allowed, then reloads the failed URL after
         * retryInterval milliseconds through loadUrl, so placeholders are resolved again.
         */
        private void retryRefreshPage(String url) {
            // Zero disables retries; the overlay stays until some other load succeeds.
            if (maxRetryCount == 0) {
                log.debug("Retry is disabled (maxRetryCount = 0).");
                startErrorRetry = false;
                return;
            }

            // With a limit of 3, failures one to three schedule retries and raise the count to 3;
            // the fourth only logs, and a successful finish resets the count to 0.
            if (maxRetryCount == -1) {
                log.debug("Infinite retry mode enabled. Retrying...");
                startErrorRetry = true;
            } else if (retryRefreshCount < maxRetryCount) {
                retryRefreshCount++;
                log.debug("Retry attempt: " + retryRefreshCount);
                startErrorRetry = true;
            } else {
                log.debug("Max retry limit reached (" + maxRetryCount + "), not retrying further.");
                startErrorRetry = false;
                return;
            }

            // Schedule the retry attempt
            if (handlerUiThread != null) {
                // The runnable is dropped if the view detaches first, because onDetachedFromWindow
                // clears the handler's queue.
                handlerUiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // Holds the lock so stopLoadingPage cannot change iqnoreRetryLoading
                            // between this check and the reset after it.
                            if (!iqnoreRetryLoading) {
                                loadUrl(url);
                            } else {
                                hasHttpError = false;
                            }
                            iqnoreRetryLoading = false;
                        }
                    }
                }, retryInterval); // Wait 'retryInterval' milliseconds before retrying
            }
        }

    }

    /**
     * Needed for fullscreen video and for camera, microphone and location prompts; the activity
     * must host a view with id fullscreenContainer and receives the permission results.
     */
    public void setHandlePermissions(Activity activity) {
        this.cmsActivity = activity;
        this.cmsWebChromeClient = new CMSWebChromeClient();
        setWebChromeClient(cmsWebChromeClient);
        isHandlePermissions = true;
    }

    public void setWorkOfflineMode(boolean is) {
        this.isWorkOfflineMode = is;
    }

    //Check cms is offline
    public boolean isWorkOfflineMode() {
        return this.isWorkOfflineMode;
    }

    public boolean isHandlePermissions() {
        return isHandlePermissions;
    }

    /**
     * Also re-pins the resolved URL in the cache handler if the client already exists;
     * prepareCmsWebView repeats the pinning, so the two calls may come in either order.
     */
    public void setUrlTrusted(String urlTrusted) {
        this.urlTrusted = urlTrusted;
        applyPinnedTrustedUrl();
    }

    // Trusted URL with placeholders like {prop:...} resolved; falls back to the raw value.
    private String resolvedTrustedUrl() {
        // Null or empty is returned unchanged; on success the result equals what loadUrl would
        // request for the trusted URL.
        if (StringUtils.isEmpty(urlTrusted)) {
            return this.urlTrusted;
        }
        try {
            return handleUrl(this.urlTrusted);
        } catch (Exception e) {
            log.error("Failed to resolve trusted url placeholders, using raw value", e);
            return this.urlTrusted;
        }
    }

    /**
     * Does nothing before prepareCmsWebView; prepareCmsWebView calls it again once the client
     * exists.
     */
    private void applyPinnedTrustedUrl() {
        CmsCacheHandler handler = cmsWebClient == null ? null : cmsWebClient.cmsCacheHandler;
        if (handler != null) {
            handler.setPinnedUrl(resolvedTrustedUrl());
        }
    }

    // Caps the space occupied by cached responses (default 100 MB). 0 or negative is passed on as 0.
    public void setCacheMaxSizeMb(int cacheMaxSizeMb) {
        this.cacheMaxSizeMb = cacheMaxSizeMb;
        applyCacheMaxSize();
    }

    private void applyCacheMaxSize() {
        CmsCacheHandler handler = cmsWebClient == null ? null : cmsWebClient.cmsCacheHandler;
        if (handler != null) {
            // e.g. 100 MB gives 100 × 1024 × 1024 = 104,857,600 bytes; the long literal keeps the
            // product from overflowing int for large values.
            long maxBytes = this.cacheMaxSizeMb > 0 ? this.cacheMaxSizeMb * 1024L * 1024L : 0L;
            handler.setMaxCacheSizeBytes(maxBytes);
        }
    }

    public String getTrustedUrl() {
        return urlTrusted;
    }

    /**
     * Clears WebView's own resource cache, including disk files; the CmsCacheHandler store is not
     * touched here.
     */
    public void clearInternalCache() {
        try {
            clearCache(true);
            log.debug("clearInternalCache");
        } catch (Exception ge) {
            log.error("Error clearInternalCache, reason: " + ge);
        }
    }

    /**
     * Removes all cookies from the app-wide CookieManager and flushes them to storage;
     * domainPermissionsMap is unchanged.
     */
    public void clearPermissions() {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            log.debug("clearPermissions");
        } catch (Exception ge) {
            log.error("Error clearPermissions, reason: " + ge);
        }
    }

    /**
     * URL validation to ensure we only proceed with validate URL
     * You can disable this by call setRestrictDomainMode(false)
     * ** if you are disclaimer that you know what you're doing
     *
     * @param url url
     */
    @SuppressLint("WrongConstant")
    public void validTrustedUrl(String url) throws SecurityException {
        // about:blank and bundled asset pages are allowed before any host check, even in restrict
        // mode.
        if (StringUtils.equalsIgnoreCase(url,"about:blank")) {
            return;
        }

        //allow load file resource asset
        if (url != null && url.startsWith("file:///android_asset/")) {
            return;
        }
        if (!restrictDomainMode) {
            // Restrict mode is disabled, allow all URLs
            log.warn("work without restrict mode");
            return;
        }
        log.debug("web url = " + url);
        String trustedDomain = getDomainName(urlTrusted);
        String currentDomain = getDomainName(url);

        if (StringUtils.isEmpty(trustedDomain) || StringUtils.isEmpty(currentDomain) || !StringUtils.equalsIgnoreCase(currentDomain,trustedDomain)) {
            throw new SecurityException("Url is not trusted");
        }
        log.debug("url is trusted");
    }

    /**
     * Returns the URI's host only, so the port and scheme are ignored; a scheme-less or relative
     * string yields null, which validTrustedUrl treats as untrusted.
     */
    private String getDomainName(String url) {
        try {
            // Use Android's Uri parser for URL parsing
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Exception e) {
            // Log the error and return null if the host cannot be parsed
            log.error("Failed to get domain name");
        }
        // Return null if the domain name could not be extracted
        return null;
    }

    /**
     * Order matters: the handler must exist before the client can schedule retries, and the bridge
     * must be registered before any load so pages see it; this instance also becomes the target of
     * the static helpers, replacing any earlier one.
     */
    public void prepareCmsWebView() {
        createErrorView();
        handlerUiThread = new Handler(Looper.getMainLooper());
        configWebViewSetting();
        webViewBridge = OEMHelper.get().getCMSWebViewInterface(this);
        addJavascriptInterface(webViewBridge, INTERFACE_NAME);
        cmsWebClient = new CMSWebClient(getContext());
        setWebViewClient(cmsWebClient);
        applyPinnedTrustedUrl();
        applyCacheMaxSize();
        // Register as active instance for external triggers
        activeInstance = this;
    }

    public void setEventListener(CMSWebViewEvent event) {
        this.cmsWebViewEvent = event;
    }

    /**
     * Set to ignore for web client --> not show any error message for any error.
     * Set to handle web client --> show any error message for specific error.
     */
    public void setIgnoreHandleError(boolean mode) {
        // Has no effect before prepareCmsWebView; pass false to turn on the overlay and retry
        // handling.
        if (cmsWebClient != null) {
            cmsWebClient.ignoreReceiveError = mode;
        }
    }
    /**
     * Only updates the text; showError controls whether the overlay is visible.
     */
    private void setErrorMessage(String message) {
        if (errorMessageText != null) {
            errorMessageText.setText(message); // Only update the text
        }
    }

    /**
     * isShowErrorMessage is what onPageFinished checks before hiding the overlay.
     */
    private void showError() {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        isShowErrorMessage = true;
    }

    public void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        isShowErrorMessage = false;
    }

    /**
     * Create an error message view and place it over the WebView.
     */
    private void createErrorView() {
        // Create a black layout that covers the WebView
        FrameLayout transparentLayout = new FrameLayout(getContext());
        // The overlay is a child of the WebView filling its whole area, so while visible it covers
        // the page; it starts hidden.
        transparentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        transparentLayout.setBackgroundColor(getResources().getColor(R.color.black));
        transparentLayout.setVisibility(GONE);
        errorView = transparentLayout;

        // Create the error message TextView
        errorMessageText = new TextView(getContext());
        errorMessageText.setGravity(Gravity.CENTER);
        errorMessageText.setTextSize(22);
        errorMessageText.setTextColor(Color.WHITE);
        errorMessageText.setPadding(20, 20, 20, 20);
        errorMessageText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Add the TextView to the error layout
        transparentLayout.addView(errorMessageText);
        // Add the error layout to the WebView
        addView(transparentLayout);
    }


    private String handleUrl(String url) {
        String newUrl;
        try {
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(url);
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                // Group 1 is set only for the {type:value} form; a null group means the
                // @@deviceid@@ alternative matched.
                if (matcher.group(1) != null) {
                    String result = getResultByKey(matcher.group(1),matcher.group(2));
                    if(StringUtils.isNotEmpty(result)){
                        // quoteReplacement keeps "$" or "\" in a value from being read as group
                        // references.
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(result));
                    }
                } else {
                    String deviceIdName = deviceId;
                    if (StringUtils.isNotEmpty(deviceIdName)){
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(deviceIdName));
                    }
                }
            }
            matcher.appendTail(sb);
            newUrl = sb.toString();
            // An empty result also falls back to the original URL.
            if (StringUtils.isNotEmpty(newUrl)) {
                return newUrl;
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return url;
    }

    /**
     * Type names are matched ignoring case; unknown types, and data keys other than deviceid,
     * return null, so those placeholders stay in the URL.
     */
    private String getResultByKey(String key,String value) {
        if (StringUtils.equalsIgnoreCase("prop",key)) {
            return getProp(value);
        } else if (StringUtils.equalsIgnoreCase("setting",key)) {
            return getSystemSetting(value);
        } else if (StringUtils.equalsIgnoreCase("data",key)) {
            if (StringUtils.equalsIgnoreCase(value, "deviceid")) {
                return deviceId;
            }
        }
        return null;
    }

    /**
     * Reads from SCManagerClient when running as system with the client active, otherwise from
     * SettingTool only when ProcessTools.knox is set; in every other case, or on error, it returns
     * null and the placeholder is kept.
     */
    private String getSystemSetting(String key){
        try {
            if (ProcessTools.system && SCManagerClient.get().active) {
                return SCManagerClient.get().getSettings("system", key);
            } else {
                if (ProcessTools.knox) {
                    return SettingTool.getSettingSystem(getContext(),key);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Outside the system path it calls the hidden SystemProperties.get through reflection; a
     * missing property or a failure gives an empty string, which handleUrl treats as no
     * replacement.
     */
    private String getProp(String key) {
        try {
            if (ProcessTools.system && SCManagerClient.get().active) {
                return SCManagerClient.get().getSystemProp(key);
            } else {
                return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return "";
    }

    /**
     * e.g. a KEYCODE_BACK press dispatches a keydown event to the page with key and code
     * "KEYCODE_BACK" and keyCode 4, then a keyup event on release.
     */
    private void handleKeyBack(KeyEvent event) {
        try {
            // Kirim event keyDown/keyUp via JavaScript ke dalam WebView
            String js = String.format(
                    "document.dispatchEvent(new KeyboardEvent('%s', { key: '%s', code: '%s', keyCode: %d }));",
                    event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup",
                    KeyEvent.keyCodeToString(event.getKeyCode()),
                    KeyEvent.keyCodeToString(event.getKeyCode()),
                    event.getKeyCode()
            );

            evaluateJavascript(js, null);
        } catch (Exception ge) {
            log.error("Error handleKeyBack, reason: " + ge);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebViewSetting() {
        getSettings().setJavaScriptEnabled(true);
        // Turns off WebView's own HTTP cache, so caching is left to CmsCacheHandler in
        // shouldInterceptRequest.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // The whole user-agent string is replaced, not appended to, and the value is kept for
        // fetchAndCache requests made off the UI thread.
        getSettings().setUserAgentString(INTERFACE_NAME);
        this.webViewUserAgent = getSettings().getUserAgentString();
        getSettings().setGeolocationEnabled(true);
        getSettings().setAllowFileAccess(true);
        // Page scripts from file URLs cannot read other files or cross-origin content, though file
        // access itself stays allowed for bundled assets.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Rasterizes the view even while offscreen, e.g. while it is hidden during a load, so it
        // can be shown without delay.
        getSettings().setOffscreenPreRaster(true);
    }

    /**
     * WebChromeClient installed by setHandlePermissions: moves fullscreen video into the
     * activity's container and answers page permission requests on the main thread, using
     * domainPermissionsMap and the app's runtime permissions.
     */
    public class CMSWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            log.debug("onShowCustomView");
            handleShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            log.debug("onHideCustomView");
            handleHideCustomView();
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Handled on the main thread because handlePermissions may call
            // ActivityCompat.requestPermissions.
            if (handlerUiThread != null) {
                handlerUiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handlePermissions(request);
                        } catch (SecurityException se) {
                            log.error("Error onPermissionRequest, reason: " + se);
                        }
                    }
                });
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (handlerUiThread != null) {
                handlerUiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The host is taken from the page's current URL, not from the origin
                            // argument; retain is false, so WebView asks again next time.
                            String currentDomain = getDomainName(getUrl());
                            log.debug("currentDomain = " + currentDomain);
                            boolean isGeoLocationAllow = validPermissionByDomain(currentDomain,"geoLocation");
                            log.debug("isGeoLocationAllow = " + isGeoLocationAllow);
                            // Always answer the prompt, allowed or not
                            callback.invoke(origin, isGeoLocationAllow, false);
                        } catch (SecurityException se) {
                            log.error("Error onGeolocationPermissionsShowPrompt, reason: " + se.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * Removes the fullscreen view from the container and shows the WebView again.
         */
        private void handleHideCustomView() {
            try {
                if (fullScreenView != null) {
                    fullscreenContainer.removeView(fullScreenView);
                    fullScreenView = null;
                }
                setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                log.error("" + ex);
            }
        }

        /**
         * Hides the WebView and places the page's fullscreen view into the activity's
         * fullscreenContainer; a missing container or activity is caught and logged.
         */
        private void handleShowCustomView(View view) {
            try {
                setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                fullscreenContainer = cmsActivity.findViewById(R.id.fullscreenContainer);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view, layoutParameters);
                fullScreenView = view;
            } catch (Exception ex) {
                log.error("" + ex);
            }
        }

        /**
         * Keeps only video and audio capture resources whose key is listed for the domain; any
         * other resource type is dropped, so it can never be granted.
         */
        @SuppressLint("NewApi")
        private String[] generateRequestResourcesByDomain(String[] resources, String currentDomain) {
            List<String> allowedResources = new ArrayList<>();

            for (String resource : resources) {
                if (StringUtils.equalsIgnoreCase(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                    if (validPermissionByDomain(currentDomain,"videoCapture")) {
                        allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        log.debug("PermissionRequest.RESOURCE_VIDEO_CAPTURE is allow from domain = " + currentDomain);
                    } else {
                        log.debug("PermissionRequest.RESOURCE_VIDEO_CAPTURE is not allow from domain = " + currentDomain);
                    }
                } else if (StringUtils.equalsIgnoreCase(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                    if (validPermissionByDomain(currentDomain,"audioCapture")) {
                        allowedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        log.debug("PermissionRequest.RESOURCE_AUDIO_CAPTURE is allow from domain = " + currentDomain);
                    } else {
                        log.debug("PermissionRequest.RESOURCE_AUDIO_CAPTURE is not allow from domain = " + currentDomain);
                    }
                }
            }
            // Convert the list back to an array
            return allowedResources.toArray(new String[0]);
        }

        /**
         * A page resource is granted only when the domain map allows it and the app already holds
         * the matching runtime permission (CAMERA or RECORD_AUDIO).
         */
        @SuppressLint("NewApi")
        private void handlePermissions(PermissionRequest request) {
            try {
                String currentDomain = getDomainName(getUrl());
                String[] requestedResources = generateRequestResourcesByDomain(request.getResources(),currentDomain);
                List<String> grantedResources = new ArrayList<>();
                List<String> permissionsToRequest = new ArrayList<>();
                for (String resource : requestedResources) {
                    if (StringUtils.equalsIgnoreCase(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // Check and request CAMERA permission if needed
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            log.debug("handlePermissions: resource is need to request RESOURCE_VIDEO_CAPTURE");
                            // Permission is not granted, add to request list
                            permissionsToRequest.add(Manifest.permission.CAMERA);
                        } else {
                            // Permission is granted, grant the resource
                            grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        }
                    } else if (StringUtils.equalsIgnoreCase(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        // Check and request RECORD_AUDIO permission if needed
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            log.debug("handlePermissions: resource is not grant RESOURCE_AUDIO_CAPTURE and request permission");
                            // Permission is not granted, add to request list
                            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
                        } else {
                            // Permission is granted, grant the resource
                            grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        }
                    }
                }

                // Nothing allowed for this domain: deny; everything granted: grant
                if (requestedResources.length == 0) {
                    request.deny();
                } else if (grantedResources.size() == requestedResources.length && grantedResources.equals(Arrays.asList(requestedResources))) {
                    request.grant(grantedResources.toArray(new String[0]));
                } else {
                    // Some or all permissions are missing, so request them
                    request.deny();
                    ActivityCompat.requestPermissions(
                            cmsActivity,
                            permissionsToRequest.toArray(new String[0]),
                            REQUEST_CMS_PERMISSION
                    );
                }
            } catch (Exception e){
                log.error("Error handlePermissions, reason: " + e);
            }
        }
    }

    /**
     * Returns true only when the domain and permission are non-empty, the map has an entry for the
     * domain, and that entry contains the exact permission key (case-sensitive).
     */
    private boolean validPermissionByDomain(String domain, String permission) {
        if (!StringUtils.isEmpty(domain) && !StringUtils.isEmpty(permission)) {
            if (domainPermissionsMap != null && !domainPermissionsMap.isEmpty()) {
                if (!domainPermissionsMap.containsKey(domain)) {
                    return false;
                }
                List<String> permissions = domainPermissionsMap.get(domain);
                if (permissions != null && !permissions.isEmpty()) {
                    return permissions.contains(permission);
                }
            }
        }
        return false;
    }

    /**
     * Static helper to trigger checkin from outside the WebView.
     * Uses the last active CMSWebView instance.
     */
    public static void triggerCheckin(String guestName, String roomNumber) {
        // Works on the last prepared instance; a null name or room becomes an empty string in the
        // payload.
        CMSWebView instance = activeInstance;
        if (instance == null) {
            log.warn("No active CMSWebView instance to handle triggerCheckin");
            return;
        }
        instance.triggerCheckinInternal(guestName, roomNumber);
    }

    /**
     * Static and shared by all instances; runs once per page after the first successful probe.
     */
    public static void setOnBridgeSyncedCallback(Runnable callback) {
        onBridgeSyncedCallback = callback;
    }

    /**
     * Builds {"guestName":...,"roomNumber":...} and sends it as a ui.checkin command, which is
     * dropped if the page has not passed the agent-event probe.
     */
    private void triggerCheckinInternal(String guestName, String roomNumber) {
        JSONObject params = new JSONObject();
        try {
            params.put("guestName", guestName == null ? "" : guestName);
            params.put("roomNumber", roomNumber == null ? "" : roomNumber);
        } catch (JSONException e) {
            log.error("Failed to build checkin payload", e);
            return;
        }
        sendCommandToWeb("ui.checkin", params);
    }

    /**
     * Round-trips through the JSON string, so the result is a separate object; null gives an empty
     * object.
     */
    private JSONObject safeCopy(JSONObject source) throws JSONException {
        if (source == null) {
            return new JSONObject();
        }
        return new JSONObject(source.toString());
    }

    /**
     * The JSON is first made into a quoted JavaScript string and decoded with JSON.parse in the
     * page; e.g. {"a":1} is passed as "{\"a\":1}". The script is posted so it runs on the UI
     * thread whichever thread called this.
     */
    private void dispatchJavascriptEvent(final String eventName, JSONObject payload) {
        try {
            final String json = payload != null ? payload.toString() : "{}";
            final String script = String.format("window.dispatchEvent(new CustomEvent('%s', { detail: JSON.parse(%s) }));", eventName,
                    JSONObject.quote(json));
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        } catch (Exception e) {
            log.error("Failed to dispatch JS event", e);
        }
    }

    private void sendResponse(String requestId, JSONObject result, JSONObject error) {
        try {
            JSONObject message = new JSONObject();
            if (StringUtils.isNotEmpty(requestId)) {
                message.put("id", requestId);
            }
            if (result != null) {
                message.put("result", result);
            }
            if (error != null) {
                message.put("error", error);
            }
            dispatchJavascriptEvent("agent:response", message);
        } catch (Exception e) {
            log.error("Failed to send response", e);
        }
    }

    private void sendError(String requestId, String code, String message) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            sendResponse(requestId, null, error);
        } catch (Exception e) {
            log.error("Failed to send error response", e);
        }
    }

    /**
     * Send a control command to JS as an "agent:event" event, if the page supports agent events.
     */
    public void sendCommandToWeb(String method, JSONObject params) {
        // Empty methods are rejected, and commands sent before the page passes the probe are
        // dropped, not queued.
        if (StringUtils.isEmpty(method)) {
            log.warn("Attempted to send command with empty method");
            return;
        }
        if (!supportsAgentEvents) {
            log.debug("Dropping command {}, agent events unsupported by page", method);
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("method", method);
            message.put("params", params != null ? safeCopy(params) : new JSONObject());

            dispatchJavascriptEvent("agent:event", message);
        } catch (Exception e) {
            log.error("Failed to send command to web", e);
        }
    }

    /**
     * Sends {"lat":...,"lon":...} as a location.update command; a null location sends nothing.
     */
    private void sendLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("lat", location.getLatitude());
            params.put("lon", location.getLongitude());
            sendCommandToWeb("location.update", params);
        } catch (JSONException e) {
            log.error("Failed to send location update", e);
        }
    }

    /**
     * After each finished page, checks that the page has window.dispatchEvent and the radix bridge
     * global. If so, it sends the last known location, restores saved check-in data and runs the
     * static callback, once per page.
     */
    private void probeAgentEventSupport() {
        try {
            String js = "(function(){try{return (typeof window !== 'undefined') && (typeof window.dispatchEvent === 'function') && (typeof radix !== 'undefined');}catch(e){return false;}})();";
            this.evaluateJavascript(js, result -> {
                // evaluateJavascript returns a JSON-encoded value, e.g. true or "true"; quotes are
                // stripped before parsing, and null or anything else counts as false.
                String normalized = result != null ? result.replace("\"", "").trim() : "";
                supportsAgentEvents = Boolean.parseBoolean(normalized);
                if (!supportsAgentEvents) {
                    log.warn("Page does not support agent events; skipping initial sync");
                    return;
                }
                // Marking the page synced here, not in onPageFinished, allows a later finish to
                // probe again if this probe failed.
                if (!initialBridgeSynced) {
                    initialBridgeSynced = true;
                    // The location lookup runs on a worker thread, and the result is posted back
                    // to the UI thread so it can be sent to the page.
                    new Thread(() -> {
                        final Location loc = getLastKnownLocation();
                        Handler handler = handlerUiThread;
                        if (handler != null) {
                            handler.post(() -> sendLocationUpdate(loc));
                        }
                    }).start();
                    restoreCheckinData();
                    Runnable callback = onBridgeSyncedCallback;
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        } catch (Exception e) {
            log.error("Failed to probe agent event support", e);
        }
    }

    /**
     * Resends check-in data kept in default SharedPreferences so a new page gets it again;
     * malformed JSON is only logged at debug level.
     */
    private void restoreCheckinData() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String dataStr = prefs.getString("gb2b_checkin_data", "");
            if (StringUtils.isNotEmpty(dataStr)) {
                JSONObject checkinData = new JSONObject(dataStr);
                log.debug("Restoring checkin data to WebView: " + dataStr);
                sendCommandToWeb("ui.checkin", checkinData);
            }
        } catch (Exception e) {
            log.debug("No valid checkin data to restore", e);
        }
    }

    /**
     * Goes through webViewBridge, so it returns null before prepareCmsWebView; errors are logged
     * and give null, which sendLocationUpdate ignores.
     */
    private Location getLastKnownLocation() {
        try {
            IWebViewBridge bridgeLocal = webViewBridge;
            Location loc = bridgeLocal.getLastKnownLocationMap(getContext());
            if (loc == null) {
                log.debug("No location available from OneTimeLocationGrabber");
            }
            return loc;
        } catch (Exception e) {
            log.error("Failed to obtain device location", e);
            return null;
        }
    }

    /**
     * Static helper to trigger location update from outside.
     */
    public static void triggerLocationUpdate() {
        // Does the lookup on a worker thread and posts the send to the UI thread; it does nothing
        // if the view has been detached, because handlerUiThread is then null.
        CMSWebView instance = activeInstance;
        if (instance == null) {
            log.warn("No active CMSWebView instance to send location");
            return;
        }
        new Thread(() -> {
            final Location loc = instance.getLastKnownLocation();
            Handler handler = instance.handlerUiThread;
            if (handler != null) {
                handler.post(() -> instance.sendLocationUpdate(loc));
            }
        }).start();
    }

    // Generic command helpers
    public static boolean sendCommand(String method, JSONObject params) {
        // Returns false when no instance exists or the page has not passed the probe; true means
        // the command was passed on, though sendCommandToWeb still drops it if the method is
        // empty.
        CMSWebView instance = activeInstance;
        if (instance == null) {
            log.warn("No active CMSWebView instance to send command");
            return false;
        }
        if (!instance.supportsAgentEvents) {
            log.warn("Page not ready for agent events, command {} dropped", method);
            return false;
        }
        instance.sendCommandToWeb(method, params);
        return true;
    }

    /**
     * Passes the caller's object as the ui.checkin params; null sends an empty object.
     */
    public static void triggerCheckin(JSONObject params) {
        CMSWebView instance = activeInstance;
        if (instance == null) {
            log.warn("No active CMSWebView instance to handle triggerCheckin");
            return;
        }
        instance.sendCommandToWeb("ui.checkin", params);
    }

    /**
     * e.g. "roomnumber" becomes "webview_roomnumber", "webview_roomnumber" stays as it is, and an
     * empty or null key gives just "webview_".
     */
    private String withWebviewPrefix(String key) {
        if (StringUtils.isEmpty(key)) {
            return WEBVIEW_PREF_PREFIX;
        }
        if (key.startsWith(WEBVIEW_PREF_PREFIX)) {
            return key;
        }
        return WEBVIEW_PREF_PREFIX + key;
    }

    /**
     * A value starting with "{" (after trimming) is parsed as a JSON object and may throw;
     * anything else is wrapped, e.g. "101" gives {"value":"101"} and null gives {"value":""}.
     */
    private static JSONObject parseWebviewPrefValue(String value) throws JSONException {
        if (value != null && value.trim().startsWith("{")) {
            return new JSONObject(value);
        }
        JSONObject obj = new JSONObject();
        obj.put("value", value == null ? "" : value);
        return obj;
    }

    /**
     * A missing key reads as "" and gives {"value":""}; only a parse or storage failure returns
     * null.
     */
    private JSONObject loadWebviewPref(String key) {
        String prefKey = withWebviewPrefix(key);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String stored = prefs.getString(prefKey, "");
            return parseWebviewPrefValue(stored);
        } catch (Exception e) {
            log.error("Failed to read webview pref {}", prefKey, e);
            return null;
        }
    }

    /**
     * Read a stored webview preference and convert it to JSON for the page.
     * Supports optional prefix "webview_", e.g. "roomnumber" -> "webview_roomnumber".
     */
    public static JSONObject readWebviewPreference(String key) {
        // Needs a prepared instance for its Context; otherwise it returns null.
        CMSWebView instance = activeInstance;
        if (instance == null) {
            log.warn("No active CMSWebView instance to read pref {}", key);
            return null;
        }
        return instance.loadWebviewPref(key);
    }

    /**
     * Format a webview preference value into JSON payload (no context/instance needed).
     */
    public static JSONObject buildWebviewPrefPayload(String prefName, String value) {
        // Same conversion as readWebviewPreference, but for a value the caller already has;
        // invalid JSON returns null.
        try {
            return parseWebviewPrefValue(value);
        } catch (Exception e) {
            log.error("Failed to parse webview pref {}", prefName, e);
            return null;
        }
    }

    /**
     * Destroys the bridge and stops the static helpers from targeting this view, but only if no
     * newer instance has taken over.
     */
    public void cleanup() {
        try {
            if (webViewBridge != null) {
                webViewBridge.destroy();
            }
        } catch (Exception e){
            log.error("" , e);
        }

        if (activeInstance == this){
            activeInstance = null;
        }
    }

    @Override
    public void destroy() {
        // Catching Throwable means a failure in super.destroy skips cleanup and is only logged.
        try {
            super.destroy();
            cleanup();
        } catch ( Throwable e){
            log.error("", e);
        }

    }
}
