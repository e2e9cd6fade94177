/*
 * Collects device identity and build details into one map and reports it as a single device-wide
 * event. The observer added to Manager's local tick starts a collection on SERIAL_EXECUTOR at most
 * once every CHECK_MINUTES. isMeaningfulEvent then sends it only when the last event is older than
 * the schedule or a value listed in IDENTITY_KEYS changed. Memory, storage and screen values are
 * read inside their own guarded block, so a failure there still yields the Build and locale
 * fields.
 */
package com.android.bthsrv.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observer;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device identity and build info (Build, agent version, memory, storage, screen, locale), sent
 * once per scheduling interval (a day by default) or as soon as any of it changes.
 */
public class DeviceInfoEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(DeviceInfoEventHandler.class);

    private static final int DEFAULT_SCHEDULE_MINUTES = 24 * 60;
    private static final int CHECK_MINUTES = 60;
    /**
     * Values whose change forces an immediate event; uptime, sdkInt, model and the other Build
     * names are left out, so uptime growth alone never sends one.
     */
    private static final String[] IDENTITY_KEYS = {"fingerprint", "osVersion", "securityPatch", "agentVersion",
            "totalMemMB", "totalStorageMB", "screenResolution", "locale", "timeZone"};
    private static DeviceInfoEventHandler instance = null;
    private long lastCheckMs = 0;

    private DeviceInfoEventHandler() {
        super();
    }

    /**
     * Creates the singleton only on the first call and returns it unchanged afterwards; a cache
     * load failure is logged and listening still starts.
     */
    public static synchronized DeviceInfoEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create DeviceInfoEventHandler instance");
                return null;
            }
            instance = new DeviceInfoEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the device info cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // One id for the whole device, so successive reports share one episode.
        return getEventType();
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        if (pendingTasksObserver != null) {
            return;
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            // Collection is gated to once per 60 minutes (3,600,000 ms); whether a report goes out
            // is decided later by isMeaningfulEvent.
            if (now - lastCheckMs < CHECK_MINUTES * 60000L) {
                return;
            }
            lastCheckMs = now;
            SERIAL_EXECUTOR.execute(() -> {
                try {
                    HashMap<String, Object> info = collectDeviceInfo();
                    if (isMeaningfulEvent(info)) {
                        triggerEventDetected(info);
                    }
                } catch (Exception e) {
                    log.error("Error collecting device info", e);
                }
            });
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    private HashMap<String, Object> collectDeviceInfo() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("device", Build.DEVICE);
        map.put("product", Build.PRODUCT);
        map.put("hardware", Build.HARDWARE);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("sdkInt", Build.VERSION.SDK_INT);
        map.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        map.put("buildIncremental", Build.VERSION.INCREMENTAL);
        map.put("agentVersion", ConfigManager.get().getVersion());
        map.put("uptimeMs", SystemClock.elapsedRealtime());
        map.put("locale", Locale.getDefault().toString());
        map.put("timeZone", TimeZone.getDefault().getID());
        try {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
            // Bytes to MiB by integer division, e.g. 2,147,483,648 bytes gives 2048.
            map.put("totalMemMB", mem.totalMem / (1024 * 1024));
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            map.put("totalStorageMB", stat.getTotalBytes() / (1024 * 1024));
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            map.put("screenResolution", dm.widthPixels + "x" + dm.heightPixels);
        } catch (Exception e) {
            // On failure the memory, storage or screen keys after the failing call stay absent;
            // since they are identity keys, a gap after a successful run compares as "null" and
            // forces a report.
            log.debug("Failed to collect memory/storage/screen info", e);
        }
        return map;
    }

    /**
     * Due once per schedule, or at once when an identity value differs from the last event.
     */
    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        HashMap<String, Object> latest = getLatestEvent();
        // With no usable previous event, the first collection is always sent.
        if (!(latest.get("data") instanceof HashMap) || !(latest.get("time") instanceof Number)) {
            return true;
        }
        Integer minutes = getEventConfig().getScheduleMinutes();
        // A missing setting means 1,440 minutes, i.e. 86,400,000 ms, so an unchanged device
        // reports about once a day, checked hourly.
        long scheduleMs = (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L;
        if (System.currentTimeMillis() - ((Number) latest.get("time")).longValue() >= scheduleMs) {
            return true;
        }
        HashMap<?, ?> last = (HashMap<?, ?>) latest.get("data");
        for (String key : IDENTITY_KEYS) {
            // Compares string forms, so a number stored as Long and read back as Integer still
            // matches, and an absent key matches a stored null.
            if (!Objects.equals(String.valueOf(last.get(key)), String.valueOf(eventData.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        eventData.put("endTime", eventData.get("startTime"));
    }

    /**
     * Bad when the device matches the sub-events (e.g. osVersion: ["9"]); nothing is bad without.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        if (subEvents == null || subEvents.isEmpty()) {
            // Without sub-events device info is informational and never bad.
            return INCIDENT_STATE_GOOD;
        }
        return isRelevantEvent(eventData, subEvents) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        addIncidentProp(incidentDetails, "model", String.valueOf(rawEvent.get("model")));
        addIncidentProp(incidentDetails, "osVersion", String.valueOf(rawEvent.get("osVersion")));
        addIncidentProp(incidentDetails, "agentVersion", String.valueOf(rawEvent.get("agentVersion")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        // device info is reported as it is
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
    }

    @Override
    public void shutdown() {
        // Holds the same class lock as the static synchronized get(), and clears the singleton
        // only if it is this instance.
        synchronized (DeviceInfoEventHandler.class) {
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
