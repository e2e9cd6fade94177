/*
 * Bridges a CMS web page running in a CMSWebView to device functions on the native side. Requests
 * arrive by two routes: JSON messages through postMessage, which are answered with an
 * "agent:response" window event, and direct JavaScript-callable methods. Most of the direct
 * methods that change device state post work to the view's handlerUiThread, check the page URL
 * there, and then act or hand off to the shared thread executor. The constructor registers a
 * connectivity receiver and a preference observer. These push IP changes and "webview_" preference
 * changes back to the page, and they stay registered until cleanup or destroy removes them.
 */
package com.android.bthsrv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.videostream.VideoStreamManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.ui.cms.CMSWebView;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandRestartDevice;
import com.belrorel.entities.commands.CommandShutdownDevice;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Observer;

import oemsrc.OEMManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.IWebViewBridge;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

/**
 * Each instance registers a broadcast receiver and a preference observer when it is built, so
 * every instance that is created needs a matching cleanup or destroy call.
 */
public class DefaultCMSWebViewInterface implements IWebViewBridge {
    Logger log = LoggerFactory.getLogger(DefaultCMSWebViewInterface.class);
    /**
     * Holds the view passed to the constructor; most posting methods dereference it and its
     * handlerUiThread without a null check, while dispatchJavascriptEvent and notifyIpChange check
     * first.
     */
    CMSWebView cmsWebView;
    /**
     * Holds the baseline address that checkIpChange compares against; it is set at registration
     * and replaced only when a different non-null address is seen.
     */
    private String lastIpAddress = null;
    private BroadcastReceiver networkChangeReceiver;
    /**
     * Maps a package name to its resolved launch Intent; entries are never removed, and lookups
     * that return no Intent are not stored, so they are retried on every launch.
     */
    private HashMap<String, Intent> packageLaunchIntentCache = new HashMap<>();
    /**
     * Scopes preference keys for the page. A request key "theme" is read as "webview_theme", and
     * an observed change to "webview_theme" is sent to the page as event "theme".
     */
    private static final String WEBVIEW_PREF_PREFIX = "webview_";
    /**
     * Kept in a field so cleanup can remove the same instance it added.
     */
    private Observer onPrefChangeObserver;

    /**
     * The cast throws ClassCastException for any WebView that is not a CMSWebView, and
     * registration needs Manager.get().appContext to be ready at construction time.
     */
    public DefaultCMSWebViewInterface(WebView webView){
        cmsWebView = (CMSWebView)webView;
        registerNetworkCallback();
        registerPrefChangeObserver();
    }

    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            handleRequest(message);
        } catch (Exception ex) {
            log.error("Failed to parse incoming message", ex);
        }
    }

    /**
     * Makes a deep copy by serializing and reparsing, so the echoed payload shares no nested
     * objects with the incoming params; null becomes an empty object.
     */
    private JSONObject safeCopy(JSONObject source) throws JSONException {
        if (source == null) {
            return new JSONObject();
        }
        return new JSONObject(source.toString());
    }

    /**
     * Serializes detail, turns it into a JavaScript string literal with JSONObject.quote, and lets
     * the page reparse it. For example, detail {"a":1} yields JSON.parse("{\"a\":1}") inside a
     * CustomEvent. The event name is placed inside single quotes without escaping, and the only
     * caller passes the constant "agent:response".
     */
    private void dispatchJavascriptEvent(final String eventName, final JSONObject detail) {
        try {
            final String script = String.format(
                    "window.dispatchEvent(new CustomEvent('%s', { detail: JSON.parse(%s) }));",
                    eventName,
                    JSONObject.quote(detail != null ? detail.toString() : "{}"));

            // When the view is null the event is dropped without a log entry; otherwise the script
            // runs on the view's own message queue instead of the calling thread.
            if (cmsWebView != null) {
                cmsWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        cmsWebView.evaluateJavascript(script, null);
                    }
                });
            }
        } catch (Exception e) {
            log.error("Failed to dispatch JS event", e);
        }
    }

    /**
     * Builds the envelope {id, result, error}, leaving out any part that is absent. A request sent
     * with no id gets a response with no id, so the page cannot match it to that request.
     */
    private void sendResponse(String id, JSONObject payload, JSONObject errorPayload) {
        try {
            JSONObject response = new JSONObject();
            if (id != null && id.length() > 0) {
                response.put("id", id);
            }
            if (payload != null) {
                response.put("result", payload);
            }
            if (errorPayload != null) {
                response.put("error", errorPayload);
            }
            dispatchJavascriptEvent("agent:response", response);
        } catch (Exception e) {
            log.error("Failed to send response", e);
        }
    }

    private void sendError(String id, String code, String message) {
        try {
            // The error object has the form {code, message}. Android's org.json removes a key that
            // is put with a null value, so an exception with no message produces an error object
            // without "message".
            sendResponse(id, null, new JSONObject().put("code", code).put("message", message));
        } catch (Exception e) {
            log.error("Failed to send error response", e);
        }
    }

    /**
     * Tries pref.get first, then an optional external handler, then always sends a generic
     * acknowledgement. For example, {"id":"7","method":"foo","params":{"x":1}} is answered with
     * {"id":"7","result":{"ok":true,"method":"foo","echo":{"x":1}}}.
     */
    private void handleRequest(JSONObject message) {
        if (message == null) {
            log.warn("Received null payload from web");
            return;
        }

        // A missing id defaults to the empty string, which sendResponse then leaves out of the
        // envelope.
        String id = message.optString("id", "");
        String method = message.optString("method", "");
        // params is null when it is absent or is not a JSON object; the later steps all accept
        // null.
        JSONObject params = message.optJSONObject("params");

        // An empty method is rejected with an invalid_request error that still carries whatever id
        // was sent.
        if (method == null || method.length() == 0) {
            sendError(id, "invalid_request", "Missing method");
            return;
        }

        try {
            // קודם נבדוק אם זו בקשת גישה לפרפרנסת webview
            if (handlePrefGet(id, method, params)) {
                return; // התגובה כבר נשלחה
            }

            boolean handledExternally = false;
            CMSWebView.CMSWebViewEvent webViewEvent = cmsWebViewEvent();
            // The external handler is consulted only when the view, its handlerUiThread, and the
            // reflected listener all exist. It runs synchronously on the calling thread rather
            // than being posted.
            if (cmsWebView != null && cmsWebView.handlerUiThread != null && webViewEvent != null) {
                handledExternally = webViewEvent.onBridgeRequest(method, params);
            }

            // The handler's return value only decides whether this debug line is logged; the
            // acknowledgement below is sent either way.
            if (!handledExternally) {
                log.debug("No native handler for method: " + method + ", returning generic ack");
            }

            JSONObject payload = new JSONObject()
                    .put("ok", true)
                    .put("method", method);
            if (params != null) {
                payload.put("echo", safeCopy(params));
            }
            sendResponse(id, payload, null);
        } catch (Exception e) {
            log.error("Error handling generic request for method " + method, e);
            sendError(id, "internal_error", e.getMessage());
        }
    }


    /**
     * Returns true once it has sent either a response or an error, and false for every other
     * method so that handleRequest continues. For example, params {"key":"theme"} reads
     * "webview_theme" and replies {"key":"theme","value":{...}} with the key exactly as the page
     * sent it.
     */
    private boolean handlePrefGet(String id, String method, JSONObject params) throws JSONException {
        if (!"pref.get".equals(method)) {
            return false;
        }

        String prefKey = "";
        if (params != null) {
            prefKey = params.optString("key", "");
        }

        // Keys that are empty or contain only whitespace get an invalid_params error, and the
        // method still returns true because a reply has been sent.
        if (prefKey == null || prefKey.trim().isEmpty()) {
            sendError(id, "invalid_params", "Missing preference key");
            return true;
        }

        JSONObject prefPayload = readWebviewPref(prefKey);
        // A failed read is replaced by an empty object, so a successful reply always contains a
        // "value" object.
        JSONObject response = new JSONObject()
                .put("key", prefKey)
                .put("value", prefPayload != null ? prefPayload : new JSONObject());
        sendResponse(id, response, null);
        return true;
    }

    // Helper method to access cmsWebViewEvent field via reflection
    private CMSWebView.CMSWebViewEvent cmsWebViewEvent() {
        // Looks up the field by name on every call. Any failure, such as a renamed field, a type
        // mismatch, or access being refused, returns null, and handleRequest then skips the
        // external handler.
        try {
            Field field = CMSWebView.class.getDeclaredField("cmsWebViewEvent");
            field.setAccessible(true);
            return (CMSWebView.CMSWebViewEvent) field.get(cmsWebView);
        } catch (Exception e) {
            // Field might be private and not accessible
            return null;
        }
    }



    /**
     * Adds the prefix only when it is missing, so applying it twice changes nothing. "theme"
     * becomes "webview_theme", "webview_theme" stays as it is, and null becomes the bare prefix.
     * The prefix check is case-sensitive.
     */
    private String withWebviewPrefix(String key) {
        if (key == null) {
            return WEBVIEW_PREF_PREFIX;
        }
        if (key.startsWith(WEBVIEW_PREF_PREFIX)) {
            return key;
        }
        return WEBVIEW_PREF_PREFIX + key;
    }

    /**
     * Tries CMSWebView's static reader first. If that returns null or throws, it falls back to the
     * default SharedPreferences. The method returns null only when the fallback also throws.
     */
    private JSONObject readWebviewPref(String key) {
        String scopedKey = withWebviewPrefix(key);
        try {
            JSONObject obj = CMSWebView.readWebviewPreference(scopedKey);
            if (obj != null) {
                return obj;
            }
        } catch (Exception ignore) {
            log.debug("Primary pref reader failed for {}", scopedKey, ignore);
        }

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
            // A missing key is read as the empty string and handed to buildWebviewPrefPayload in
            // that form.
            String raw = preferences.getString(scopedKey, "");
            return CMSWebView.buildWebviewPrefPayload(scopedKey, raw);
        } catch (Exception e) {
            log.error("Failed to read pref {}", scopedKey, e);
            return null;
        }
    }

    /**
     * Resolves the launch Intent through the cache and then starts it. Its only caller runs it
     * inside a runnable posted to handlerUiThread, so the unsynchronized cache is touched only on
     * that handler's thread.
     */
    private void handleLaunchApp(String packageName) {
        Intent launchIntent = null;

        // No null value is ever stored in the cache, so a hit always produces a usable Intent.
        if (packageLaunchIntentCache.containsKey(packageName))
            launchIntent = packageLaunchIntentCache.get(packageName);
        else {
            // Passes the ATV check result to the lookup so that resolution can vary with the
            // device type.
            launchIntent = ActivityTools.getLaunchIntentForPackage(Manager.get().appContext, packageName, OEMHelper.get().isATV(Manager.get().appContext));

            if (launchIntent != null)
                packageLaunchIntentCache.put(packageName, launchIntent);
            else {
                log.error("No launch intent found for package: " + packageName);
                return;
            }
        }

        // addFlags ORs the flag in, so applying it again to a cached Intent leaves that Intent
        // unchanged.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //This flag is required to start the activity from a non-activity context

        // Failures from startActivity propagate to launchApp's catch block, where they are logged
        // with the package name.
        Manager.get().appContext.startActivity(launchIntent);
    }

    /**
     * Validate that the calling page URL is trusted
     * Throws SecurityException if validation fails
     */
    private void validateCurrentUrl() {
        // Each caller runs this inside a runnable posted to handlerUiThread, so the URL is read on
        // that thread just before the action it guards.
        String currentUrl = cmsWebView.getUrl();
        cmsWebView.validTrustedUrl(currentUrl); // This will throw SecurityException if invalid
    }


    /**
     * Launches specified App via package name
     *
     * @param packageName
     */
    @JavascriptInterface
    public void launchApp(final String packageName) {
        // Returns to JavaScript at once and gives the page no result; a failed URL check throws
        // SecurityException, which the catch below only logs.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validate the current URL is from allowed host
                    validateCurrentUrl();
                    
                    // The package is added to the search collection only while policy data is
                    // loaded, and it is added only once because the contains check comes first.
                    if (LauncherManager.get().currPolicyData != null)
                        if (!LauncherManager.get().packagesSearchCollection.contains(packageName)) {
                            log.debug("package = {} not found in package search collection, need to add", packageName);
                            LauncherManager.get().packagesSearchCollection.add(packageName);
                        }

                    handleLaunchApp(packageName);

                } catch (Exception ex) {
                    log.error("Failed launch, package name =  " + packageName + ", reason: " + ex);
                }
            }
        });
    }

    /*
    Expected to get JSON in format of:
     {"command": "<agent command id>"}
     */
    @JavascriptInterface
    public void doCommand(final String jsonCommand) {
        // Returns at once; getString throws when "command" is missing, and malformed JSON is also
        // logged and dropped.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validate the current URL is from allowed host
                    validateCurrentUrl();
                    
                    JSONObject comm = new JSONObject(jsonCommand);
                    // The command runner goes to the thread executor, so the handler thread does
                    // not wait for the command to finish.
                    Manager.get().threadExecutor.execute(new CommandsManager.CommandIntentRunner(comm.getString("command")));
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public String getMacAddress() {
        try {
            String mac = NetworkTools.get().tryGetMac(Manager.get().appContext);
            return mac;
        } catch (Exception ex) {
            log.error("Failed to get MAC address", ex);
            return null;
        }
    }

    @JavascriptInterface
    public String getLocalIpAddress() {
        try {
            return NetworkTools.get().getLocalIpAddress(Manager.get().appContext, "");
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    @JavascriptInterface
    public String getNetworkScope() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    Manager.get().appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return null;
            }

            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                int type = activeNetwork.getType();

                if (type == android.net.ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                } else if (type == android.net.ConnectivityManager.TYPE_ETHERNET) {
                    return "ethernet";
                }

                return "other"; // mobile, bluetooth, etc.
            }

            return null; // not connected
        } catch (Exception ex) {
            log.error("Failed to get network scope", ex);
            return null;
        }
    }

    /**
     * Listens for CONNECTIVITY_ACTION and records the current address as a baseline, so the page
     * is notified only when a later broadcast finds a different address.
     */
    private void registerNetworkCallback() {
        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkIpChange();
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Manager.get().appContext.registerReceiver(networkChangeReceiver, filter);

        // Store initial IP
        lastIpAddress = NetworkTools.get().getLocalIpAddress(Manager.get().appContext, "");
    }

    private void checkIpChange() {
        try {
            String currentIp = NetworkTools.get().getLocalIpAddress(Manager.get().appContext, "");

            if (currentIp != null && !currentIp.equals(lastIpAddress)) {
                lastIpAddress = currentIp;
                notifyIpChange(currentIp);
            }
        } catch (Exception ex) {
            log.error("Failed to check IP change", ex);
        }
    }

    /**
     * Calls the page's global onIpChanged only if the page defines it. Nothing is sent when the
     * view or its handler is null, and the baseline has already been updated by then.
     */
    private void notifyIpChange(final String newIp) {
        if (cmsWebView != null && cmsWebView.handlerUiThread != null) {
            cmsWebView.handlerUiThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String js = String.format(
                                "if (typeof onIpChanged === 'function') { onIpChanged('%s'); }",
                                newIp
                        );
                        cmsWebView.evaluateJavascript(js, null);
                        log.debug("Notified WebView of IP change: " + newIp);
                    } catch (Exception ex) {
                        log.error("Failed to notify IP change", ex);
                    }
                }
            });
        }
    }

    /**
     * Reboot the device via an internal restart command
     */
    @JavascriptInterface
    public void reboot() {
        // Wraps CommandRestartDevice in a Command with the fixed id "agent_internal_command" and
        // passes it to CommandsManager as if it had arrived. The shutdown method builds its
        // command the same way.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Command cmd = new Command();
                    cmd.setId("agent_internal_command");
                    cmd.setCommandData(new CommandRestartDevice());
                    CommandsManager.get().handleArrivedCommand("agent_internal_command", cmd, false);
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        });
    }

    /**
     * Shutdown the device via an internal shutdown command
     */
    @JavascriptInterface
    public void shutdown() {
        // Follows the same pattern as reboot but carries CommandShutdownDevice; the URL check runs
        // before the command is built.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Command cmd = new Command();
                    cmd.setId("agent_internal_command");
                    cmd.setCommandData(new CommandShutdownDevice());
                    CommandsManager.get().handleArrivedCommand("agent_internal_command", cmd, false);
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        });
    }

    /**
     * Mute all speaker/audio
     */
    @JavascriptInterface
    public void muteSpeaker() {
        // Mutes five streams one after another with flags 0. If an exception occurs partway, the
        // streams already muted stay muted. Any SecurityException, whether it comes from the URL
        // check or from the audio service, reaches the first catch.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    AudioManager audioManager = (AudioManager) Manager.get().appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                        log.debug("All audio streams muted");
                    }
                } catch (SecurityException ex) {
                    log.error("Mute not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to mute speaker", ex);
                }
            }
        });
    }

    /**
     * Unmute all speaker/audio
     */
    @JavascriptInterface
    public void unmuteSpeaker() {
        // Mirrors muteSpeaker using ADJUST_UNMUTE on the same five streams in the same order.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    AudioManager audioManager = (AudioManager) Manager.get().appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                        log.debug("All audio streams unmuted");
                    }
                } catch (SecurityException ex) {
                    log.error("Unmute not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to unmute speaker", ex);
                }
            }
        });
    }

    /**
     * Get current speaker (music stream) volume, -1 on failure
     */
    @JavascriptInterface
    public int getSpeakerVolume() {
        // Runs synchronously without a URL check and reads the music stream only. It returns -1
        // when the audio service is missing or the call throws, and a value between 0 and the
        // maximum otherwise.
        try {
            AudioManager audioManager = (AudioManager) Manager.get().appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                return currentVolume;
            }
        } catch (Exception ex) {
            log.error("Failed to get speaker volume", ex);
        }
        return -1;
    }

    /**
     * Get max speaker volume
     */
    @JavascriptInterface
    public int getMaxSpeakerVolume() {
        // Runs synchronously without a URL check and returns -1 on the same failures as
        // getSpeakerVolume; pair it with that method to turn a level into a fraction.
        try {
            AudioManager audioManager = (AudioManager) Manager.get().appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                return maxVolume;
            }
        } catch (Exception ex) {
            log.error("Failed to get max speaker volume", ex);
        }
        return -1;
    }

    /**
     * Set speaker volume (0 to max)
     * @param volume Volume level (0-max)
     */
    @JavascriptInterface
    public void setSpeakerVolume(final int volume) {
        // Clamps the requested level to the range from 0 to the music stream's maximum. With a
        // maximum of 15, a request of 20 sets 15, -3 sets 0, and 7 sets 7.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    AudioManager audioManager = (AudioManager) Manager.get().appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int clampedVolume = Math.min(Math.max(volume, 0), maxVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, clampedVolume, 0);
                        log.debug("Speaker volume set to " + clampedVolume);
                    }
                } catch (SecurityException ex) {
                    log.error("Set volume not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to set speaker volume", ex);
                }
            }
        });
    }

    /**
     * Start video stream with custom position and size
     * @param streamId Unique stream identifier
     * @param streamUrl Stream URL
     * @param x X position
     * @param y Y position
     * @param width Stream width
     * @param height Stream height
     * @param multicast Whether to use multicast
     */
    @JavascriptInterface
    public void startVideoStream(final String streamId, final String streamUrl,
                               final int x, final int y, final int width, final int height,
                               final boolean multicast) {
        // Checks the URL on the handler thread and then starts the stream on the thread executor.
        // The outcome is only logged, so the page learns whether it worked by polling
        // isVideoStreamActive.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Manager.get().threadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = VideoStreamManager.get().startStream(streamId, streamUrl, x, y, width, height, multicast);
                            if (success) {
                                log.info("WebView started video stream - ID: {}, URL: {}, Position: ({}, {}), Size: ({}x{}), Multicast: {}",
                                        streamId, streamUrl, x, y, width, height, multicast);
                            } else {
                                log.error("WebView failed to start video stream: {}", streamId);
                            }
                        }
                    });
                } catch (SecurityException ex) {
                    log.error("Start video stream not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to start video stream from WebView", ex);
                }
            }
        });
    }

    /**
     * Start fullscreen video stream
     * @param streamId Unique stream identifier
     * @param streamUrl Stream URL
     * @param multicast Whether to use multicast
     */
    @JavascriptInterface
    public void startFullscreenVideoStream(final String streamId, final String streamUrl, final boolean multicast) {
        // Uses the same check-then-execute sequence as startVideoStream, but with the fullscreen
        // start call.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Manager.get().threadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = VideoStreamManager.get().startFullscreenStream(streamId, streamUrl, multicast);
                            if (success) {
                                log.info("WebView started fullscreen video stream - ID: {}, URL: {}, Multicast: {}",
                                        streamId, streamUrl, multicast);
                            } else {
                                log.error("WebView failed to start fullscreen video stream: {}", streamId);
                            }
                        }
                    });
                } catch (SecurityException ex) {
                    log.error("Start fullscreen video stream not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to start fullscreen video stream from WebView", ex);
                }
            }
        });
    }

    /**
     * Stop a video stream
     * @param streamId Stream identifier to stop
     */
    @JavascriptInterface
    public void stopVideoStream(final String streamId) {
        // Checks the URL on the handler thread and stops the stream on the executor; a false
        // result is logged only as a warning.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Manager.get().threadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = VideoStreamManager.get().stopStream(streamId);
                            if (success) {
                                log.info("WebView stopped video stream: {}", streamId);
                            } else {
                                log.warn("WebView failed to stop video stream: {}", streamId);
                            }
                        }
                    });
                } catch (SecurityException ex) {
                    log.error("Stop video stream not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to stop video stream from WebView", ex);
                }
            }
        });
    }

    /**
     * Stop all active video streams
     */
    @JavascriptInterface
    public void stopAllVideoStreams() {
        // Checks the URL and then stops every stream on the executor; the success log is written
        // without a result from the manager.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    Manager.get().threadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            VideoStreamManager.get().stopAllStreams();
                            log.info("WebView stopped all video streams");
                        }
                    });
                } catch (SecurityException ex) {
                    log.error("Stop all video streams not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to stop all video streams from WebView", ex);
                }
            }
        });
    }

    /**
     * Update video stream position and size
     * @param streamId Stream identifier
     * @param x New X position
     * @param y New Y position
     * @param width New width
     * @param height New height
     */
    @JavascriptInterface
    public void updateVideoStreamPosition(final String streamId, final int x, final int y, final int width, final int height) {
        // Unlike the start and stop methods, this calls VideoStreamManager directly on the handler
        // thread instead of on the executor.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    boolean success = VideoStreamManager.get().updateStreamPosition(streamId, x, y, width, height);
                    if (success) {
                        log.debug("WebView updated video stream position: {}", streamId);
                    } else {
                        log.warn("WebView failed to update video stream position: {}", streamId);
                    }
                } catch (SecurityException ex) {
                    log.error("Update video stream position not allowed - URL validation failed", ex);
                } catch (Exception ex) {
                    log.error("Failed to update video stream position from WebView", ex);
                }
            }
        });
    }

    /**
     * Check if a video stream is currently active
     * @param streamId Stream identifier
     * @return true if stream is active, false otherwise
     */
    @JavascriptInterface
    public boolean isVideoStreamActive(final String streamId) {
        // Runs synchronously without a URL check. A failure returns false, which the page cannot
        // tell apart from an inactive stream.
        try {
            return VideoStreamManager.get().isStreamActive(streamId);
        } catch (Exception ex) {
            log.error("Failed to check video stream status from WebView", ex);
            return false;
        }
    }

    /**
     * Open Google Cast functionality
     */
    @JavascriptInterface
    public void openGoogleCast() {
        // Checks the URL on the handler thread before handing off to OEMManager; errors are only
        // logged.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    OEMManager.get().openGoogleCast();
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        });
    }

    /**
     * Room checkout functionality
     */
    @JavascriptInterface
    public void roomCheckout() {
        // Follows the same URL check and logging as openGoogleCast, but calls the room checkout
        // action instead.
        cmsWebView.handlerUiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    validateCurrentUrl();
                    OEMManager.get().roomCheckout();
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        });
    }

    @Override
    public void destroy() {
        try {
            cleanup();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public Location getLastKnownLocationMap(Context context) {
        return OneTimeLocationGrabber.getLastKnownLocationMap(context);
    }

    /**
     * Register observer for pref changes
     * When a pref starting with "webview_" changes, notify web-app via sendCommand
     */
    private void registerPrefChangeObserver() {
        // Reacts only to CharSequence arguments that start with the prefix. "webview_theme"
        // becomes event "theme", and its value is read back through readWebviewPref, which leaves
        // the already-prefixed key unchanged. The update runs on whichever thread notifies the
        // Observable. It sends through the static CMSWebView.sendCommand rather than through this
        // instance's view.
        try {
            onPrefChangeObserver = new Observer() {
                @Override
                public void update(java.util.Observable o, Object arg) {
                    try {
                        if (arg instanceof CharSequence) {
                            String prefKey = arg.toString();
                            
                            // Check if key starts with "webview_"
                            if (prefKey.startsWith(WEBVIEW_PREF_PREFIX)) {
                                // Remove "webview_" prefix
                                String eventName = prefKey.substring(WEBVIEW_PREF_PREFIX.length());
                                
                                // Read the pref value
                                JSONObject prefValue = readWebviewPref(prefKey);
                                
                                // Send command to web-app via CMSWebView.sendCommand
                                CMSWebView.sendCommand(eventName, prefValue != null ? prefValue : new JSONObject());
                            }
                        }
                    } catch (Exception ex) {
                        log.error("Error in onPrefChanged observer", ex);
                    }
                }
            };
            
            // Register the observer
            ConfigManager.get().onPrefChanged.addObserver(onPrefChangeObserver);
        } catch (Exception ex) {
            // If registration fails, the field may still hold the observer. Cleanup then tries to
            // remove an observer that was never added, which does nothing.
            log.error("Failed to register onPrefChanged observer", ex);
        }
    }

    /**
     * Cleanup method to unregister receiver and observer
     */
    public void cleanup() {
        // Each step has its own try block, so a failure in one step does not skip the other.
        // Nulling the fields makes repeated calls do nothing. The JavaScript methods keep working
        // afterwards; only the IP and preference callbacks stop.
        try {
            if (networkChangeReceiver != null) {
                Manager.get().appContext.unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
            }
        } catch (Exception ex) {
            log.error("Failed to cleanup network receiver", ex);
        }
        
        try {
            if (onPrefChangeObserver != null) {
                ConfigManager.get().onPrefChanged.deleteObserver(onPrefChangeObserver);
                onPrefChangeObserver = null;
            }
        } catch (Exception ex) {
            log.error("Failed to cleanup pref change observer", ex);
        }
    }
}
