/*
 * Turns app crashes and ANRs into monitor events. One instance, built from the first non-null
 * EventConfig, observes the local tick and starts checkCrashes on the serial executor at most once
 * per schedule interval. Each check collects exit records newer than the stored last-check time,
 * using exit reasons on API 30 and above and DropBox entries below that. It builds one map per
 * crash, sets the latest value to the crash reason and calls triggerEventDetected. Each crash is
 * later aggregated as a count of 1 under "crash", and getAggregated sums those counts into
 * crashCount.
 */
package com.android.bthsrv.monitor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DropBoxManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App crashes and ANRs since the last check: ApplicationExitInfo on API 30+, the DropBox crash
 * entries below it. Checks the configured apps, or every launchable app when none are configured.
 */
public class AppCrashEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(AppCrashEventHandler.class);

    private static final String LAST_CHECK_KEY = "app_crash_last_check";
    private static final int DEFAULT_SCHEDULE_MINUTES = 15;
    private static final String[] DROPBOX_TAGS = {"data_app_crash", "system_app_crash", "data_app_native_crash",
            "data_app_anr", "system_app_anr"};
    private static AppCrashEventHandler instance = null;
    private long lastRunMs = 0;

    private AppCrashEventHandler() {
        super();
        setIncidentPattern("COUNT_BAD");
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Once an instance
     * exists, the argument is ignored, even when it is a different config.
     */
    public static synchronized AppCrashEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            // With no instance yet and a null config, this returns null, and callers must handle
            // that.
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create AppCrashEventHandler instance");
                return null;
            }
            instance = new AppCrashEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            // A failed cache load is only logged; the listener is still registered.
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the app crash cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // The id depends only on the event type and the package, so every crash of one app gets
        // the same id, e.g. type T and "com.a.b" give "T_com.a.b".
        return getEventType() + "_" + eventData.get("packageName");
    }

    @Override
    public boolean episodePerEventId() {
        return true;
    }

    private long scheduleMs() {
        Integer minutes = getEventConfig().getScheduleMinutes();
        // A null setting falls back to 15 minutes, i.e. 900000 ms; a setting of 5 gives 300000 ms.
        return (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L;
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // An existing observer means the handler is already listening, so a second call adds no
        // duplicate.
        if (pendingTasksObserver != null) {
            return;
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            // Ticks are ignored until one full interval has passed. lastRunMs starts at 0, so the
            // first tick runs. Because lastRunMs is set before the check, a slow or failing check
            // still waits a full interval.
            if (now - lastRunMs < scheduleMs()) {
                return;
            }
            lastRunMs = now;
            // The serial executor keeps the scan off the tick thread and runs checks one at a time
            // in order.
            SERIAL_EXECUTOR.execute(() -> checkCrashes(now));
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    private void checkCrashes(long now) {
        // With no stored time, the first check looks back one interval, e.g. 15 minutes.
        long since = ConfigManager.get().getLong(LAST_CHECK_KEY, now - scheduleMs());
        List<HashMap<String, Object>> crashes = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                for (String app : appsToCheck()) {
                    try {
                        // A pid of 0 asks for all processes of the package and a maxNum of 0 asks
                        // for all records.
                        for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(app, 0, 0)) {
                            String reason = info.getReason() == ApplicationExitInfo.REASON_CRASH ? "crash"
                                    : info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native_crash"
                                    : info.getReason() == ApplicationExitInfo.REASON_ANR ? "anr" : null;
                            // Other exit reasons map to null and are dropped; the strict > skips
                            // records at exactly the last-check time.
                            if (reason != null && info.getTimestamp() > since) {
                                crashes.add(crash(app, info.getProcessName(), reason, info.getDescription(), info.getTimestamp()));
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one package, such as an unknown name, is logged at debug
                        // level and the other apps are still checked.
                        log.debug("no exit reasons for {}: {}", app, e.toString());
                    }
                }
            } else {
                DropBoxManager dropBox = (DropBoxManager) getContext().getSystemService(Context.DROPBOX_SERVICE);
                List<String> apps = getEventConfig().getApps();
                for (String tag : DROPBOX_TAGS) {
                    DropBoxManager.Entry entry = dropBox.getNextEntry(tag, since);
                    while (entry != null) {
                        String text = entry.getText(1024);
                        // Takes the first line after "Process: " (9 characters), e.g. "Process:
                        // com.a.b:remote\n…" gives process "com.a.b:remote" and app "com.a.b".
                        // Text in any other form gives "".
                        String process = text != null && text.startsWith("Process: ") ? text.substring(9).split("\n", 2)[0].trim() : "";
                        String app = process.contains(":") ? process.substring(0, process.indexOf(':')) : process;
                        // With no apps configured, every entry is reported here, including those
                        // with an empty app name.
                        if (apps == null || apps.isEmpty() || apps.contains(app)) {
                            // The reason comes from the tag suffix, e.g. "data_app_native_crash"
                            // gives "native_crash". The tag itself is used as the description.
                            crashes.add(crash(app, process, tag.endsWith("anr") ? "anr" : tag.endsWith("native_crash") ? "native_crash" : "crash", tag, entry.getTimeMillis()));
                        }
                        // The time is read before close, and the next query starts after it, so
                        // the loop walks entries of this tag in time order.
                        long time = entry.getTimeMillis();
                        entry.close();
                        entry = dropBox.getNextEntry(tag, time);
                    }
                }
            }
            // The last-check time moves forward only when the whole scan finishes; after an
            // exception the next run starts from the old time. Crashes gathered before the failure
            // are still reported below.
            ConfigManager.get().putLong(LAST_CHECK_KEY, now);
        } catch (Exception e) {
            log.error("Error checking app crashes", e);
        }
        for (HashMap<String, Object> crash : crashes) {
            setLatestValue(String.valueOf(crash.get("reason")));
            triggerEventDetected(crash);
        }
    }

    private List<String> appsToCheck() {
        List<String> apps = getEventConfig().getApps();
        if (apps != null && !apps.isEmpty()) {
            return apps;
        }
        // The fallback is every installed package that has a launch intent.
        List<String> launchable = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (pm.getLaunchIntentForPackage(info.packageName) != null) {
                launchable.add(info.packageName);
            }
        }
        return launchable;
    }

    private static HashMap<String, Object> crash(String app, String process, String reason, String description, long time) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("packageName", app);
        map.put("processName", process);
        map.put("reason", reason);
        map.put("description", description);
        map.put("crashTime", time);
        return map;
    }

    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        return true;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        // the crash time, not the time it was found, starts the event
        eventData.put("startTime", eventData.get("crashTime"));
        // The end also equals the crash time, so each event spans a single instant.
        eventData.put("endTime", eventData.get("crashTime"));
        eventData.put("eventId", generateEventId(eventData));
    }

    /**
     * Every crash is bad unless the sub-events filter it out (e.g. reason: [anr]).
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        return isRelevantEvent(eventData, subEvents) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        // String.valueOf shows a missing value as the text "null".
        addIncidentProp(incidentDetails, "packageName", String.valueOf(rawEvent.get("packageName")));
        addIncidentProp(incidentDetails, "reason", String.valueOf(rawEvent.get("reason")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        try {
            // Each crash is saved as the value 1 under "crash", with the row id prefixed by
            // "agg_".
            saveAggregatedData("crash", 1, null, "agg_" + getRowId(eventData));
        } catch (Exception e) {
            log.debug("Error while save crash aggregation", e);
        }
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
        if ("crash".equals(monitor.eventValue)) {
            // Only monitors whose eventValue is "crash" count; their activationTime, cast to int,
            // is added to crashCount.
            aggregate.crashCount += (int) monitor.activationTime;
        }
    }

    @Override
    public void shutdown() {
        // This locks on the class, the same lock the static synchronized get uses, so shutdown and
        // a first get never interleave. The instance is cleared only if it is this handler, so a
        // stale handler cannot clear a newer one, and the next get then builds a fresh instance.
        synchronized (AppCrashEventHandler.class) {
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
