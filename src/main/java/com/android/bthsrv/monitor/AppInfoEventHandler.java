/*
 * Reports app installs, updates and removals as events keyed by package name. A package broadcast
 * receiver turns each broadcast into an action word, and a start-up pass queues a "checked" action
 * for every configured app. Both paths run onPackage on SERIAL_EXECUTOR, which reads the app's
 * PackageManager details into a map. isMeaningfulEvent filters that map by the configured list
 * and, for "checked" entries, by comparison with the cached last event before triggerEventDetected
 * receives it. get() builds the singleton and loads the cache before registering, and shutdown()
 * unregisters the receiver and clears the singleton under the same class lock.
 */
package com.android.bthsrv.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;

/**
 * App installs, updates and removals (package broadcasts), for the configured apps or for all
 * apps when none are configured. On start the configured apps are checked against the last
 * stored version, so changes made while the agent was not running are reported too.
 */
public class AppInfoEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(AppInfoEventHandler.class);

    private static AppInfoEventHandler instance = null;
    private BroadcastReceiver packageReceiver = null;

    private AppInfoEventHandler() {
        super();
        setIncidentPattern("COUNT_BAD");
    }

    /**
     * Creates the singleton only on the first call; later calls ignore eventConfig and return the
     * existing instance. A null config returns null only while no instance exists. The cache is
     * loaded before registerListener so the start-up check can compare against stored events, and
     * a load failure is logged without stopping registration.
     */
    public static synchronized AppInfoEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create AppInfoEventHandler instance");
                return null;
            }
            instance = new AppInfoEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the app info cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // One id per package, e.g. the event type followed by "_com.example.app", so each app gets
        // its own episode.
        return getEventType() + "_" + eventData.get("packageName");
    }

    @Override
    public boolean episodePerEventId() {
        return true;
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // Guards against a second registration, which would deliver each broadcast twice;
        // shutdown() resets the field so a later call can register again.
        if (packageReceiver != null) {
            return;
        }
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() == null) return;
                // For a package URI such as "package:com.example.app", the scheme-specific part is
                // the bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                String action;
                if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    action = "updated";
                } else if (replacing) {
                    // the added/removed pair of an update is reported once, as "updated"
                    return;
                } else {
                    action = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? "installed" : "removed";
                }
                // The work is queued on SERIAL_EXECUTOR because onReceive runs on the app's main
                // thread and the PackageManager lookups below are not needed there.
                SERIAL_EXECUTOR.execute(() -> onPackage(packageName, action));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        ContextTools.registerReceiver(getContext(), packageReceiver, filter);

        List<String> apps = getEventConfig().getApps();
        if (apps != null) {
            // Queues a "checked" entry for each configured app so changes made while the agent was
            // not running surface at start; with no configured list nothing is checked.
            SERIAL_EXECUTOR.execute(() -> {
                for (String app : apps) {
                    onPackage(app, "checked");
                }
            });
        }
    }

    private void onPackage(String packageName, String action) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("packageName", packageName);
            map.put("action", action);
            try {
                PackageManager pm = getContext().getPackageManager();
                // Throws NameNotFoundException when the package is absent, for example after a
                // removal, which leaves only "installed" = false in the map.
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                map.put("installed", true);
                map.put("versionName", info.versionName);
                // API 28 and later give the full long version code; older versions widen the int
                // code, so "versionCode" is a long in both cases.
                map.put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : (long) info.versionCode);
                map.put("firstInstallTime", info.firstInstallTime);
                map.put("lastUpdateTime", info.lastUpdateTime);
                map.put("enabled", info.applicationInfo.enabled);
                map.put("label", String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
                map.put("installer", pm.getInstallerPackageName(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                map.put("installed", false);
            }
            // setLatestValue receives the action word ("installed", "updated", "removed" or
            // "checked") only for events that pass the filter.
            if (isMeaningfulEvent(map)) {
                setLatestValue(action);
                triggerEventDetected(map);
            }
        } catch (Exception e) {
            log.error("Error handling package {} {}", packageName, action, e);
        }
    }

    /**
     * Only the configured apps (all when none); a start-up check counts only when the stored
     * state of the app differs.
     */
    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        List<String> apps = getEventConfig().getApps();
        String packageName = String.valueOf(eventData.get("packageName"));
        // An empty or missing list accepts every package; otherwise a package outside the list is
        // dropped, including its start-up check.
        if (apps != null && !apps.isEmpty() && !apps.contains(packageName)) {
            return false;
        }
        if (!"checked".equals(eventData.get("action"))) {
            return true;
        }
        TimeSortedEventCache eventCache = cache;
        // The lookup uses the event id plus "_", so the stored entry for com.a is not matched by
        // com.ab.
        Object last = eventCache != null ? eventCache.findByPartialId(generateEventId(eventData) + "_").get("data") : null;
        if (!(last instanceof HashMap)) {
            // With nothing stored, a configured app is reported only if it is present; a missing
            // app that was never seen makes no event.
            return Boolean.TRUE.equals(eventData.get("installed"));
        }
        HashMap<?, ?> lastData = (HashMap<?, ?>) last;
        // Compares as strings, so a stored 41 against a current 42, or installed true against
        // false, reports; an unchanged app stays silent.
        return !String.valueOf(lastData.get("versionCode")).equals(String.valueOf(eventData.get("versionCode")))
                || !String.valueOf(lastData.get("installed")).equals(String.valueOf(eventData.get("installed")));
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        // An app change is a single point in time, so the end equals the start.
        eventData.put("endTime", eventData.get("startTime"));
    }

    /**
     * An app event is bad when it matches the sub-events, e.g. action: [removed].
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        if (subEvents == null || subEvents.isEmpty()) {
            // Without sub-events, only an absent app is bad: "removed" and a "checked" missing app
            // give BAD, while "installed" and "updated" give GOOD.
            return Boolean.FALSE.equals(eventData.get("installed")) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
        }
        return isRelevantEvent(eventData, subEvents) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        // String.valueOf turns a missing value, e.g. the versionName of a removed app, into the
        // text "null".
        addIncidentProp(incidentDetails, "packageName", String.valueOf(rawEvent.get("packageName")));
        addIncidentProp(incidentDetails, "action", String.valueOf(rawEvent.get("action")));
        addIncidentProp(incidentDetails, "versionName", String.valueOf(rawEvent.get("versionName")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        // app changes are reported as they are
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
    }

    @Override
    public void shutdown() {
        // Locks the class object, the same lock the static synchronized get() holds, so shutdown
        // and creation cannot interleave.
        synchronized (AppInfoEventHandler.class) {
            if (packageReceiver != null) {
                try {
                    getContext().unregisterReceiver(packageReceiver);
                } catch (Exception e) {
                    log.error("Error unregistering package receiver", e);
                }
                packageReceiver = null;
            }
            super.shutdown();
            if (instance == this) {
                // Only clears the singleton when it is this instance, so the next get() builds and
                // registers a fresh handler.
                instance = null;
            }
        }
    }
}
