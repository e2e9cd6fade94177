/*
 * Samples data traffic on the tick and turns it into events. get creates the single instance and
 * calls registerListener, which adds a tick observer. At most once per scheduleMinutes, that
 * observer queues sample() and triggerEventDetected on SERIAL_EXECUTOR. sample turns TrafficStats
 * counters into deltas against the last readings stored in the "traffic_monitor" prefs, adds them
 * to the running total of the configured range window, and commits every stored value in one
 * apply. evaluateEvent compares the window total in MB with the threshold. handleEventProps keeps
 * a separate window total per incident config in the same prefs, which clearTrafficConfigPrefs
 * removes.
 */
package com.android.bthsrv.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;

import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data traffic (TrafficStats) sampled on the tick every scheduleMinutes. Each event carries the
 * bytes since the previous sample and the bytes of the current trafficRangeType window (hour, day,
 * week or month). Every traffic watchdog (incident config) also counts its own window in prefs.
 */
public class TrafficEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(TrafficEventHandler.class);

    /**
     * Prefs file that holds the last counter readings, the range window and each watchdog's
     * window.
     */
    private static final String PREFS = "traffic_monitor";
    private static final String WATCHDOG_PREFIX = "watchdog_";
    /**
     * Minutes between samples when the config gives no schedule.
     */
    private static final int DEFAULT_SCHEDULE_MINUTES = 15;
    private static final long MB = 1024L * 1024L;
    private static TrafficEventHandler instance = null;
    /**
     * Wall-clock time of the last sample; 0 makes the first tick after start sample at once.
     */
    private long lastRunMs = 0;

    private TrafficEventHandler() {
        super();
    }

    public static synchronized TrafficEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create TrafficEventHandler instance");
                return null;
            }
            instance = new TrafficEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the traffic cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    /**
     * Drops the window counters that a traffic watchdog kept in prefs.
     */
    public static void clearTrafficConfigPrefs(Context context, String configId) {
        // Removes both keys of one watchdog and needs no instance; apply writes the change in the
        // background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(WATCHDOG_PREFIX + configId + "_start")
                .remove(WATCHDOG_PREFIX + configId + "_bytes")
                .apply();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // Traffic events are grouped by the network type active when the sample was taken.
        return getEventType() + "_" + eventData.get("networkType");
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        if (pendingTasksObserver != null) {
            return;
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            Integer minutes = getEventConfig().getScheduleMinutes();
            // Example: with no schedule set, ticks closer than 900 000 ms to the last run return
            // at once.
            if (now - lastRunMs < (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L) {
                return;
            }
            lastRunMs = now;
            // Sampling runs on the executor, and an exception is logged so later ticks keep
            // sampling.
            SERIAL_EXECUTOR.execute(() -> {
                try {
                    HashMap<String, Object> sample = sample();
                    if (isMeaningfulEvent(sample)) {
                        triggerEventDetected(sample);
                    }
                } catch (Exception e) {
                    log.error("Error sampling traffic", e);
                }
            });
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    /**
     * Bytes since the last sample; the counters restart at boot, so a smaller value is taken as
     * the count since boot.
     */
    private long delta(SharedPreferences.Editor editor, String key, long current) {
        // A missing key reads as -1, which means no baseline yet: the first sample returns 0 and
        // stores the current counter.
        long last = prefs().getLong(key, -1L);
        editor.putLong(key, current);
        if (last < 0) return 0;
        // Example: last 5 000 and current 8 000 give 3 000; after a reboot, a current value of 1
        // 200 is below 5 000 and is taken whole as 1 200.
        return current >= last ? current - last : current;
    }

    private HashMap<String, Object> sample() {
        SharedPreferences.Editor editor = prefs().edit();
        // TrafficStats returns a negative value when a counter is unsupported, and that is read as
        // 0 here.
        long rx = delta(editor, "last_rx", Math.max(TrafficStats.getTotalRxBytes(), 0));
        long tx = delta(editor, "last_tx", Math.max(TrafficStats.getTotalTxBytes(), 0));
        long mobileRx = delta(editor, "last_mobile_rx", Math.max(TrafficStats.getMobileRxBytes(), 0));
        long mobileTx = delta(editor, "last_mobile_tx", Math.max(TrafficStats.getMobileTxBytes(), 0));

        HashMap<String, Object> map = new HashMap<>();
        map.put("downloadBytes", rx);
        map.put("uploadBytes", tx);
        // Mobile bytes count both directions together, while download and upload stay separate for
        // all interfaces.
        map.put("mobileBytes", mobileRx + mobileTx);
        map.put("totalBytes", rx + tx);
        // The whole delta is attributed to the network that is active at sampling time.
        map.put("networkType", currentNetworkType());

        // A value of 0 selects the window that contains now.
        long rangeStart = windowStart(getEventConfig().getTrafficRangeType(), 0);
        // Example: the stored range_start still equals the current window start, so 10 MB plus a
        // sample of 2 MB gives 12 MB; once a new window starts, the stored start differs and the
        // total restarts at 2 MB.
        long rangeBytes = prefs().getLong("range_start", 0L) == rangeStart ? prefs().getLong("range_bytes", 0L) : 0L;
        rangeBytes += rx + tx;
        editor.putLong("range_start", rangeStart).putLong("range_bytes", rangeBytes);
        map.put("rangeBytes", rangeBytes);
        map.put("rangeStart", rangeStart);

        List<String> apps = getEventConfig().getApps();
        // Per-app deltas are kept under "app_<package>" keys; a package that cannot be resolved is
        // logged and left out of appBytes.
        if (apps != null && !apps.isEmpty()) {
            HashMap<String, Object> appBytes = new HashMap<>();
            PackageManager pm = getContext().getPackageManager();
            for (String app : apps) {
                try {
                    int uid = pm.getApplicationInfo(app, 0).uid;
                    appBytes.put(app, delta(editor, "app_" + app, Math.max(TrafficStats.getUidRxBytes(uid), 0) + Math.max(TrafficStats.getUidTxBytes(uid), 0)));
                } catch (Exception e) {
                    log.debug("no traffic for {}", app);
                }
            }
            map.put("appBytes", appBytes);
        }
        // The edits are not committed until here, so every delta above reads the readings of the
        // previous sample.
        editor.apply();
        // The latest value is the number of bytes moved since the last sample.
        setLatestValue(String.valueOf(rx + tx));
        return map;
    }

    /**
     * Start of the current hour/day/week window, value periods back; DURATION windows are
     * consecutive blocks of value ms.
     */
    private long windowStart(String type, long value) {
        // Any type other than HOUR, WEEK or DURATION goes to the start-of-day branch.
        switch (DurationType.fromString(type)) {
            case HOUR:
                return getStartOfHour(value);
            case WEEK:
                return getStartOfWeek(value);
            case DURATION:
                // Example: a value of 3 600 000 at now = 10 000 000 gives 10 000 000 / 3 600 000 =
                // 2 blocks, so the window starts at 7 200 000. Values under 60 000, 0 included,
                // are raised to one minute.
                long length = Math.max(value, 60000L);
                return System.currentTimeMillis() / length * length;
            default:
                return getStartOfDay(value);
        }
    }

    private String currentNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // No capabilities means no active network, reported as "none"; any failure while
            // reading them is reported as "unknown".
            if (caps == null) return "none";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Only the configured network types (all when none) and samples that moved any data count.
     */
    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        List<String> types = getEventConfig().getNetworkTypes();
        if (types != null && !types.isEmpty() && !types.contains(String.valueOf(eventData.get("networkType")))) {
            return false;
        }
        // Samples that moved no bytes are dropped, which includes the first sample after the prefs
        // are empty, because its deltas are all 0.
        return ((Number) eventData.get("totalBytes")).longValue() > 0;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        eventData.put("endTime", eventData.get("startTime"));
    }

    /**
     * Bad when the window's traffic reaches the threshold in MB.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        Object threshold = valueThreshold != null ? valueThreshold : getEventConfig().getDefaultThreshold();
        // Without a numeric threshold or a numeric window total, the event is always good.
        if (!(threshold instanceof Number) || !(eventData.get("rangeBytes") instanceof Number) || !isRelevantEvent(eventData, subEvents)) {
            return INCIDENT_STATE_GOOD;
        }
        // Example: 524 288 000 bytes is 500 MB, so a threshold of 500 is reached and the event is
        // bad.
        return ((Number) eventData.get("rangeBytes")).doubleValue() / MB >= ((Number) threshold).doubleValue()
                ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    /**
     * Adds the event's bytes to the watchdog's own window (its durationType/durationValue).
     */
    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        // Watchdogs without an id, or events without a numeric totalBytes, add nothing.
        if (incidentConfig.getId() == null || !(rawEvent.get("totalBytes") instanceof Number)) return;
        String key = WATCHDOG_PREFIX + incidentConfig.getId();
        long windowStart = windowStart(incidentConfig.getDurationType(),
                incidentConfig.getDurationValue() != null ? incidentConfig.getDurationValue() : 0);
        SharedPreferences prefs = prefs();
        // As with the range window, a changed window start drops the old total and counting starts
        // again from this event.
        long bytes = prefs.getLong(key + "_start", 0L) == windowStart ? prefs.getLong(key + "_bytes", 0L) : 0L;
        bytes += ((Number) rawEvent.get("totalBytes")).longValue();
        prefs.edit().putLong(key + "_start", windowStart).putLong(key + "_bytes", bytes).apply();
        // Usage is reported in whole MB: 1 572 864 bytes gives "1".
        addIncidentProp(incidentDetails, "usageMB", String.valueOf(bytes / MB));
        addIncidentProp(incidentDetails, "thresholdMB", String.valueOf(incidentConfig.getValueThreshold()));
        addIncidentProp(incidentDetails, "networkType", String.valueOf(rawEvent.get("networkType")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        try {
            // Upload and download each save their own row under separate key prefixes built from
            // the same row id.
            saveAggregatedData("upload", ((Number) eventData.get("uploadBytes")).longValue(), null, "agg_up_" + getRowId(eventData));
            saveAggregatedData("download", ((Number) eventData.get("downloadBytes")).longValue(), null, "agg_down_" + getRowId(eventData));
        } catch (Exception e) {
            log.debug("Error while save traffic aggregation", e);
        }
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
        if ("upload".equals(monitor.eventValue)) {
            // Rows labelled "upload" and "download", the labels saved above, add up into separate
            // byte totals; other rows are ignored.
            aggregate.sumUploadBytes += monitor.activationTime;
        } else if ("download".equals(monitor.eventValue)) {
            aggregate.sumDownloadBytes += monitor.activationTime;
        }
    }

    @Override
    public void shutdown() {
        // The same class monitor as get; this handler holds no receiver of its own, and the
        // singleton is dropped only if it is this object.
        synchronized (TrafficEventHandler.class) {
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
