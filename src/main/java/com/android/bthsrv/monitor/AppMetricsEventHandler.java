/*
 * Turns UsageStatsManager foreground and background events into per-app usage figures for each
 * scheduling interval. The observer added to Manager's local tick starts collect on
 * SERIAL_EXECUTOR once scheduleMs has passed since the last run, passing contiguous [from, to]
 * bounds. collect pairs each foreground event with the next background event to sum foreground
 * time, counts launches and records last use, then emits one event per configured app or, with no
 * configured apps, per top app by foreground time. evaluateEvent compares the rounded-down minutes
 * with a threshold.
 */
package com.android.bthsrv.monitor;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App usage per scheduling interval from UsageStatsManager events: foreground time, launches and
 * last use, for the configured apps or, when none are configured, for the most used apps.
 */
public class AppMetricsEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(AppMetricsEventHandler.class);

    private static final int DEFAULT_SCHEDULE_MINUTES = 60;
    private static final int TOP_APPS = 5;
    private static AppMetricsEventHandler instance = null;
    private long lastRunMs = 0;

    private AppMetricsEventHandler() {
        super();
    }

    /**
     * Creates the singleton only on the first call; later calls return it unchanged whatever
     * config is passed. A cache load failure is logged and listening still starts.
     */
    public static synchronized AppMetricsEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create AppMetricsEventHandler instance");
                return null;
            }
            instance = new AppMetricsEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the app metrics cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        return getEventType() + "_" + eventData.get("packageName");
    }

    @Override
    public boolean episodePerEventId() {
        return true;
    }

    private long scheduleMs() {
        Integer minutes = getEventConfig().getScheduleMinutes();
        // A missing setting means 60 minutes, i.e. 3,600,000 ms; the product is computed as a
        // long.
        return (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L;
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        if (pendingTasksObserver != null) {
            return;
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            // Ticks arrive more often than the schedule, so most are skipped; on the first tick
            // lastRunMs is 0 and the check passes.
            if (now - lastRunMs < scheduleMs()) {
                return;
            }
            // The first interval reaches back one schedule; each later one starts where the
            // previous ended, so no usage is counted twice or skipped.
            long from = lastRunMs > 0 ? lastRunMs : now - scheduleMs();
            lastRunMs = now;
            SERIAL_EXECUTOR.execute(() -> collect(from, now));
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    private void collect(long from, long to) {
        try {
            UsageStatsManager usm = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents events = usm.queryEvents(from, to);
            Map<String, long[]> usage = new HashMap<>(); // foreground ms, launches, last used, resumed at
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Slot 0 holds foreground ms, slot 1 launches, slot 2 last use, and slot 3 the
                // start of the current foreground stretch (0 when not in front).
                long[] u = usage.computeIfAbsent(event.getPackageName(), k -> new long[]{0, 0, 0, 0});
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    u[1]++;
                    u[3] = event.getTimeStamp();
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && u[3] > 0) {
                    u[0] += event.getTimeStamp() - u[3];
                    u[2] = event.getTimeStamp();
                    u[3] = 0;
                }
            }
            // an app still in front at the end of the interval counts up to now
            for (long[] u : usage.values()) {
                if (u[3] > 0) {
                    u[0] += to - u[3];
                    u[2] = to;
                }
            }
            List<String> apps = getEventConfig().getApps();
            if (apps == null || apps.isEmpty()) {
                apps = new ArrayList<>(usage.keySet());
                apps.removeIf(p -> usage.get(p)[0] <= 0);
                apps.sort((a, b) -> Long.compare(usage.get(b)[0], usage.get(a)[0]));
                // Drops apps with no foreground time, sorts the rest by foreground time, longest
                // first, and keeps at most 5; with 7 used apps, the 2 shortest are left out.
                apps = apps.subList(0, Math.min(TOP_APPS, apps.size()));
            }
            for (String app : apps) {
                // A configured app with no events in the interval still gets an all-zero event.
                long[] u = usage.getOrDefault(app, new long[]{0, 0, 0, 0});
                HashMap<String, Object> map = new HashMap<>();
                map.put("packageName", app);
                map.put("foregroundMs", u[0]);
                // Integer division rounds down: 119,999 ms gives 1 minute.
                map.put("foregroundMinutes", u[0] / 60000L);
                map.put("launchCount", u[1]);
                map.put("lastUsed", u[2]);
                map.put("intervalStart", from);
                map.put("intervalEnd", to);
                if (isMeaningfulEvent(map)) {
                    triggerEventDetected(map);
                }
            }
        } catch (Exception e) {
            log.error("Error collecting app metrics", e);
        }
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
        eventData.put("endTime", eventData.get("intervalEnd"));
        // The event spans the whole interval, e.g. 3,600,000 ms with the default schedule.
        eventData.put("duration", (long) eventData.get("intervalEnd") - (long) eventData.get("intervalStart"));
    }

    /**
     * Bad when the app was in front for at least the threshold in minutes during the interval.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        // The config default stands in when the incident gives no threshold; a non-numeric
        // threshold, missing minutes or unmatched sub-events give GOOD. Example: threshold 30 with
        // 45 minutes gives BAD, and 29 minutes gives GOOD.
        Object threshold = valueThreshold != null ? valueThreshold : getEventConfig().getDefaultThreshold();
        if (!(threshold instanceof Number) || !(eventData.get("foregroundMinutes") instanceof Number) || !isRelevantEvent(eventData, subEvents)) {
            return INCIDENT_STATE_GOOD;
        }
        return ((Number) eventData.get("foregroundMinutes")).doubleValue() >= ((Number) threshold).doubleValue()
                ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        addIncidentProp(incidentDetails, "packageName", String.valueOf(rawEvent.get("packageName")));
        addIncidentProp(incidentDetails, "foregroundMinutes", String.valueOf(rawEvent.get("foregroundMinutes")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        // app metrics are reported as they are
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
    }

    @Override
    public void shutdown() {
        synchronized (AppMetricsEventHandler.class) {
            // Takes the same class lock as the static synchronized get(), and clears the singleton
            // only if it is this instance so a later get() creates a new one.
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
