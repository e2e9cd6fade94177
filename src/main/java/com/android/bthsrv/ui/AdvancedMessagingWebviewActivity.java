/*
 * Shows an advanced message full screen, even over the lock screen, in a web view, built from a
 * JSON item passed in the "advancedMessagingItem" intent extra. onCreate first runs
 * validateAdvMsg, which parses the extra and fills advancedMessagingItem and advMsgType; if that
 * fails, the activity finishes before any view setup. Otherwise the item is parsed again and
 * loaded one of two ways: for type "webUrl", loadYTVideoInWebView loads a player page; for any
 * other type, loadDataToWebView loads inline HTML or an embed URL. The page can call back through
 * the web view bridge to run a command through CommandsManager or to launch an app through
 * handleLaunchApp.
 */
package com.android.bthsrv.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.bthsrv.services.CommandsManager;
import com.bellalia.mdmlauncher.ui.cms.CMSWebView;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.lib.R;

import java.util.HashMap;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class AdvancedMessagingWebviewActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(AdvancedMessagingWebviewActivity.class);
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is between
     * those two calls.
     */
    public static AdvancedMessagingWebviewActivity advancedMessagingWebviewActivity = null;
    private CMSWebView webView;
    private ProgressDialog progDailog;
    /**
     * Compared case-insensitively with "webUrl", both to pick the player path and to decide
     * whether a navigation can close the activity.
     */
    private String advMsgType;
    private AdvancedMessagingItem advancedMessagingItem;
    /**
     * Maps a package name to its launch intent on the first request; whatever the lookup returns
     * is stored, so each package is looked up at most once per activity instance.
     */
    private HashMap<String, Intent> packageLaunchIntentCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            advancedMessagingWebviewActivity = this;
            // Window features must be requested before setContentView, which comes later in this
            // method.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); // this will set the appliction to a full screen.
            // These flags let the message appear above the keyguard, wake the screen and keep it
            // on while the activity is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // getSupportActionBar can return null under a theme with no action bar; the resulting
            // exception is swallowed.
            try {
                getSupportActionBar().hide();
            } catch (NullPointerException e) {
            }

            setContentView(R.layout.activity_advanced_messaging_webview);

            // Besides returning the verdict, this call sets advancedMessagingItem, and the debug
            // log further down reads that field before the extra is parsed a second time.
            if (!validateAdvMsg()) {
                finish();
                return;
            }

            // The indeterminate dialog is dismissed by the timer after 4000 ms, whether or not the
            // page has finished loading; onPageLoadComplete does not touch it.
            progDailog = ProgressDialog.show(this, "Loading", "Please wait...", true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progDailog.dismiss();
                    } catch (Throwable e) {
                        log.error("Failed to dismiss progress dialog", e);
                    }
                }
            }, 4000);

            webView = findViewById(R.id.webView);
            webView.prepareCmsWebView();
            webView.setEventListener(new CMSWebView.CMSWebViewEvent() {
                @Override
                public void onPageLoadComplete() {
                }

                // The page reaches doCommand/launchApp through the web bridge's generic requests.
                @Override
                public boolean onBridgeRequest(String method, JSONObject params) {
                    if ("doCommand".equals(method)) doCommand(params.optString("command"));
                    else if ("launchApp".equals(method)) launchApp(params.optString("packageName"));
                    // Only the two known method names report true; any other bridge request gets
                    // false.
                    return "doCommand".equals(method) || "launchApp".equals(method);
                }

                public void doCommand(String command) {
                    log.debug("do command = " + command);
                    // optString yields an empty string when the key is absent, so a request
                    // without "command" is dropped here.
                    if (StringUtils.isEmpty(command))
                        return;

                    // The command text travels to CommandsManager under the "commandData" key, as
                    // a command intent would carry it.
                    Bundle bundle = new Bundle();
                    bundle.putString("commandData", command);
                    CommandsManager.get().handleCommandIntent(bundle);
                }

                public void launchApp(String packageName) {
                    handleLaunchApp(packageName);
                }
            });

            // Gives the page file, content and DOM storage access, JavaScript, multiple windows
            // and a fixed mobile user agent string.
            WebSettings settings = webView.getSettings();
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setGeolocationEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setBlockNetworkImage(false);
            settings.setBlockNetworkLoads(false);
            settings.setSupportZoom(true);
            settings.setDatabaseEnabled(true);
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-A405FN) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36");
            // Lets media start playing without a tap, so a player page can autoplay.
            settings.setMediaPlaybackRequiresUserGesture(false);

            webView.getSettings().setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setJavaScriptEnabled(true);
            settings.setSupportMultipleWindows(true);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Remote debugging of the page is on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Sends page console output to the app log; returning true marks the message
                    // as handled by this client.
                    log.debug(consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId() + " level: " + consoleMessage.messageLevel().toString());
                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                // Every navigation is cancelled by returning true. Only for "webUrl" items can a
                // navigation end the activity: one whose URL contains "endofvideo" calls finish.
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (!StringUtils.equalsIgnoreCase(advMsgType, "webUrl")) {
                        return true;
                    }

                    if (request.getUrl().toString().contains("endofvideo"))
                        finish();

                    return true;
                }
            });

            // getExtras is not null-checked here, but validateAdvMsg already dereferenced the same
            // bundle, so a missing bundle would have thrown before this point.
            Bundle extras = getIntent().getExtras();
            String extra = extras.getString("advancedMessagingItem");
            log.debug("create from" + advancedMessagingItem.getRepositoryItemName());

            try {
                extra = ProcessTools.sanitizeJSON(extra);
                advancedMessagingItem = JsonTools.get().StrToObj(extra, AdvancedMessagingItem.class);
                advMsgType = advancedMessagingItem.getAdvMsgType();

                if (webView != null) {
                    if (StringUtils.equalsIgnoreCase(advMsgType, "webUrl")) {
                        // The item's web URL is marked trusted on the web view; the page that is
                        // actually loaded is built from the item's id and loop fields.
                        webView.setUrlTrusted(advancedMessagingItem.getWebUrl());
                        loadYTVideoInWebView(advancedMessagingItem.getWebUrl());
                    } else
                        loadDataToWebView(advancedMessagingItem);
                }
            } catch (Exception e) {
                // A parse or load failure closes the activity instead of leaving an empty screen.
                log.error("Failed to extract advanced message", e);
                finish();
            }
        } catch (Exception e) {
            log.error("", e);
            finish();
        }
    }

    /**
     * Looks up the launch intent through ActivityTools, passing whether the device is a TV as
     * reported by OEMHelper. If the lookup yields null, addFlags throws, and the exception is only
     * logged, so nothing starts.
     */
    private void handleLaunchApp(String packageName) {
        try {
            Intent launchIntent = null;
            if (packageLaunchIntentCache.containsKey(packageName)) {
                launchIntent = packageLaunchIntentCache.get(packageName);
            } else {
                launchIntent = ActivityTools.getLaunchIntentForPackage(getApplicationContext(), packageName, OEMHelper.get().isATV(getApplicationContext()));
                packageLaunchIntentCache.put(packageName, launchIntent);
            }

            // The start uses the application context's task rules, so the launched app opens in
            // its own task, not on top of this activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Exception e) {
            log.error("" + e);
        }

    }

    /**
     * An embed type of "html" (any case) loads the item's HTML code as inline data; any other
     * value marks the embed URL trusted and loads it. Any failure closes the activity.
     */
    private void loadDataToWebView(AdvancedMessagingItem item) {
        try {
            if (StringUtils.equalsIgnoreCase(item.getEmbedType(), "html"))
                webView.loadData(item.getHtmlCode(), "text/html", null);
            else {
                webView.setUrlTrusted(item.getEmbedUrl());
                webView.loadUrl(item.getEmbedUrl());
            }
        } catch (Exception e) {
            log.error("Failed to load embed data", e);
            finish();
        }
    }

    /**
     * Builds base + "?id=" + id + "&loop=" + flag. For example, an empty base, id "abcdefghijk"
     * and loop true give the built-in host page with "?id=abcdefghijk&loop=1". The id has already
     * passed validateAdvMsg's 11-character check.
     */
    void loadYTVideoInWebView(String url) {
        String id = advancedMessagingItem.getYoutubeId();
        String loop = advancedMessagingItem.getYoutubeLoop() ? "1" : "0";
        // A null or empty base URL falls back to the built-in player host.
        if (StringUtils.isEmpty(advancedMessagingItem.getYoutubeBaseUrl()))
            webView.loadUrl("https://player-host.example/ast/ytplayer.html?id=" + id + "&loop=" + loop);
        else
            webView.loadUrl(advancedMessagingItem.getYoutubeBaseUrl() + "?id=" + id + "&loop=" + loop);
    }

    /**
     * Parses the extra into advancedMessagingItem and advMsgType, and returns false for an empty
     * type or for a malformed id on a "webUrl" item. getExtras sits outside the try, so a missing
     * bundle throws to onCreate's outer catch, which finishes the activity.
     */
    public boolean validateAdvMsg() {
        Bundle extras = getIntent().getExtras();
        String extra = extras.getString("advancedMessagingItem");
        try {
            extra = ProcessTools.sanitizeJSON(extra);
            advancedMessagingItem = JsonTools.get().StrToObj(extra, AdvancedMessagingItem.class);
            advMsgType = advancedMessagingItem.getAdvMsgType();

            if (StringUtils.isEmpty(advMsgType))
                return false;

            if (StringUtils.equalsIgnoreCase(advMsgType, "webUrl")) {
                String id = advancedMessagingItem.getYoutubeId();
                // matches tests the whole string, so the id must be exactly 11 characters drawn
                // from letters, digits, '_' and '-'. For example, "abc" fails and "abcdefghij_"
                // passes.
                if (StringUtils.isEmpty(id) || id.matches("[a-zA-Z0-9_-]{11}") == false)
                    return false;
            }

            return true;
        } catch (Exception e) {
            log.error("Advanced message is not valid", e);
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        advancedMessagingWebviewActivity = null;
        if (advancedMessagingItem != null)
            log.debug("destroy from " + advancedMessagingItem.getRepositoryItemName());
        try {
            // When validation failed, onCreate finished before webView was assigned; the resulting
            // exception here is caught and logged.
            webView.destroy();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Runs on every stop, not just the last one, and leaves the stop handling to
            // OEMManager; its errors are only logged.
            OEMManager.get().onAdvancedMsgActivityStop(this);
        } catch (Exception e) {
            log.error("Error in onAdvancedMsgActivityStop", e);
        }
    }
}
