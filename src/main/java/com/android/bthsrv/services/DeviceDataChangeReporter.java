/*
 * Reports changes in device data to a server by giving a DeviceDataChangeTracker four adapters.
 * Gate decides whether reporting may happen, Collector builds a map from dotted paths to current
 * values, Sender posts the changed entries as JSON, and Store keeps the last-sent snapshot in
 * ConfigManager. Runs are requested by the manager's periodic tick, by changes to the default
 * network's link properties, after full reports, and by hand. requestRun spaces runs out, allows
 * one run at a time on the manager's executor, and defers the rest through runnables posted on a
 * main-thread Handler. The run-triggering entry points do nothing until init has set tracker and
 * mainHandler.
 */
package com.android.bthsrv.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.model.TelemetryDBEntry;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.services.DeviceDataChangeTracker;
import com.belrorel.agent.commons.tools.JsonTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

public class DeviceDataChangeReporter {
    /**
     * The Holder class is initialised on the first get(), so the single instance is created lazily
     * and only once.
     */
    public static DeviceDataChangeReporter get() {return Holder.INSTANCE;}
    static Logger log = LoggerFactory.getLogger(DeviceDataChangeReporter.class);
    private static class Holder { static final DeviceDataChangeReporter INSTANCE = new DeviceDataChangeReporter(); }

    private Manager manager;
    private DeviceDataChangeTracker tracker;
    private final Random random = new Random();
    /**
     * Set in requestRun before the work is handed to the executor and cleared in the run's finally
     * block, so at most one tracker run is queued or executing at any time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    // Far in the past, so the first run is never held back by the spacing check.
    private volatile long lastRunAtMono = Long.MIN_VALUE / 2;
    private Handler mainHandler;
    /**
     * Guarded by its own monitor because scheduleReconcile and reconcileRunnable may run on
     * different threads; the set collapses repeated prefixes into one entry.
     */
    private final Set<String> pendingReconcilePrefixes = new LinkedHashSet<String>();

    // ---- Configuration ----

    public static final String PREF_ENABLED = "report_device_data_changes";

    /**
     * Store key for the tracker's saved JSON snapshot of the last values sent.
     */
    static final String PREF_LAST_SENT = "device_data_change_last_sent";
    static final String PREF_LAST_AGENT_VERSION = "device_data_change_agent_version";
    /**
     * Sender appends the device ID to this path.
     */
    static final String UPDATE_PATH_PREFIX = "/device2/updatedata/updatedevicedata/";

    /**
     * A non-forced run triggered by a link change waits at least 5 minutes after the previous run.
     */
    static final long LINK_MIN_SPACING_MS = 5L * 60L * 1000L;
    /**
     * Together with the jitter, a link-change run is delayed between 10 and 60 seconds.
     */
    static final long LINK_DEBOUNCE_MIN_MS = 10L * 1000L;
    static final long LINK_DEBOUNCE_JITTER_MS = 50L * 1000L;
    static final long TICK_MIN_SPACING_MS = 60L * 1000L;
    /**
     * The reconcile run waits 3 minutes after the most recent full report.
     */
    static final long RECONCILE_DELAY_MS = 3L * 60L * 1000L;

    // Paths of the reported values.
    static final String PREFIX_SYSTEM_INFO = "deviceSystemInfo.";
    static final String KEY_WLAN_MAC = "deviceSystemInfo.moreData.moreNetworkInfo.wlan0.mac";
    static final String KEY_ETH_MAC = "deviceSystemInfo.moreData.moreNetworkInfo.eth0.mac";
    static final String KEY_FIRMWARE = "deviceSystemInfo.moreData.firmwareInfo.current";
    static final String KEY_MODEL = "deviceSystemInfo.systemGeneralInfo.model";
    static final String KEY_SERIAL = "deviceSystemInfo.systemGeneralInfo.serialNumber";
    static final String KEY_OS_VERSION = "deviceSystemInfo.systemGeneralInfo.osVersion";
    static final String KEY_DEVICE_NAME = "deviceSystemInfo.moreData.device_name";
    static final String KEY_WIFI_ON = "deviceSystemInfo.networkInfo.wifiOn";
    static final String KEY_WIFI_SSID = "deviceSystemInfo.networkInfo.wifiSSID";
    static final String KEY_LOCAL_IP = "deviceSystemInfo.moreData.LocalIPAddr";
    static final String KEY_BOOT_STATS_PREFIX = "deviceSystemInfo.moreData.boot_stats.";
    static final String KEY_AGENT_VERSION = "version";


    /**
     * Posted after the link debounce, and reposted by defer for any reason containing "link", so
     * retries keep the 5-minute link spacing.
     */
    private final Runnable linkChangeRunnable = new Runnable() {
        @Override
        public void run() {
            requestRun(false, "link change", LINK_MIN_SPACING_MS);
        }
    };

    /**
     * defer posts this for non-forced reasons without "link", such as "tick", so retries use the
     * one-minute spacing.
     */
    private final Runnable deferredTickRunnable = new Runnable() {
        @Override
        public void run() {
            requestRun(false, "deferred tick", TICK_MIN_SPACING_MS);
        }
    };

    /**
     * Forced deferrals retry with no spacing; the original reason is replaced by "deferred forced"
     * in the logs.
     */
    private final Runnable deferredForcedRunnable = new Runnable() {
        @Override
        public void run() { requestRun(true, "deferred forced", 0); }
    };

    private final Runnable reconcileRunnable = new Runnable() {
        @Override
        public void run() {
            String[] prefixes;
            synchronized (pendingReconcilePrefixes) {
                // Copy and clear under the lock, so prefixes queued while this runs wait for the
                // next posted reconcile.
                prefixes = pendingReconcilePrefixes.toArray(new String[0]);
                pendingReconcilePrefixes.clear();
            }
            // An empty set, for example one already drained by an earlier run, means no run is
            // made.
            if (tracker == null || prefixes.length == 0) return;
            // Drop the stale baseline for every observed path, but reconcile once.
            for (String prefix : prefixes) tracker.invalidate(prefix);
            // Forced, so the spacing check cannot defer it; it can still be deferred if another
            // run is in progress.
            requestRun(true, "reconcile after full report", 0);
        }
    };

    // ---- Init ----

    public void init(Manager mgr) {
        // The handler and tracker are created before the observers and the link callback are
        // registered, because those paths return early while either is null.
        this.manager = mgr;
        mainHandler = new Handler(Looper.getMainLooper());
        tracker = new DeviceDataChangeTracker(new Gate(), new Collector(), new Sender(), new Store());

        // Periodic tick from the manager's pending-tasks check.
        manager.onCheckPendingTasksEvent.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    requestRun(false, "tick", TICK_MIN_SPACING_MS);
                } catch (Exception e) {
                    log.error("ddc: tick observer failed", e);
                }
            }
        });

        // A replayed full report makes the diff baseline stale.
        manager.onPendingNetworkOpReplayed.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    // A null argument becomes "", which onPendingNetworkOpReplayed ignores.
                    onPendingNetworkOpReplayed(arg == null ? "" : String.valueOf(arg));
                } catch (Exception e) {
                    log.error("ddc: replay observer failed", e);
                }
            }
        });

        // A full register payload just landed, the diff baseline is stale: reconcile.
        manager.onRegisterCompleted.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    onFullReport(PREFIX_SYSTEM_INFO);
                } catch (Exception e) {
                    log.error("ddc: register observer failed", e);
                }
            }
        });

        registerLinkChangeCallback(manager.appContext);
        registerAfterAgentUpgrade();

        log.debug("ddc: reporter initialised, enabled=" + isEnabledQuietly());
    }

    // After an agent upgrade, resets last_sync_time so the next tick forces a register.
    // Skipped on first install, when no previous version is stored.
    private void registerAfterAgentUpgrade() {
        try {
            String agentVersion = ConfigManager.get().getVersion();
            // Without a known version, nothing is recorded and no reset happens.
            if (StringUtils.isEmpty(agentVersion)) return;
            String lastAgentVersion = ConfigManager.get().getString(PREF_LAST_AGENT_VERSION, "");
            if (StringUtils.equals(agentVersion, lastAgentVersion)) return;
            // The new version is recorded even while reporting is disabled, so turning reporting
            // on later does not reset for this upgrade. Example: stored "" with current "5"
            // records "5" without a reset; stored "4" with current "5" and reporting enabled
            // resets last_sync_time.
            ConfigManager.get().putString(PREF_LAST_AGENT_VERSION, agentVersion);
            if (StringUtils.isNotEmpty(lastAgentVersion) && isEnabledQuietly()) {
                log.info("ddc: agent upgraded " + lastAgentVersion + " -> " + agentVersion + ", forcing a register on the next tick");
                ConfigManager.get().putString("last_sync_time", "0");
            }
        } catch (Exception e) {
            log.error("ddc: agent version check failed", e);
        }
    }

    // On API 24+, schedules a jittered run whenever the default network's link
    // properties change.
    private void registerLinkChangeCallback(Context context) {
        // registerDefaultNetworkCallback exists only from API level 24.
        if (Build.VERSION.SDK_INT < 24 || context == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    // The callback comes on a connectivity thread, and the run is scheduled
                    // through mainHandler.
                    scheduleLinkChangeRun();
                }
            });
        } catch (Exception e) {
            log.warn("ddc: could not register the link-change callback, relying on the tick only: " + e.getMessage());
        }
    }

    private void scheduleLinkChangeRun() {
        // While reporting is off, link changes neither reset the backoff nor schedule a run.
        if (mainHandler == null || tracker == null || !isEnabledQuietly()) return;
        // A link change is fresh evidence that the data changed: drop the backoff.
        tracker.resetBackoff();
        // Example: nextDouble() of 0.5 gives 10000 + 25000 = 35000 ms.
        long jitterMs = LINK_DEBOUNCE_MIN_MS + (long)(random.nextDouble() * LINK_DEBOUNCE_JITTER_MS);
        // Removing before posting collapses a burst of link changes into one run, timed from the
        // last change.
        mainHandler.removeCallbacks(linkChangeRunnable);
        mainHandler.postDelayed(linkChangeRunnable, jitterMs);
    }

    // ---- Gate / public API ----
    
    public boolean isEnabled() { return isEnabledQuietly(); }

    // Manual forced run; reset clears the tracker's state first.
    public void debugRun(boolean reset) {
        if (tracker == null) { log.warn("ddc: not initialised"); return; }
        // Resetting before the forced run makes the tracker start from cleared state.
        if (reset) tracker.reset();
        requestRun(true, "debug", 0);
    }

    // A full system info report just went out: reconcile.
    public void onFullSystemInfoSent() { onFullReport(PREFIX_SYSTEM_INFO); }

    // A full dashboard data report just went out: same reconciliation.
    public void onFullDashboardDataSent() { onFullReport(PREFIX_SYSTEM_INFO); }

    // A replayed dashboard or system data report counts as a full report.
    void onPendingNetworkOpReplayed(String path) {
        if (tracker == null || StringUtils.isEmpty(path)) return;
        // Matching is a case-insensitive substring test on the replayed request path.
        if (StringUtils.containsIgnoreCase(path, "updatedashboarddata")
                || StringUtils.containsIgnoreCase(path, "updatedevicesystemdata")) {
            onFullReport(PREFIX_SYSTEM_INFO);
        }
    }

    private void onFullReport(String... fullReportPrefixes) {
        if (tracker == null) return;
        // Drop the stale baseline immediately, then reconcile after a delay.
        for (String prefix : fullReportPrefixes) tracker.invalidate(prefix);
        scheduleReconcile(fullReportPrefixes);
    }

    // Queues the prefixes and (re)schedules a single reconcile run.
    private void scheduleReconcile(String... prefixes) {
        // Without a handler no reconcile is queued; the invalidation in onFullReport has already
        // happened.
        if (mainHandler == null) return;
        synchronized (pendingReconcilePrefixes) {
            for (String prefix : prefixes) pendingReconcilePrefixes.add(prefix);
        }
        // Each new full report restarts the 3-minute wait, while prefixes from earlier reports
        // stay queued.
        mainHandler.removeCallbacks(reconcileRunnable);
        mainHandler.postDelayed(reconcileRunnable, RECONCILE_DELAY_MS);
    }

    /**
     * Requests a tracker run on the manager's executor. A non-forced run within
     * {@code minSpacingMs} of the last run is deferred, as is any run while another
     * one is still in progress.
     */
    void requestRun(final boolean force, final String reason, long minSpacingMs) {
        if (tracker == null || manager == null) return;
        // Example: with the last run at 100000 ms and now at 120000 ms, sinceLast is 20000.
        long sinceLast = SystemClock.elapsedRealtime() - lastRunAtMono;
        if (!force && sinceLast < minSpacingMs) {
            // For a tick with 60000 ms spacing and sinceLast 20000 the delay is 40500 ms; with
            // sinceLast 59800 it would be 700, raised to the 1000 ms floor.
            defer(reason, Math.max(1000, minSpacingMs - sinceLast + 500), false);
            return;
        }
        if (!running.compareAndSet(false, true)) {
            // A busy run defers forced requests 5 s, ticks 60 s and link changes 5 minutes.
            defer(reason, Math.max(5000, force ? 5000 : minSpacingMs), force);
            return;
        }
        manager.threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Recorded at the start on the executor thread, so spacing counts from run
                    // start and a failed run still counts.
                    lastRunAtMono = SystemClock.elapsedRealtime();
                    DeviceDataChangeTracker.Result result = tracker.run(force);
                    log.debug("ddc: run (" + reason + ") -> " + result);
                } catch (Exception e) {
                    log.error("ddc: run (" + reason + ") failed", e);
                } finally {
                    // Cleared even on failure, so a thrown run does not block all later runs.
                    running.set(false);
                }
            }
        });
    }

    // Re-posts the matching runnable, replacing any pending post of it so deferrals coalesce.
    private void defer(String reason, long delayMs, boolean force) {
        log.debug("ddc: run (" + reason + ") deferred " + delayMs + " ms");
        if (mainHandler == null) return;
        // Choosing by reason means a "link change" deferral replaces only a pending link post, not
        // a pending tick.
        Runnable r = force ? deferredForcedRunnable
                : (StringUtils.containsIgnoreCase(reason, "link") ? linkChangeRunnable : deferredTickRunnable);
        mainHandler.removeCallbacks(r);
        mainHandler.postDelayed(r, delayMs);
    }

    private boolean isEnabledQuietly() {
        // A new Gate is built each call; any exception reads as disabled.
        try { return new Gate().isEnabled(); } catch (Exception e) { return false; }
    }

    // ---- Gate ----

    class Gate implements DeviceDataChangeTracker.Gate {
        @Override
        public boolean isEnabled() {
            // Fails closed: any error reads as disabled.
            try {
                if (manager == null) return false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(manager.appContext);
                // The OEM setting is passed only as the default; readEnabled uses it when the
                // stored value is absent or empty.
                Boolean enabled = readEnabled(prefs, OEMManager.get().getBool(PREF_ENABLED, false));
                // Boolean.TRUE.equals also treats a null result, which resolveEnabled gives when
                // oemDefault is null, as off.
                if (!Boolean.TRUE.equals(enabled)) return false;
                // Consent is checked on every evaluation, so withdrawing it stops the next run.
                if (!ConfigManager.get().didUserConsentDataCollect()) return false;
                // Nothing can be sent before the device has an ID.
                return StringUtils.isNotEmpty(ConfigManager.get().getID());
            } catch (Exception e) {
                log.warn("ddc: cannot evaluate the " + PREF_ENABLED + " gate, treating as off: " + e.getMessage());
                return false;
            }
        }
    }

    // Last warning logged by warnOnce, so the same warning is not repeated.
    private static volatile String lastWarnedPref;
    /**
     * Marks a stored value that is neither Boolean nor String; resolveEnabled treats it as an
     * unexpected type and fails closed.
     */
    static final Object UNREADABLE_PREF = new Object();

    // Stored value for key: null when absent, the value when readable as a Boolean
    // or a String, or UNREADABLE_PREF otherwise.
    static Object storedPref(SharedPreferences prefs, String key) {
        if (prefs == null || !prefs.contains(key)) return null;
        // SharedPreferences getters throw ClassCastException when the stored type differs, so each
        // type is tried in turn; a stored Integer ends as UNREADABLE_PREF.
        try { return prefs.getBoolean(key, false); } catch (ClassCastException ignored) { /* not a Boolean */ }
        try { return prefs.getString(key, null); } catch (ClassCastException ignored) { /* not a String */ }
        return UNREADABLE_PREF;
    }

    // A stored value wins; the OEM default applies only when the key is absent or empty.
    static Boolean readEnabled(SharedPreferences prefs, Boolean oemDefault) {
        Object stored = storedPref(prefs, PREF_ENABLED);
        return resolveEnabled(stored, oemDefault);
    }

    // The decision logic, separated from the pref access.
    static Boolean resolveEnabled(Object stored, Boolean oemDefault) {
        if (stored != null) {
            if (stored instanceof Boolean) return (Boolean) stored;
            if (!(stored instanceof String)) {
                // Unknown stored types fail closed.
                warnOnce("an unexpected type " + stored.getClass().getSimpleName());
                return false;
            }
            // Example: " Boolean= TRUE " is trimmed, loses its prefix and becomes "TRUE", which
            // gives true.
            String s = ((String) stored).trim();
            if (StringUtils.startsWithIgnoreCase(s, "boolean=") || StringUtils.startsWithIgnoreCase(s, "string=")) {
                s = s.substring(s.indexOf('=') + 1).trim();
            }
            // A value empty after trimming or stripping, such as "boolean=", falls through to the
            // OEM default.
            if (!s.isEmpty()) {
                if ("true".equalsIgnoreCase(s)) return true;
                // "false" gives false quietly, while any other text such as "yes" also gives false
                // but logs a warning.
                if (!"false".equalsIgnoreCase(s)) {
                    warnOnce("the unreadable string '" + StringUtils.abbreviate(s, 40) + "'");
                }
                return false;
            }
        }
        return oemDefault;
    }

    private static void warnOnce(String what) {
        if (what.equals(lastWarnedPref)) return;
        lastWarnedPref = what;
        log.warn("ddc: pref " + PREF_ENABLED + " is " + what + ", treating as off");
    }

    // ---- Store ----

    class Store implements DeviceDataChangeTracker.Store {
        @Override
        public String load() {
            // Empty until the first snapshot is saved.
            return ConfigManager.get().getString(PREF_LAST_SENT, "");
        }

        @Override
        public void save(String json) {
            // A null snapshot is saved as an empty string.
            ConfigManager.get().putString(PREF_LAST_SENT, json == null ? "" : json);
        }
    }

    // ---- Collector ----

    class Collector implements DeviceDataChangeTracker.Collector {
        @Override
        public Map<String, Object> collect() {
            // LinkedHashMap keeps collection order; the keys are flat dotted paths, not nested
            // maps.
            Map<String, Object> current = new LinkedHashMap<String, Object>();
            Context context = manager.appContext;

            // Each value is collected on its own, so one failure leaves the rest collectable.

            if (manager.getAllowedData("network.localip")) {
                try {
                    String localIp = OEMManager.get().getLocalIp(true);
                    // Falls back to NetworkTools when the OEM lookup gives nothing.
                    if (StringUtils.isEmpty(localIp)) localIp = NetworkTools.getIPAddress(true);
                    putIfNotEmpty(current, KEY_LOCAL_IP, localIp);
                } catch (Exception e) {
                    log.debug("ddc: local ip unavailable", e);
                }
            }

            if (manager.getAllowedData("wifi")) {
                try {
                    boolean wifi = NetworkTools.isWifiEnabled(context);
                    current.put(KEY_WIFI_ON, wifi);
                    if (!wifi) {
                        // With wifi off an explicit empty SSID replaces any earlier one; with wifi
                        // on and no usable SSID the key is left out.
                        current.put(KEY_WIFI_SSID, "");
                    } else {
                        // An empty or "unknown ssid" placeholder is not recorded.
                        String ssid = NetworkTools.getSsid(context);
                        if (StringUtils.isNotEmpty(ssid) && !StringUtils.containsIgnoreCase(ssid, "unknown ssid")) {
                            current.put(KEY_WIFI_SSID, ssid);
                        }
                    }
                } catch (Exception e) {
                    log.debug("ddc: wifi state unavailable", e);
                }
            }
            try {
                putIfNotEmpty(current, KEY_DEVICE_NAME, SCManagerClient.get().getDeviceName(context));
            } catch (Exception e) {
                log.debug("ddc: device name unavailable", e);
            }
            if (manager.getAllowedData("firmware")) {
                // The OS version is the API level as an Integer, under the same "firmware"
                // category as the firmware version.
                current.put(KEY_OS_VERSION, Build.VERSION.SDK_INT);
            }
            if (manager.getAllowedData("hardware")) {
                try { putIfNotEmpty(current, KEY_MODEL, SystemInfoManager.get().getModel()); }
                catch (Exception e) { log.debug("ddc: model unavailable", e); }
            }
            if (manager.getAllowedData("serial")) {
                try { putIfNotEmpty(current, KEY_SERIAL, SystemInfoManager.getSerial(context)); }
                catch (Exception e) { log.debug("ddc: serial unavailable", e); }
            }
            if (manager.getAllowedData("network.nics")) {
                try {
                    HashMap nics = NetworkTools.getNetworkData(context);
                    putIfNotEmpty(current, KEY_WLAN_MAC, interfaceMac(nics, "wlan0"));
                    putIfNotEmpty(current, KEY_ETH_MAC, interfaceMac(nics, "eth0"));
                } catch (Exception e) {
                    log.debug("ddc: interface macs unavailable", e);
                }
            }
            if (manager.getAllowedData("firmware")) {
                try {
                    putIfNotEmpty(current, KEY_FIRMWARE, FirmwareUpdateManager.get().getCurrentFWVer());
                } catch (Exception e) {
                    log.debug("ddc: firmware version unavailable", e);
                }
            }
            try {
                putIfNotEmpty(current, KEY_AGENT_VERSION, ConfigManager.get().getVersion());
            } catch (Exception e) {
                log.debug("ddc: agent version unavailable", e);
            }

            // Boot stats come from a single telemetry entry.
            try {
                // Boot stats need the OEM preference or property save_boot_stats and an open
                // telemetry database.
                if (OEMManager.get().getPrefOrPropBool(context, "save_boot_stats", false)
                        && TelemetryManager.get().telemetryDB != null) {
                    TelemetryDBEntry entry = TelemetryManager.get().telemetryDB.getOneByType("boot_stats");
                    if (entry != null) {
                        // The entry's three integer fields map to boot count, average boot time
                        // and boots per day.
                        current.put(KEY_BOOT_STATS_PREFIX + "boots", entry.getDataInt());
                        current.put(KEY_BOOT_STATS_PREFIX + "avgBootTime", entry.getData2Int());
                        current.put(KEY_BOOT_STATS_PREFIX + "avgBootPerDay", entry.getData3Int());
                    }
                }
            } catch (Exception e) {
                log.debug("ddc: boot stats unavailable", e);
            }

            return current;
        }
    }

    // ---- Sender ----

    class Sender implements DeviceDataChangeTracker.Sender {
        @Override
        public void send(Map<String, Object> changed) throws Exception {
            String json = JsonTools.get().ObjToString(changed);
            // Exceptions from serialising or sending propagate to the tracker.
            RestClient.get().sendData(json, UPDATE_PATH_PREFIX + ConfigManager.get().getID());
        }
    }

    // Reads the "mac" entry of the named interface out of NetworkTools'
    // getNetworkData() map.
    static String interfaceMac(Map<?, ?> nics, String iface) {
        // Example: for {"wlan0": {"mac": value}} and "wlan0" this returns String.valueOf(value); a
        // missing interface or a non-Map entry gives null.
        if (nics == null) return null;
        Object nic = nics.get(iface);
        if (!(nic instanceof Map)) return null;
        Object mac = ((Map<?, ?>) nic).get("mac");
        return mac == null ? null : String.valueOf(mac);
    }

    private static void putIfNotEmpty(Map<String, Object> current, String path, String value) {
        // Null or empty values leave the path out of the map instead of storing an empty string.
        if (StringUtils.isNotEmpty(value)) current.put(path, value);
    }
}
