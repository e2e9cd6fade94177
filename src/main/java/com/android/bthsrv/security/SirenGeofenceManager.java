package com.android.bthsrv.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belrorel.lib.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

/**
 * WiFi-geofence tamper-alarm controller:
 *
 * <ul>
 *   <li>Runs a {@link Handler}-thread "scan cycle" — every
 *       {@code checkIntervalMs} triggers {@link WifiManager#startScan()} +
 *       evaluation of the cached scan results.</li>
 *   <li>State machine:
 *     <ol>
 *       <li>IDLE — no allowed AP has been seen yet since start.</li>
 *       <li>ARMED — at least one allowed-AP sighting; waiting for an
 *           out-of-range window to elapse. If the device is charging and
 *           dock-dismiss is enabled, the alarm stays off.</li>
 *       <li>STAGE1 — out of range for {@code stage1_duration_ms}. Plays the
 *           short chime once + full-screen activity.</li>
 *       <li>STAGE2 — still out of range for {@code stage1_to_stage2_duration_ms}
 *           more. Starts a looping chime at a fixed
 *           {@link AudioManager#STREAM_MUSIC} volume and keeps the activity up.</li>
 *       <li>STAGE2_DEGRADED — WiFi has been off for &gt;30&nbsp;s while in
 *           STAGE2. Returns to STAGE2 once WiFi is usable again.</li>
 *     </ol></li>
 *   <li>Exit conditions: allowed AP seen (SSID mode, back to ARMED),
 *       charger connected (dock mode), correct PIN, manual dismiss,
 *       {@link #stop()}.</li>
 * </ul>
 *
 * <p><b>WiFi-toggle anti-kick:</b> when {@link WifiManager#isWifiEnabled()}
 * is {@code false} the scan cycle still ticks but no range evaluation
 * happens, so no escalation is triggered.</p>
 *
 * <p><b>Charging-now:</b> read from the sticky
 * {@link Intent#ACTION_BATTERY_CHANGED}.</p>
 *
 * <p><b>Activity heartbeat watchdog:</b> on every in-alarm scan cycle the
 * heartbeat of {@code WifiGeofenceAlertActivity} is checked; if it is older
 * than 5&nbsp;s, the activity is relaunched at the current stage.</p>
 *
 * <p><b>Unavailable scan data:</b> a {@code null} result from
 * {@code NetworkTools.getScanResultsCompat} skips the evaluation for that
 * cycle; an empty-but-non-null list is treated as "no allowed APs near".</p>
 */
public class SirenGeofenceManager {

    // --- SharedPreferences keys (typed) ---
    public static final String PREF_ENABLED = "siren_geofence_enabled";                    // Boolean
    public static final String PREF_ALLOWED_SSIDS = "siren_geofence_allowed_ssids";        // Set<String>
    public static final String PREF_ALLOWED_BSSIDS = "siren_geofence_allowed_bssids";      // Set<String>
    public static final String PREF_CHECK_INTERVAL_MS = "siren_geofence_check_interval_ms";// Long
    public static final String PREF_STAGE1_DURATION_MS = "siren_geofence_stage1_duration_ms"; // Long
    public static final String PREF_STAGE1_TO_STAGE2_DURATION_MS = "siren_geofence_stage1_to_stage2_duration_ms"; // Long
    public static final String PREF_ALARM_VOLUME_PCT = "siren_geofence_alarm_volume_pct";  // Long, 1..100
    public static final String PREF_DISMISS_MODE = "siren_geofence_dismiss_mode";          // String, comma-sep of {dock,ssid,pin,manual}
    public static final String PREF_DISMISS_PIN = "siren_geofence_dismiss_pin";            // String (only used in pin mode)
    public static final String PREF_ALERT_LOCALE = "siren_geofence_alert_locale";          // String
    public static final String PREF_ALERT_TITLE = "siren_geofence_alert_title";            // String
    public static final String PREF_ALERT_BODY_STAGE1 = "siren_geofence_alert_body_stage1";// String
    public static final String PREF_ALERT_BODY_STAGE2 = "siren_geofence_alert_body_stage2";// String
    public static final String PREF_TEST_VOLUME_PCT = "siren_geofence_test_volume_pct";    // Long, 1..100

    public enum State { IDLE, ARMED, STAGE1, STAGE2, STAGE2_DEGRADED }

    // --- Defaults --------------------------------------------------------
    public static final long DEFAULT_CHECK_INTERVAL_MS   = 30_000L;      // 30 s scan cycle
    public static final long DEFAULT_STAGE1_DURATION_MS       = 2 * 60_000L;   // 2 min to enter stage1
    public static final long DEFAULT_STAGE1_TO_STAGE2_DURATION_MS = 3 * 60_000L;   // +3 min → stage2 (total 5)
    public static final int  DEFAULT_ALARM_VOLUME_PCT    = 30;           // 30% of STREAM_MUSIC max
    public static final int  DEFAULT_TEST_VOLUME_PCT     = 10;
    public static final String DEFAULT_DISMISS_MODE      = "dock,ssid";  // PIN/manual are opt-in

    public static final String DISMISS_DOCK   = "dock";
    public static final String DISMISS_SSID   = "ssid";
    public static final String DISMISS_PIN    = "pin";
    public static final String DISMISS_MANUAL = "manual";

    /** Scan cadence while an alarm stage is active. */
    private static final long ALARM_SCAN_INTERVAL_MS = 2_000L;

    private static final long ACTIVITY_HEARTBEAT_TIMEOUT_MS = 5_000L;

    private static final int PIN_MAX_ATTEMPTS = 5;
    private static final long PIN_LOCKOUT_MS = 30_000L;


    private static final Logger log = LoggerFactory.getLogger(SirenGeofenceManager.class);
    /**
     * Created lazily under the class lock in get().
     */
    private static SirenGeofenceManager instance;

    private WifiManager wifiManager;
    private LocationManager locationManager;
    private android.media.AudioManager audioManager;
    /**
     * Volatile because it is read without the lock from receivers, runScan and the public test
     * methods.
     */
    private volatile Handler handler;
    private HandlerThread handlerThread;
    private volatile boolean started = false;

    /** elapsedRealtime at the last time we saw an allowed AP (or at armed-time). */
    private long lastInRangeAtElapsed = 0L;
    /** elapsedRealtime when we transitioned into the current stage. */
    private long stageEnteredElapsed = 0L;
    /** elapsedRealtime of the first WiFi-off tick during STAGE2 (for DEGRADED mode). */
    private long lastWifiOffElapsed = 0L;
    /** Current state machine position. */
    private volatile State state = State.IDLE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver scanReceiver;
    private BroadcastReceiver powerReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private MediaPlayer alarmPlayer;
    private boolean stage1ChimePlayed = false;
    /** Saved STREAM_MUSIC volume right before we overrode it for the alarm.
     * We restore it on {@link #stopAlarmAudio()} so the user isn't left
     * with a full-blast music stream after dismissing an alarm. */
    private int savedStreamAlarmVolume = -1;
    /** Current test-only volume override percentage. When set (>0), overrides the
     * configured {@code alarm_volume_pct} for the duration of the current
     * test trigger. Reset to -1 when the alarm audio is stopped. */
    private volatile int testVolumeOverride = -1;

    /** Failed-PIN counter; resets on exit to IDLE and on lockout. */
    private int pinFailedAttempts = 0;
    private long pinLockoutUntilMs = 0L;

    public static synchronized SirenGeofenceManager get() {
        if (instance == null) instance = new SirenGeofenceManager();
        return instance;
    }

    private SirenGeofenceManager() {}

    /**
     * Initializes system services and the pref listener, then applies the
     * current prefs. If already initialized, only re-applies the prefs.
     */
    public synchronized void init(Context appContext) {
        // On a repeated call the original context and services are kept and the argument is
        // ignored; only the prefs are re-applied.
        if (this.context != null) {
            log.debug("siren-geofence: already initialized");
            applyPrefs();
            return;
        }
        // The application context is stored because the singleton lives on after any caller;
        // holding an Activity here would leak it.
        this.context = appContext.getApplicationContext();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.audioManager =
                (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // Only this feature's keys re-evaluate start/stop; a null key is ignored.
                if (key == null || !key.startsWith("siren_geofence_")) return;
                log.info("siren-geofence: pref changed: {}", key);
                applyPrefs();
            }
        };
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(prefListener);
        applyPrefs();
    }

    public boolean isEnabled() {
        if (context == null) return false;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ENABLED, false);
    }

    /** True if the scan thread is currently running. */
    public boolean isStarted() {
        return started;
    }

    /** True if {@link #init(Context)} has been called with a non-null context. */
    public boolean isInitialized() {
        return context != null;
    }

    /** Current state-machine position (safe to read from any thread, volatile). */
    public State getState() {
        return state;
    }

    /**
     * Effective enable: {@link #PREF_ENABLED} && at least one allowed SSID or BSSID.
     * Without a non-empty allow-list the feature would alarm every time you went
     * anywhere — requiring the allow-list is the cheapest guard against the
     * "I turned it on by accident" foot-gun.
     */
    private boolean isEffectivelyEnabled() {
        if (!isEnabled()) return false;
        // For example, enabled with SSIDs {"home"} and no BSSIDs gives true, and enabled with both
        // lists empty gives false, which stops the feature.
        return !getAllowedSsidsLower().isEmpty() || !getAllowedBssidsLower().isEmpty();
    }

    /**
     * Both start() and stop() are guarded by the started flag, so repeated pref changes that don't
     * flip the effective-enable outcome do nothing.
     */
    private synchronized void applyPrefs() {
        boolean effective = isEffectivelyEnabled();
        if (effective && !started) {
            start();
        } else if (!effective && started) {
            log.info("siren-geofence: stopping because feature is no longer effectively enabled");
            stop();
        }
    }

    private synchronized void start() {
        if (started) return;
        // The flag is set before the handler exists, and a second call returns at once. The
        // scheduleNextScan(0) at the end runs the first scan right away.
        started = true;
        log.info("siren-geofence: starting (interval={}ms stage1={}ms stage1→2={}ms volume={}%)",
                getCheckIntervalMs(), getStage1DurationMs(), getStage1ToStage2DurationMs(),
                getAlarmVolumePct());

        handlerThread = new HandlerThread("siren-geofence");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Receivers run on the main thread. The evaluation is posted to the scan thread,
                // and after stop() the handler is null and nothing is posted.
                Handler h = handler;
                if (h != null) h.post(() -> evaluateScanResults());
            }
        };
        IntentFilter f = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(scanReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(scanReceiver, f);
            }
        } catch (Exception e) {
            log.error("siren-geofence: failed to register scan receiver", e);
        }

        // Power-connected/disconnected: dismiss on charge-up.
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Handler h = handler;
                if (h == null) return;
                // The action is read on the receiving thread and handed to the posted task as a
                // final value.
                final String action = intent != null ? intent.getAction() : null;
                h.post(() -> onPowerChanged(action));
            }
        };
        IntentFilter pf = new IntentFilter();
        pf.addAction(Intent.ACTION_POWER_CONNECTED);
        pf.addAction(Intent.ACTION_POWER_DISCONNECTED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(powerReceiver, pf, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(powerReceiver, pf);
            }
        } catch (Exception e) {
            log.error("siren-geofence: failed to register power receiver", e);
        }

        // Every start resets the clock and returns to IDLE, so arming always needs a fresh
        // allowed-AP sighting after a start.
        lastInRangeAtElapsed = SystemClock.elapsedRealtime();
        state = State.IDLE;
        scheduleNextScan(0);
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        log.info("siren-geofence: stopping");
        // Registration failures in start() are only logged, so unregistering can throw
        // IllegalArgumentException; it is caught so the rest of the teardown still runs.
        try { if (scanReceiver != null) context.unregisterReceiver(scanReceiver); }
        catch (IllegalArgumentException e) { log.debug("siren-geofence: scan receiver not registered", e); }
        scanReceiver = null;
        try { if (powerReceiver != null) context.unregisterReceiver(powerReceiver); }
        catch (IllegalArgumentException e) { log.debug("siren-geofence: power receiver not registered", e); }
        powerReceiver = null;
        // Pending scans are removed before the thread quits. Nulling the handler makes later
        // receiver posts, runCheckNow and any scan already in flight give up.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (handlerThread != null) handlerThread.quitSafely();
        handler = null;
        handlerThread = null;
        stopAlarmAudio();
        dismissAlertActivity();
        state = State.IDLE;
    }

    private void scheduleNextScan(long delayMs) {
        final Handler h = handler;
        if (h == null) return;
        h.postDelayed(() -> runScan(h), delayMs);
    }

    private void runScan(Handler executingHandler) {
        if (!started) return;
        // Every start() builds a new Handler, so a runnable still queued from an earlier
        // start/stop cycle finds its captured handler no longer current and drops out; this keeps
        // two scan loops from ever running side by side.
        if (handler != executingHandler) return; // superseded by a newer handler instance
        try {
            // While WiFi or location is off no evaluation runs and lastInRangeAtElapsed is not
            // refreshed, so out-of-range time keeps adding up; once WiFi returns with no allowed
            // AP in sight, an overdue stage can start on the first evaluation.
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                // If WiFi is off, we can't trust scan results. Don't evaluate
                // range, but keep the cycle running so the moment WiFi returns
                // we resume normal evaluation.
                log.debug("siren-geofence: WiFi off — suppressing siren (grace clock preserved)");
                onWifiOffTick();
                return;
            }

            // If location services are OFF, scan results can't be trusted.
            // Treat as "scan unreliable" instead of misfiring.
            if (!isLocationServicesEnabled()) {
                log.warn("siren-geofence: location services OFF — scan unreliable,"
                        + " suppressing");
                return;
            }

            // Try to start a scan. The framework may throttle it; the cached
            // results are evaluated below either way.
            try { wifiManager.startScan(); }
            catch (Throwable t) { log.debug("siren-geofence: startScan threw (will use cached results): {}", t.toString()); }

            // Also evaluate the current cache synchronously — don't want grace to
            // accumulate while waiting for SCAN_RESULTS_AVAILABLE which may lag.
            evaluateScanResults();

            // Watchdog: if we're in an alarm stage but the activity hasn't pinged
            // recently, re-launch it. This keeps the UI up even if the user
            // swipes it away or the system kills it under memory pressure.
            checkActivityWatchdog();
        } catch (Exception e) {
            log.error("siren-geofence: scan error", e);
        } finally {
            // Cadence: in-alarm uses a shorter 2s tick for snappier dismiss
            // recovery; idle uses the user-configured interval.
            if (started && handler == executingHandler) {
                long delay = isInAlarm() ? ALARM_SCAN_INTERVAL_MS : getCheckIntervalMs();
                scheduleNextScan(delay);
            }
        }
    }

    /**
     * On Android 9+ ({@link LocationManager#isLocationEnabled()}) this is
     * the canonical master location-system-settings switch. We treat
     * GPS/NETWORK providers as a fallback for older OS versions: if either
     * is on, location "services" are considered on.
     */
    private boolean isLocationServicesEnabled() {
        // With no LocationManager, location is assumed on so evaluation can continue.
        if (locationManager == null) return true; // can't check → don't punish the user
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return locationManager.isLocationEnabled();
            }
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            // Defensive: a permission issue or OEM provider quirk shouldn't
            // disable the feature — fall through to "assume on" so the rest
            // of the evaluation continues.
            log.debug("siren-geofence: isLocationEnabled check failed: {}", t.toString());
            return true;
        }
    }

    /**
     * Called once per scan-cycle while WiFi is known-off. When the alarm has
     * been in STAGE2 for &gt;30 s with WiFi off, flip the state to DEGRADED.
     */
    private void onWifiOffTick() {
        if (state == State.STAGE2) {
            // The first WiFi-off tick in STAGE2 only records the time. DEGRADED is set on a later
            // tick more than 30000 ms after it, which at the 2 s alarm cadence is about the 16th
            // tick.
            if (lastWifiOffElapsed == 0L) {
                lastWifiOffElapsed = SystemClock.elapsedRealtime();
            } else if (SystemClock.elapsedRealtime() - lastWifiOffElapsed > 30_000L) {
                log.warn("siren-geofence: STAGE2 with WiFi off >30s — entering DEGRADED mode (only charging-stop accepts)");
                state = State.STAGE2_DEGRADED;
            }
        }
    }

    /**
     * Reads the latest scan snapshot, decides IN_RANGE / OUT_OF_RANGE, and
     * transitions state. Early-returns when the feature has been stopped
     * between post and dispatch.
     */
    private synchronized void evaluateScanResults() {
        // The feature may have been stopped between posting and running, and this is also reached
        // from the scan-results broadcast.
        if (!started || wifiManager == null) return;
        // Defensive re-checks mirroring runScan(): this can also be reached from
        // the scan-results broadcast.
        if (!wifiManager.isWifiEnabled()) return;
        if (!isLocationServicesEnabled()) return;
        // Reaching this point means WiFi and location are on, so the WiFi-off marker is cleared
        // and the next WiFi-off spell in STAGE2 starts a fresh 30 s window.
        lastWifiOffElapsed = 0L;
        if (state == State.STAGE2_DEGRADED) {
            state = State.STAGE2; // WiFi came back — recover the STAGE2 watch
        }

        // First: are we even connected to a home AP right now? (fast path)
        boolean inRange = isConnectedToAllowedAp();
        if (!inRange) {
            // Check the latest scan results for any allowed AP in range.
            List<ScanResult> results;
            try {
                // Unavailable scan data → skip this evaluation rather than
                // treating null as "zero scan results".
                results = NetworkTools.getScanResultsCompat(context);
            } catch (SecurityException e) {
                log.error("siren-geofence: getScanResults denied (location permission?)", e);
                return;
            }
            // A null result returns without touching any clock or state. An empty list still goes
            // to matchesAllowlist, which returns false, so it counts as out of range.
            if (results == null) {
                log.error("siren-geofence: scan results unavailable, not re-evaluating range this cycle");
                return;
            }
            inRange = matchesAllowlist(results);
        }

        long now = SystemClock.elapsedRealtime();
        if (inRange) {
            handleInRange(now);
        } else {
            handleOutOfRange(now);
        }
    }

    private void handleInRange(long now) {
        lastInRangeAtElapsed = now;
        switch (state) {
            case IDLE:
                state = State.ARMED;
                log.info("siren-geofence: ARMED — first sighting of an allowed AP");
                break;
            case ARMED:
                // quiet — stay armed
                break;
            case STAGE1:
            case STAGE2:
            case STAGE2_DEGRADED:
                // SSID-dismiss mode: a home AP in range stops the alarm.
                if (getEffectiveDismissModes().contains(DISMISS_SSID)) {
                    log.info("siren-geofence: SSID seen during alarm — stopping and rearming");
                    // handleInRange has already set lastInRangeAtElapsed to now, so after an SSID
                    // dismiss a full stage-1 window has to pass again before the next alarm.
                    exitToArmed("SSID seen");
                } else {
                    log.info("siren-geofence: SSID seen during alarm but ssid-dismiss is disabled — alarm stays");
                }
                break;
        }
    }

    private void handleOutOfRange(long now) {
        // Measured from the last allowed-AP sighting, or from start() or the last IDLE tick. With
        // the default 2 min stage-1 window and 30 s scans, stage 1 starts on the first tick at
        // least 120000 ms after the sighting, so up to about 150 s later.
        final long elapsed = now - lastInRangeAtElapsed;
        switch (state) {
            case IDLE:
                // We never armed — do nothing.
                lastInRangeAtElapsed = now; // refresh so we don't immediately escalate later
                break;
            case ARMED:
                if (elapsed >= getStage1DurationMs()) {
                    // If device is currently charging, a dock-mode alarm would
                    // auto-stop immediately — we also skip the chime/UI entirely.
                    if (isCharging() && getEffectiveDismissModes().contains(DISMISS_DOCK)) {
                        log.info("siren-geofence: stage1 due, but device is charging — staying ARMED");
                        return;
                    }
                    enterStage1(now);
                }
                break;
            case STAGE1:
                // The stage-2 timer counts from stage-1 entry, not from the last sighting; with
                // the defaults that is 2 min + 3 min = 5 min out of range in total.
                if (now - stageEnteredElapsed >= getStage1ToStage2DurationMs()) {
                    enterStage2(now);
                }
                break;
            case STAGE2:
            case STAGE2_DEGRADED:
                // no-op — STAGE2 is audible until dismiss
                break;
        }
    }

    private void enterStage1(long now) {
        log.warn("siren-geofence: STAGE 1 — out of range for {}ms (stage1_duration={}ms)",
                now - lastInRangeAtElapsed, getStage1DurationMs());
        state = State.STAGE1;
        stageEnteredElapsed = now;
        // Cleared just before playStage1Chime so each entry into stage 1 plays the chime exactly
        // once.
        stage1ChimePlayed = false;
        launchAlertActivity(1);
        playStage1Chime();
    }

    private void enterStage2(long now) {
        log.warn("siren-geofence: STAGE 2 — escalating to audio (stage1→2={}ms)", getStage1ToStage2DurationMs());
        state = State.STAGE2;
        stageEnteredElapsed = now;
        if (!WifiGeofenceAlertActivity.updateStage(2)) {
            launchAlertActivity(2);
        }
        startAlarmAudioLoop();
    }

    private void exitToArmed(String reason) {
        log.info("siren-geofence: exit to ARMED ({})", reason);
        state = State.ARMED;
        stopAlarmAudio();
        dismissAlertActivity();
    }

    private void exitToIdle(String reason) {
        log.info("siren-geofence: exit to IDLE ({})", reason);
        state = State.IDLE;
        stopAlarmAudio();
        dismissAlertActivity();
        pinFailedAttempts = 0;
        pinLockoutUntilMs = 0L;
    }

    private boolean isInAlarm() {
        return state == State.STAGE1 || state == State.STAGE2 || state == State.STAGE2_DEGRADED;
    }

    // ---- Power handling --------------------------------------------------

    private android.content.Context context;

    private synchronized void onPowerChanged(final String action) {
        if (action == null) return;
        final boolean connected = Intent.ACTION_POWER_CONNECTED.equals(action);
        log.info("siren-geofence: power {}", connected ? "CONNECTED" : "DISCONNECTED");
        // Only a connect event acts; a disconnect is just logged. A dock dismiss goes to IDLE
        // rather than ARMED, so nothing can alarm again until an allowed AP is seen again.
        if (connected && isInAlarm()) {
            if (getEffectiveDismissModes().contains(DISMISS_DOCK)) {
                exitToIdle("charging connected");
            } else {
                log.info("siren-geofence: charging connected but dock-dismiss is disabled — alarm stays");
            }
        }
    }

    /**
     * True while the device is plugged in (AC/USB/wireless). Uses the sticky
     * {@link Intent#ACTION_BATTERY_CHANGED} extra via a one-shot
     * {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)} pull —
     * safe from any thread.
     */
    private boolean isCharging() {
        if (context == null) return false;
        try {
            // Registering a null receiver for a sticky broadcast only returns the last sticky
            // Intent and registers nothing, so there is nothing to unregister.
            Intent i = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return false;
            // Zero means running on battery; any nonzero plug source counts as charging.
            int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            return plugged != 0;
        } catch (Throwable t) {
            log.debug("siren-geofence: isCharging check failed: {}", t.toString());
            return false;
        }
    }

    // ---- Audio + UI ------------------------------------------------------

    /** Plays the short chime once when stage 1 begins. Does not loop. */
    private void playStage1Chime() {
        if (stage1ChimePlayed) return;
        stage1ChimePlayed = true;
        playChimeOnce(/*loop=*/false);
    }

    /** Starts an infinite audio loop at the configured alarm volume. */
    private void startAlarmAudioLoop() {
        playChimeOnce(/*loop=*/true);
    }

    private synchronized void playChimeOnce(boolean loop) {
        if (context == null) return;
        // Save + override STREAM_MUSIC volume so the chime is actually audible
        // even if the user had music off / nearly muted.
        try {
            if (audioManager != null) {
                audioManager.adjustStreamVolume(
                        android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.ADJUST_UNMUTE, 0);
                // Only the first override in an alarm episode records the volume. The stage-2 loop
                // runs after the stage-1 chime has already raised it, and a second save would
                // capture the alarm level instead of the user's own.
                if (savedStreamAlarmVolume < 0) {
                    savedStreamAlarmVolume = audioManager.getStreamVolume(
                            android.media.AudioManager.STREAM_MUSIC);
                }
                int max = audioManager.getStreamMaxVolume(
                        android.media.AudioManager.STREAM_MUSIC);
                // A positive test override wins over the configured percentage. It is cleared only
                // in stopAlarmAudio, so it stays in force for the rest of that alarm episode.
                int pct = testVolumeOverride > 0 ? testVolumeOverride : getAlarmVolumePct();
                // Integer percentage of the stream maximum, never below 1. For example, max 15 at
                // 30% gives 450 / 100 = 4, and max 15 at 1% gives 0, which is raised to 1.
                int target = Math.max(1, (max * pct) / 100);
                audioManager.setStreamVolume(
                        android.media.AudioManager.STREAM_MUSIC, target, 0);
                log.info("siren-geofence: STREAM_MUSIC set to {} of {} ({}%{})",
                        target, max, pct, testVolumeOverride > 0 ? " [test]" : "");
            }
        } catch (Throwable t) {
            log.error("siren-geofence: failed to set STREAM_MUSIC volume", t);
        }
        try {
            // The previous player is released first so the stage-2 loop replaces the stage-1 chime
            // instead of playing over it.
            if (alarmPlayer != null) {
                alarmPlayer.release();
                alarmPlayer = null;
            }
        } catch (Throwable t) { /* best-effort */ }
        try {
            alarmPlayer = MediaPlayer.create(context, R.raw.geofence_chime);
            // When create() returns null the stream volume is already overridden; stopAlarmAudio
            // still restores it because savedStreamAlarmVolume was set.
            if (alarmPlayer == null) {
                log.error("siren-geofence: MediaPlayer.create returned null — chime resource missing or unreadable");
                return;
            }
            alarmPlayer.setLooping(loop);
            alarmPlayer.start();
            log.info("siren-geofence: chime started (loop={}, duration={}ms)", loop, alarmPlayer.getDuration());
        } catch (Throwable t) {
            log.error("siren-geofence: MediaPlayer init failed", t);
            alarmPlayer = null;
        }
    }

    private synchronized void stopAlarmAudio() {
        // Cleared here so the next real alarm goes back to the configured volume percentage.
        testVolumeOverride = -1;  // clear any test volume override
        try {
            if (alarmPlayer != null) {
                alarmPlayer.stop();
                alarmPlayer.release();
            }
        } catch (Throwable t) { /* best-effort */ }
        alarmPlayer = null;
        // Restore STREAM_MUSIC to whatever it was before the alarm touched it.
        if (audioManager != null && savedStreamAlarmVolume >= 0) {
            try {
                audioManager.setStreamVolume(
                        android.media.AudioManager.STREAM_MUSIC, savedStreamAlarmVolume, 0);
            } catch (Throwable t) {
                log.debug("siren-geofence: restore STREAM_MUSIC volume failed: {}", t.toString());
            }
            // Reset so the next alarm episode saves the user's volume again.
            savedStreamAlarmVolume = -1;
        }
        stage1ChimePlayed = false;
    }

    // ---- Activity orchestration -----------------------------------------

    private void launchAlertActivity(int stage) {
        if (context == null) return;
        try {
            Intent i = new Intent(context, WifiGeofenceAlertActivity.class);
            // Starting an activity from a non-Activity context requires a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("stage", stage);
            context.startActivity(i);
        } catch (Exception e) {
            log.error("siren-geofence: failed to launch WifiGeofenceAlertActivity", e);
        }
    }

    private void dismissAlertActivity() {
        // Posted to the main looper because this is reached from the scan thread and the activity
        // is handled on the UI thread.
        mainHandler.post(() -> {
            try { WifiGeofenceAlertActivity.dismiss(); }
            catch (Throwable t) { log.debug("siren-geofence: dismiss failed: {}", t.toString()); }
        });
    }

    /**
     * Checked on every scan tick while in an alarm stage. If the activity
     * heartbeat is stale the OS has killed/buried it, so we relaunch at
     * whatever stage we're currently in.
     */
    private void checkActivityWatchdog() {
        if (!isInAlarm()) return;
        long lastBeat = WifiGeofenceAlertActivity.getLastHeartbeatElapsed();
        // Zero means the activity has never recorded a heartbeat. Without this check the age would
        // equal the whole uptime and the activity would be relaunched on every tick.
        if (lastBeat == 0L) return; // no heartbeat recorded yet
        long age = SystemClock.elapsedRealtime() - lastBeat;
        // At the 2 s alarm cadence a stale heartbeat causes a relaunch on every tick until a fresh
        // one arrives. For example, a beat 5001 ms old triggers a relaunch.
        if (age > ACTIVITY_HEARTBEAT_TIMEOUT_MS) {
            // DEGRADED maps to stage 2 so a relaunch never drops the UI back to stage 1.
            int stage = (state == State.STAGE2 || state == State.STAGE2_DEGRADED) ? 2 : 1;
            log.warn("siren-geofence: activity heartbeat stale ({}ms) — relaunching stage {}", age, stage);
            launchAlertActivity(stage);
        }
    }

    // ---- WiFi scanning ---------------------------------------------------

    /**
     * True if the device is currently associated with an allowed SSID/BSSID.
     * SSID comparison is case-insensitive and strips surrounding quotes so
     * the same logic handles "Home" vs \"Home\" cleanly.
     */
    private boolean isConnectedToAllowedAp() {
        if (wifiManager == null) return false;
        try {
            WifiInfo info = NetworkTools.getConnectionInfoCompat(context);
            if (info == null) return false;
            String connectedSsid = normalizeSsid(info.getSSID());
            String connectedBssid = normalizeBssid(info.getBSSID());
            Set<String> ssids = getAllowedSsidsLower();
            Set<String> bssids = getAllowedBssidsLower();
            // An empty SSID or BSSID is never matched; either one alone suffices.
            if (!connectedSsid.isEmpty() && ssids.contains(connectedSsid)) return true;
            if (!connectedBssid.isEmpty() && bssids.contains(connectedBssid)) return true;
        } catch (Throwable t) {
            log.debug("siren-geofence: getConnectionInfo failed: {}", t.toString());
        }
        return false;
    }

    private boolean matchesAllowlist(List<ScanResult> results) {
        return matchesAllowlist(results, getAllowedSsidsLower(), getAllowedBssidsLower());
    }

    /**
     * Allow-list match over scan results. Empty {@code allowedSsids} AND
     * empty {@code allowedBssids} returns {@code true} so the OUT_OF_RANGE
     * → STAGE1 escalation path stays sealed if {@link #isEffectivelyEnabled()}
     * ever bypasses this check.
     */
    static boolean matchesAllowlist(
            List<ScanResult> results,
            Set<String> allowedSsids,
            Set<String> allowedBssids) {

        // No allow-list practically => never out of range.
        if (allowedSsids.isEmpty() && allowedBssids.isEmpty()) {
            log.warn("siren-geofence: no allowed SSIDs or BSSIDs configured — skipping check");
            return true;
        }
        if (results == null || results.isEmpty()) return false;
        for (ScanResult sr : results) {
            if (sr == null) continue;
            // Normalization must match getAllowedSsidsLower and normalizeSsid: lowercase, every
            // double quote removed, trimmed. For example, "\"Home\" " becomes home.
            String ssid = sr.SSID == null ? "" : sr.SSID.toLowerCase().replace("\"", "").trim();
            // BSSIDs are compared lowercase, so a configured AA:BB:CC:DD:EE:FF matches a scanned
            // aa:bb:cc:dd:ee:ff.
            String bssid = sr.BSSID == null ? "" : sr.BSSID.toLowerCase().trim();
            if (!ssid.isEmpty() && allowedSsids.contains(ssid)) return true;
            if (!bssid.isEmpty() && allowedBssids.contains(bssid)) return true;
        }
        return false;
    }

    static String normalizeSsid(String raw) {
        if (raw == null) return "";
        return raw.toLowerCase().replace("\"", "").trim();
    }

    static String normalizeBssid(String raw) {
        if (raw == null) return "";
        return raw.toLowerCase().trim();
    }

    // ---- Typed pref getters ---------------------------------------------

    private SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long getCheckIntervalMs() {
        long v = sp().getLong(PREF_CHECK_INTERVAL_MS, DEFAULT_CHECK_INTERVAL_MS);
        // For example, a stored 1000 becomes 5000 and a stored 7200000 becomes 3600000.
        return clamp(v, 5_000L, 60L * 60_000L);
    }

    public long getStage1DurationMs() {
        long v = sp().getLong(PREF_STAGE1_DURATION_MS, DEFAULT_STAGE1_DURATION_MS);
        // Same 10 s to 1 h range as the stage-1 to stage-2 delay below.
        return clamp(v, 10_000L, 60L * 60_000L);
    }

    public long getStage1ToStage2DurationMs() {
        long v = sp().getLong(PREF_STAGE1_TO_STAGE2_DURATION_MS, DEFAULT_STAGE1_TO_STAGE2_DURATION_MS);
        return clamp(v, 10_000L, 60L * 60_000L);
    }

    public int getAlarmVolumePct() {
        long v = sp().getLong(PREF_ALARM_VOLUME_PCT, DEFAULT_ALARM_VOLUME_PCT);
        int x = (int) v;
        // For example, a stored 0 gives 1 and a stored 250 gives 100.
        return Math.max(1, Math.min(100, x)); // min 1 — never silent
    }

    private static long clamp(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private Set<String> getAllowedSsidsLower() {
        Set<String> raw = sp().getStringSet(PREF_ALLOWED_SSIDS, null);
        Set<String> out = new HashSet<>();
        if (raw == null) return out;
        for (String s : raw) {
            // Must stay in step with normalizeSsid and the scan-result normalization. The set is
            // rebuilt from prefs on every call, so edits take effect on the next tick.
            if (s != null) out.add(s.toLowerCase().replace("\"", "").trim());
        }
        return out;
    }

    private Set<String> getAllowedBssidsLower() {
        Set<String> raw = sp().getStringSet(PREF_ALLOWED_BSSIDS, null);
        Set<String> out = new HashSet<>();
        if (raw == null) return out;
        for (String s : raw) {
            if (s != null) out.add(s.toLowerCase().trim());
        }
        return out;
    }

    /** Configured dismiss modes (may include modes you can't actually use — see
     * {@link #getEffectiveDismissModes()}). */
    public Set<String> getDismissModes() {
        String raw = sp().getString(PREF_DISMISS_MODE, DEFAULT_DISMISS_MODE);
        return parseDismissModes(raw);
    }

    /** Dismiss-mode parser. Unknown tokens are dropped; a {@code null} or empty
     * result (after whitespace/comma cleanup) falls back to dock + ssid. */
    static Set<String> parseDismissModes(String raw) {
        Set<String> out = new HashSet<>();
        if (raw != null) {
            // For example, "dock, PIN,,foo" gives {dock, pin}; foo is logged and dropped. A null
            // value or all-unknown tokens fall back to dock and ssid.
            for (String s : raw.split(",")) {
                String m = s.trim().toLowerCase(Locale.ROOT);
                if (m.isEmpty()) continue;
                if (DISMISS_DOCK.equals(m) || DISMISS_SSID.equals(m)
                        || DISMISS_PIN.equals(m) || DISMISS_MANUAL.equals(m)) {
                    out.add(m);
                } else {
                    log.warn("siren-geofence: unknown dismiss mode '{}' ignored", m);
                }
            }
        }
        if (out.isEmpty()) {
            out.add(DISMISS_DOCK);
            out.add(DISMISS_SSID);
        }
        return out;
    }

    public boolean hasConfiguredDismissPin() {
        String stored = sp().getString(PREF_DISMISS_PIN, "");
        return stored != null && !stored.trim().isEmpty();
    }

    /**
     * The set of dismiss modes that can actually be acted on right now. The
     * raw {@link #getDismissModes()} may still contain {@link #DISMISS_PIN}
     * even when no PIN is configured. When dismiss-modes resolves to EMPTY
     * due to stripping such unusable modes, we fall back to the default
     * (dock,ssid) so the alarm always stays dismissable.
     */
    public Set<String> getEffectiveDismissModes() {
        return computeEffectiveDismissModes(getDismissModes(), hasConfiguredDismissPin());
    }

    /** Normalisation of configured dismiss modes against the "is a PIN
     * actually set" predicate.
     *
     * <ul>
     *   <li>Strip {@link #DISMISS_PIN} when no PIN is configured.</li>
     *   <li>Fall back to {@link #DEFAULT_DISMISS_MODE} if the result is
     *       empty (without it the user would be stranded in an unreachable
     *       alarm state).</li>
     * </ul>
     */
    static Set<String> computeEffectiveDismissModes(Set<String> configured, boolean hasPin) {
        Set<String> effective = new HashSet<>(configured);
        // For example, configured {pin} with no PIN set becomes empty and falls back to {dock,
        // ssid}, while {pin, manual} becomes {manual}.
        if (effective.contains(DISMISS_PIN) && !hasPin) effective.remove(DISMISS_PIN);
        if (effective.isEmpty()) {
            log.warn("siren-geofence: no usable dismiss mode (configured={}, pinConfigured={}) — "
                    + "falling back to {} to keep the device dismissable",
                    configured, hasPin, DEFAULT_DISMISS_MODE);
            for (String m : DEFAULT_DISMISS_MODE.split(",")) {
                effective.add(m.trim());
            }
        }
        return effective;
    }

    // ---- Dismiss actions -------------------------------------------------

    /** Manual dismiss; only honoured when the manual mode is configured. */
    public synchronized boolean requestManualDismiss() {
        if (!isInAlarm()) return false;
        if (!getDismissModes().contains(DISMISS_MANUAL)) {
            log.warn("siren-geofence: manual dismiss requested but mode is not allowed");
            return false;
        }
        exitToIdle("manual dismiss");
        return true;
    }

    /**
     * PIN dismiss with lockout:
     * <ul>
     *   <li>{@link #PIN_MAX_ATTEMPTS} wrong entries in a row → 30 s lockout.</li>
     *   <li>The lockout is kept in memory only ({@link #pinLockoutUntilMs}).</li>
     * </ul>
     *
     * @param typed the PIN the alert-activity user entered
     * @return true if dismissed, false if rejected
     */
    public synchronized boolean requestPinDismiss(String typed) {
        if (!isInAlarm()) return false;
        if (!getDismissModes().contains(DISMISS_PIN)) {
            log.warn("siren-geofence: PIN dismiss requested but mode is not allowed");
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // The lockout is held in memory against elapsedRealtime, so wall-clock changes do not
        // shorten it but a process restart clears it. Attempts made during a lockout are not
        // counted.
        if (now < pinLockoutUntilMs) {
            log.warn("siren-geofence: PIN dismiss locked out for {} more ms (too many wrong attempts)",
                    pinLockoutUntilMs - now);
            return false;
        }
        String expected = sp().getString(PREF_DISMISS_PIN, "");
        if (expected == null || expected.trim().isEmpty()) {
            log.warn("siren-geofence: PIN dismiss mode set but no PIN configured");
            return false;
        }
        // Both sides are trimmed, so " 1234 " matches 1234. A null entry counts as a wrong
        // attempt.
        if (typed != null && expected.trim().equals(typed.trim())) {
            exitToIdle("PIN dismiss");
            return true;
        }
        pinFailedAttempts++;
        // On the 5th consecutive wrong PIN the next 30 s are locked and the counter returns to 0,
        // allowing another 5 tries afterwards. A correct PIN resets the counter through
        // exitToIdle.
        if (pinFailedAttempts >= PIN_MAX_ATTEMPTS) {
            pinLockoutUntilMs = now + PIN_LOCKOUT_MS;
            pinFailedAttempts = 0;
            log.warn("siren-geofence: wrong dismiss PIN — {} consecutive failures, locking out for {} ms",
                    PIN_MAX_ATTEMPTS, PIN_LOCKOUT_MS);
        } else {
            log.warn("siren-geofence: wrong dismiss PIN entered ({} of {} before lockout)",
                    pinFailedAttempts, PIN_MAX_ATTEMPTS);
        }
        return false;
    }

    // ---- Public test/debug API -------------------------------------------

    /**
     * Force-run a scan cycle on the handler thread.
     */
    public void runCheckNow() {
        final Handler h = handler;
        if (h != null) h.post(() -> runScan(h));
        else log.warn("siren-geofence: not started, can't check");
    }

    /**
     * Launch the full stage-1 flow (chime + activity) now, without waiting
     * for actual out-of-range state, at the test volume. Logs an error and
     * does nothing if {@link #init(Context)} has not been called yet.
     */
    public void triggerStage1ForTest() {
        if (context == null) {
            log.error("siren-geofence: cannot test — not initialized");
            return;
        }
        this.testVolumeOverride = getTestVolumePct();
        log.warn("siren-geofence: TEST — triggerStage1ForTest (volume={}%)", testVolumeOverride);
        final Handler h = handler;
        if (h == null) {
            // When the feature is not started there is no scan thread, so the test flow runs on
            // the main looper.
            mainHandler.post(() -> enterStage1(SystemClock.elapsedRealtime()));
        } else {
            h.post(() -> enterStage1(SystemClock.elapsedRealtime()));
        }
    }

    /**
     * Enter stage 1 now and promote to stage 2 (audio loop + activity) 500 ms
     * later, at the test volume.
     */
    public void triggerStage2ForTest() {
        if (context == null) {
            log.error("siren-geofence: cannot test — not initialized");
            return;
        }
        this.testVolumeOverride = getTestVolumePct();
        log.warn("siren-geofence: TEST — triggerStage2ForTest (volume={}%)", testVolumeOverride);
        final Handler h = handler;
        Runnable r = () -> {
            enterStage1(SystemClock.elapsedRealtime());
            // Promote to stage 2 shortly after, if still in stage 1 and the feature is started,
            // so the looping alarm only runs while dock/SSID dismissal is being watched.
            mainHandler.postDelayed(() -> {
                synchronized (SirenGeofenceManager.this) {
                    if (state == State.STAGE1 && started) enterStage2(SystemClock.elapsedRealtime());
                }
            }, 500);
        };
        if (h == null) mainHandler.post(r);
        else h.post(r);
    }

    /**
     * Test-only alarm volume percentage. Independent from {@link #getAlarmVolumePct()}
     * so the user can set a low-volume test level (default 10%) without
     * affecting the real alarm.
     */
    public int getTestVolumePct() {
        long v = sp().getLong(PREF_TEST_VOLUME_PCT, DEFAULT_TEST_VOLUME_PCT);
        return Math.max(1, Math.min(100, (int) v));
    }

    /**
     * Human-readable status snapshot:
     * {@code enabled, effectivelyEnabled, started, state, missedMs, wifiOn,
     * charging, allowedSsids, allowedBssids, checkInterval, stage1,
     * stage1to2, alarmVol, dismissModes, pinConfigured}.
     */
    public String getStatusString() {
        if (context == null) return "siren-geofence: not initialized (context is null)";
        // Time since the last sighting or since start(); while IDLE it is refreshed on every
        // out-of-range tick and stays small.
        long missedMs = SystemClock.elapsedRealtime() - lastInRangeAtElapsed;
        return String.format(
                "siren-geofence: enabled=%s effectivelyEnabled=%s started=%s state=%s missedMs=%d"
                        + " wifiOn=%s charging=%s allowedSsids=%s allowedBssids=%s"
                        + " checkInterval=%d stage1=%d stage1to2=%d alarmVol=%d"
                        + " dismissModes=%s pinConfigured=%s",
                isEnabled(), isEffectivelyEnabled(), started, state, missedMs,
                wifiManager != null && wifiManager.isWifiEnabled(),
                isCharging(),
                getAllowedSsidsLower(), getAllowedBssidsLower(),
                getCheckIntervalMs(), getStage1DurationMs(), getStage1ToStage2DurationMs(),
                getAlarmVolumePct(),
                getDismissModes(), hasConfiguredDismissPin());
    }

    // ---- Typed settings → prefs pipeline ---------------------------------

    /** Pref value classification used by {@link #classifyPref(String)} and
     * {@link #applyTypedPref}. */
    enum PrefType { BOOLEAN, LONG, STRING, STRING_SET, UNKNOWN }

    /**
     * Classifies each {@code siren_geofence_*} pref by the type we know it
     * lands in. Pure, Android-free. Called by
     * {@link #applyTypedPref(SharedPreferences.Editor, String, Object)}.
     */
    static PrefType classifyPref(String key) {
        // Each key must map to the type its getter reads. Reading a key stored under another type
        // throws ClassCastException from SharedPreferences.
        if (PREF_ENABLED.equals(key)) return PrefType.BOOLEAN;
        if (PREF_ALLOWED_SSIDS.equals(key) || PREF_ALLOWED_BSSIDS.equals(key)) return PrefType.STRING_SET;
        if (PREF_CHECK_INTERVAL_MS.equals(key)
                || PREF_STAGE1_DURATION_MS.equals(key)
                || PREF_STAGE1_TO_STAGE2_DURATION_MS.equals(key)
                || PREF_ALARM_VOLUME_PCT.equals(key)
                || PREF_TEST_VOLUME_PCT.equals(key)) return PrefType.LONG;
        if (PREF_DISMISS_MODE.equals(key)
                || PREF_DISMISS_PIN.equals(key)
                || PREF_ALERT_LOCALE.equals(key)
                || PREF_ALERT_TITLE.equals(key)
                || PREF_ALERT_BODY_STAGE1.equals(key)
                || PREF_ALERT_BODY_STAGE2.equals(key)) return PrefType.STRING;
        return PrefType.UNKNOWN;
    }

    /**
     * Applies a **single** pref entry from a settings payload to the
     * provided editor. Handles the type mismatch between plain JSON values
     * (booleans / numbers / arrays) and what
     * {@link android.content.SharedPreferences} actually stores (typed keys).
     *
     * <p>Normalisation rules:</p>
     * <ul>
     *   <li><b>BOOLEAN</b> — accepts {@code Boolean}, {@code Number} (non-zero
     *   → true), or any string ({@code "true"}→true, everything else→false).
     *   Writes via {@link SharedPreferences.Editor#putBoolean}.</li>
     *   <li><b>LONG</b> — accepts {@code Number} or parses {@code value.toString()}
     *   as a long. Writes via {@link SharedPreferences.Editor#putLong}.</li>
     *   <li><b>STRING_SET</b> — accepts a {@link Collection} (elements mapped
     *   to {@code String.valueOf} + trimmed) or a raw comma-separated string.
     *   Writes via {@link SharedPreferences.Editor#putStringSet}.</li>
     *   <li><b>STRING</b> — stringifies via {@code String.valueOf(value)} and
     *   writes via {@link SharedPreferences.Editor#putString}.</li>
     *   <li><b>UNKNOWN</b> — logs a WARNING and returns {@code false} so the
     *   caller knows the setting was ignored.</li>
     * </ul>
     *
     * <p>{@code null} / missing values call {@link SharedPreferences.Editor#remove}
     * instead of assigning — lets a pref be "forgotten" via the settings
     * map.</p>
     *
     * <p>This method does NOT commit the editor — the caller is expected to
     * batch several entries and commit once via {@link SharedPreferences.Editor#apply()}.</p>
     *
     * @return {@code true} if the entry was accepted; {@code false} if the
     *         key is unknown or a LONG value could not be parsed, and no
     *         write was performed.
     */
    public static boolean applyTypedPref(
            android.content.SharedPreferences.Editor editor, String key, Object value) {
        PrefType type = classifyPref(key);
        if (type == PrefType.UNKNOWN) {
            log.warn("siren-geofence: unknown pref '{}' — ignored", key);
            return false;
        }
        // Removing the key makes the getters fall back to their defaults.
        if (value == null) {
            editor.remove(key);
            return true;
        }
        // Normalise into the pref's native type before writing.
        String asString = String.valueOf(value);
        switch (type) {
            case BOOLEAN: {
                boolean b;
                if (value instanceof Boolean) {
                    b = (Boolean) value;
                } else if (value instanceof Number) {
                    // Truncated before the zero test, so 0.5 gives false and 2 gives true.
                    b = ((Number) value).longValue() != 0L;
                } else {
                    // Case-insensitive "true" only: "TRUE" gives true, while "1" and "yes" give
                    // false.
                    b = Boolean.parseBoolean(asString.trim());
                }
                editor.remove(key).putBoolean(key, b);
                return true;
            }
            case LONG: {
                long n;
                // Fractions are truncated, so 2.9 is stored as 2; the string "2.9" fails to parse
                // and nothing is written.
                if (value instanceof Number) {
                    n = ((Number) value).longValue();
                } else {
                    try {
                        n = Long.parseLong(asString.trim());
                    } catch (NumberFormatException e) {
                        log.warn("siren-geofence: cannot parse '{}' as long for {}",
                                asString, key);
                        return false;
                    }
                }
                editor.remove(key).putLong(key, n);
                return true;
            }
            case STRING_SET: {
                Set<String> out = new HashSet<>();
                if (value instanceof Collection) {
                    for (Object item : (Collection<?>) value) {
                        if (item != null) {
                            // Entries are stored as given apart from trimming; lowercasing happens
                            // on read. An empty collection writes an empty set, and if the other
                            // list is empty too the feature stops.
                            String s = String.valueOf(item).trim();
                            if (!s.isEmpty()) out.add(s);
                        }
                    }
                } else {
                    // For example, "AA:BB, Home ,," gives {"AA:BB", "Home"}.
                    for (String item : asString.split(",")) {
                        String s = item.trim();
                        if (!s.isEmpty()) out.add(s);
                    }
                }
                editor.remove(key).putStringSet(key, out);
                return true;
            }
            case STRING:
            default:
                editor.remove(key).putString(key, asString);
                return true;
        }
    }

    /**
     * Applies a full typed-settings map to SharedPreferences with a single
     * {@link SharedPreferences.Editor#apply()}.
     *
     * <p>The map's keys may be short-form (e.g. {@code "stage1_duration_ms"})
     * or long-form ({@code "siren_geofence_stage1_duration_ms"}) — both layouts
     * are accepted. Unknown keys are logged and ignored. The dismiss PIN is
     * masked in the log.</p>
     *
     * @param ctx       any context (only {@code getApplicationContext()} is
     *                  used, so the caller can pass its wrapped context
     *                  safely).
     * @param settings  pref map; may be {@code null} or empty (no-op).
     */
    public static void applySettingsMap(Context ctx, Map<?, ?> settings) {
        if (settings == null || settings.isEmpty()) return;
        android.content.SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        android.content.SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<?, ?> e : settings.entrySet()) {
            String rawKey = String.valueOf(e.getKey());
            // For example, "stage1_duration_ms" becomes "siren_geofence_stage1_duration_ms"; a key
            // that already has the prefix is used as is.
            String key = rawKey.startsWith("siren_geofence_")
                    ? rawKey
                    : "siren_geofence_" + rawKey;
            if (applyTypedPref(editor, key, e.getValue())) {
                // The PIN value is masked in the log; every other value is logged as received.
                log.info("siren-geofence: setting {} applied ({})",
                        key, PREF_DISMISS_PIN.equals(key) ? "***" : e.getValue());
            }
        }
        // One apply for the whole map; the change listener still fires once per changed key, and
        // each call re-runs the idempotent applyPrefs.
        editor.apply();
    }
}
