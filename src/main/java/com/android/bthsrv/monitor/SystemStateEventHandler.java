/*
 * Samples CPU, memory, storage, top-process, foreground-app, power, network, GPU and
 * content-resolution readings into one map of named values, and feeds that map to the
 * MonitorEventHandler base class as a system state event. A single instance, created by get,
 * subscribes to the manager's local tick. On each tick it compares a last-run time kept in
 * preferences with the configured interval; when the interval has passed, it runs the collection
 * on SERIAL_EXECUTOR and then records the new run time. Event ids and startTime values are rounded
 * down to the start of the current interval, so snapshots taken in one interval share an id.
 * evaluateEvent later compares the value named by the sub-event "metric" with a threshold to rate
 * it good or bad, while a parallel set of static collectors builds a similar map from a passed
 * Context for runCollectionTest.
 */
package com.android.bthsrv.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.SystemInfoManager;
import com.android.bthsrv.tools.ContentResolutionMonitor;
import com.android.bthsrv.utils.CPUUtils;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.data.MemData;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * SystemState Event Handler
 *
 * Periodically collects device system state:
 * - CPU usage, load averages, temperature and thermal status
 * - Memory metrics (used, available, total)
 * - Storage metrics (used, available, total for /data partition)
 * - Top CPU and memory consuming apps
 * - Foreground app
 * - Screen/idle state (active, screen off, doze, screensaver)
 * - Internet connectivity
 * - GPU load and content resolution
 *
 * Configuration (event_config):
 * - scheduleMinutes: Collection interval (default 15)
 */
public class SystemStateEventHandler extends MonitorEventHandler {

    private static final Logger log = LoggerFactory.getLogger(SystemStateEventHandler.class);

    /**
     * Singleton instance
     */
    private static SystemStateEventHandler instance = null;

    /**
     * Last run timestamp key in preferences
     */
    private static final String LAST_RUN_KEY = "system_state_last_run";

    /**
     * Default schedule in minutes
     */
    private static final int DEFAULT_SCHEDULE_MINUTES = 15;

    /**
     * Default threshold for anomaly detection
     */
    private static final double DEFAULT_THRESHOLD = 85.0;

    /**
     * Cached boot timestamp (calculated once)
     */
    private static long cachedBootTimestamp = -1;

    /**
     * Minute in milliseconds
     */
    private static final long MINUTE_MS = 60 * 1000;

    /**
     * Get singleton instance
     */
    public static synchronized SystemStateEventHandler get(EventConfig eventConfig) {
        // The instance is built only on the first call; later calls return it and ignore the
        // EventConfig they pass, so a changed config does not reach the handler until shutdown
        // clears the instance.
        if (instance == null) {
            // With no instance yet and a null config there is nothing to build from, so null is
            // returned and callers must check for it; once an instance exists, a null config is
            // accepted and ignored.
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create SystemStateEventHandler instance");
                return null;
            }
            // Config, event type and report flag are set before registerListener, so the config is
            // already in place when the tick observer first reads getScheduleMinutes through
            // getEventConfig.
            instance = new SystemStateEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            // This class's registerListener does not read its params argument, so null is passed.
            instance.registerListener(null);
            instance.loadToCache();
        }
        return instance;
    }

    /**
     * Unlike get, this neither creates the instance nor synchronizes, so it returns null before
     * the first get and after shutdown.
     */
    public static SystemStateEventHandler getInstance() {
        return instance;
    }

    private SystemStateEventHandler() {
        // Private constructor for singleton
    }

    @Override
    public String generateEventId(HashMap<String, Object> details) {
        // Event ID format: "<eventType>_<interval start in millis>"
        // Uses start of current scheduling interval to deduplicate events within same interval
        long startTime = details.get("startTime") != null
                ? (Long) details.get("startTime")
                : System.currentTimeMillis();
        // A startTime in details must be a Long, because it is cast directly; without one the
        // current wall-clock time is used. scheduleMinutes is an int and MINUTE_MS a long, so the
        // product below is computed as a long.
        int scheduleMinutes = getScheduleMinutes();
        long scheduleMs = scheduleMinutes * MINUTE_MS;

        // Round down to start of current interval
        long startTimeRounded = (startTime / scheduleMs) * scheduleMs;

        // With a 15-minute schedule scheduleMs is 900000, so a startTime of 2,000,000 rounds to
        // (2000000 / 900000) * 900000 = 1,800,000 and the id is the event type followed by
        // _1800000; every startTime from 1,800,000 to 2,699,999 yields that same id.
        return getEventType() + "_" + startTimeRounded;
    }

    @Override
    public String generateIncidentId(HashMap<String, Object> details) {
        // The incident id ignores details, so all incidents raised by this handler share the event
        // type as their id.
        return getEventType();
    }

    /**
     * evaluateEvent runs this gate first: a null or empty value map is never relevant, and
     * otherwise an event is irrelevant only when a metric is named but missing from the map.
     */
    @Override
    protected boolean isRelevantEvent(HashMap<String, Object> eventValues, HashMap<String, List<Object>> subEventsValues) {
        if (eventValues == null || eventValues.isEmpty()) {
            return false;
        }

        // Get the metric being checked from sub_events
        String metric = getMetricFromSubEvents(subEventsValues);
        if (StringUtils.isEmpty(metric)) {
            // If no metric specified, assume it's relevant
            return true;
        }

        // containsKey is true even when the stored value is null, as with cpuLoadL1 after a failed
        // read; getCurrentValue then returns -1 and evaluateEvent rates the event good.
        return eventValues.containsKey(metric);
    }

    /**
     * Get the metric name from sub_events values
     */
    private String getMetricFromSubEvents(HashMap<String, List<Object>> subEventsValues) {
        // Only the first entry of the metric list is used; further entries are ignored, and a
        // non-string entry is turned into text with String.valueOf.
        if (subEventsValues != null && subEventsValues.containsKey("metric")) {
            List<Object> metricList = subEventsValues.get("metric");
            if (metricList != null && !metricList.isEmpty()) {
                return String.valueOf(metricList.get(0));
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order: relevance, metric presence, threshold, current value, then the
     * hasInternet special case. A missing or unreadable value is therefore rated good before any
     * threshold comparison happens.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventValues, Object eventThreshold,
    		HashMap<String, List<Object>> subEventsValues) {
        // Result: 0 = good, 1 = bad
        log.debug("evaluateEvent: eventValues size={}, threshold={}, subEvents={}",
                eventValues != null ? eventValues.size() : 0, eventThreshold, subEventsValues);

        if (!isRelevantEvent(eventValues, subEventsValues)) {
            log.debug("evaluateEvent: isRelevantEvent returned false");
            return 0;
        }

        String metric = getMetricFromSubEvents(subEventsValues);
        log.debug("evaluateEvent: metric={}", metric);
        // isRelevantEvent returns true when no metric is named, so such events end in this branch,
        // rated good.
        if (StringUtils.isEmpty(metric)) {
            log.debug("evaluateEvent: metric is empty, returning GOOD");
            return 0;
        }

        // Get threshold value
        double threshold = parseThreshold(eventThreshold);

        // Get current value for the metric
        double currentValue = getCurrentValue(eventValues, metric);
        log.debug("evaluateEvent: threshold={}, currentValue={}", threshold, currentValue);

        // Handle error case (no data)
        if (currentValue < 0) {
            // Collectors write -1 or -1L for memory and storage on failure, and getCurrentValue
            // returns -1 for missing or unparsable values, so all of these land here and are rated
            // good.
            log.debug("evaluateEvent: currentValue < 0, returning GOOD");
            return 0;
        }

        // Special case: hasInternet is bad when FALSE (0.0), regardless of threshold
        if ("hasInternet".equals(metric)) {
            // The boolean from safeHasInternet becomes 1.0 or 0.0 in getCurrentValue, so any
            // configured threshold is ignored for this metric and only 0.0 is bad.
            boolean hasInternet = currentValue > 0;
            return hasInternet ? 0 : 1;
        }

        // For other metrics: bad when currentValue >= threshold
        int result = (currentValue >= threshold) ? 1 : 0;
        // With no threshold given, parseThreshold yields 85.0, so memUsedPct 90 gives 90 >= 85 and
        // returns 1; exactly 85 is also bad, and 84 is good.
        log.debug("evaluateEvent: {} >= {} ? result={}", currentValue, threshold, result);
        return result;
    }

    /**
     * Parse threshold value
     */
    private double parseThreshold(Object threshold) {
        // Numbers are used as they are and anything else is parsed from its text, so "70" becomes
        // 70.0; null, or text that does not parse such as "high", falls back to DEFAULT_THRESHOLD
        // of 85.0.
        if (threshold == null) {
            return DEFAULT_THRESHOLD;
        }
        try {
            if (threshold instanceof Number) {
                return ((Number) threshold).doubleValue();
            }
            return Double.parseDouble(String.valueOf(threshold));
        } catch (Exception e) {
            log.debug("Failed to parse threshold, using default", e);
            return DEFAULT_THRESHOLD;
        }
    }

    /**
     * Get current value for the metric from eventValues
     */
    private double getCurrentValue(HashMap<String, Object> eventValues, String metric) {
        // Returns -1 both for an absent or null value and for one that cannot be parsed, so -1
        // doubles as the no-data signal; Boolean true and false become 1.0 and 0.0, and a string
        // such as "42" becomes 42.0.
        Object value = eventValues.get(metric);
        if (value == null) {
            return -1; // Error case - no data
        }
        try {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1.0 : 0.0;
            }
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void registerListener(HashMap<String, Object> params) {
        // A non-null pendingTasksObserver means an observer is already attached, so repeated calls
        // do not add a second tick subscriber.
        if (pendingTasksObserver != null) {
            return;
        }

        // The observer runs on each local tick and does only the cheap due check itself; the shell
        // commands run in the task queued below.
        Observer periodicObserver = (observable, data) -> {
            // Check if it's time to run (based on event_config schedule minutes)
            if (!shouldRunNow()) {
                log.debug("Skipping system_state collection - not yet due");
                return;
            }

            // The collection is handed to SERIAL_EXECUTOR, so the observer returns without waiting
            // for dumpsys, top and the other commands.
            SERIAL_EXECUTOR.execute(() -> {
                try {
                    // Collect current system state
                    HashMap<String, Object> state = collectSystemState();

                    // Check if this is a meaningful event
                    if (isMeaningfulEvent(state)) {
                        // isMeaningfulEvent returns true in this class, so every snapshot that is
                        // collected without an exception is passed to triggerEventDetected.
                        triggerEventDetected(state);
                    }

                    // Update last run time
                    setLastRunTime(System.currentTimeMillis());

                } catch (Exception e) {
                    // setLastRunTime sits after collection and triggering in the same try block,
                    // so when either throws, the run time is not recorded and the next tick finds
                    // the run still due and retries.
                    log.error("Error collecting system state", e);
                }
            });
        };

        // Add observer to the local tick event
        Manager.get().onLocalTickEvent.addObserver(periodicObserver);
        // Storing the observer is what makes the guard at the top of this method return on later
        // calls.
        pendingTasksObserver = periodicObserver;

        log.debug("SystemStateEventHandler registered for periodic collection");
    }

    /**
     * Check if it's time to run based on event_config schedule minutes
     */
    private boolean shouldRunNow() {
        // With a 15-minute schedule and a last run at time T, a tick at T plus 14 minutes is
        // skipped and the first tick at or after T plus 15 minutes runs, so the real spacing is
        // the interval rounded up to the next tick.
        int scheduleMinutes = getScheduleMinutes();
        long lastRun = getLastRunTime();
        long now = System.currentTimeMillis();

        // The last run time is kept in preferences with a default of 0, so the first tick after
        // the preference is cleared is always due. If the wall clock moves back before the stored
        // time, the run is treated as due so collection does not pause.
        return now < lastRun || (now - lastRun) >= (scheduleMinutes * MINUTE_MS);
    }

    /**
     * Get schedule minutes from event_config
     */
    private int getScheduleMinutes() {
        EventConfig config = getEventConfig();
        // A missing, null or non-positive scheduleMinutes falls back to 15, which also keeps
        // scheduleMs above zero for the divisions that round startTime.
        if (config != null && config.getScheduleMinutes() != null && config.getScheduleMinutes() > 0) {
            return config.getScheduleMinutes();
        }
        return DEFAULT_SCHEDULE_MINUTES;
    }

    /**
     * Get last run time from preferences
     */
    private long getLastRunTime() {
        // The default of 0 makes the first check after a cleared preference due at once.
        return ConfigManager.get().getLong(LAST_RUN_KEY, 0L);
    }

    /**
     * Set last run time in preferences
     */
    private void setLastRunTime(long time) {
        // The time is written as text with the type tag "long", matching the getLong read in
        // getLastRunTime.
        ConfigManager.get().setPref(getContext(), "long", String.valueOf(time), LAST_RUN_KEY, "");
    }

    /**
     * Required implementation: collect metadata for the event state.
     */
    @Override
    protected void collectMetadata(HashMap<String, Object> eventValues) throws Exception {
        // Add basic metadata
        addBasicMetadata(eventValues);

        // Add accountId (use group_tag)
        eventValues.put("accountId", ConfigManager.get().getGroup_tag());

        // Add OEM
        eventValues.put("oem", ConfigManager.get().getString("oem_name", ""));

        // Set startTime as the beginning of the current scheduling interval
        // This aligns with generateEventId for consistent event deduplication
        int scheduleMinutes = getScheduleMinutes();
        // Same rounding as generateEventId and collectSystemState, so the startTime stored here
        // falls on the interval boundary that the event id is built from.
        long scheduleMs = scheduleMinutes * MINUTE_MS;
        long currentTime = System.currentTimeMillis();
        long startTimeRounded = (currentTime / scheduleMs) * scheduleMs;
        // startTime is put before the eventId line runs because generateEventId reads it from this
        // same map; if it were absent, the id would come from a second clock read, which could
        // fall into the next interval.
        eventValues.put("startTime", startTimeRounded);

        // Generate eventId
        eventValues.put("eventId", generateEventId(eventValues));
    }

    /**
     * Copies a fixed set of snapshot values into oProps as text. An absent key gives "N/A", but a
     * key stored with a null value, such as topCpuAppPackage when no process qualified, gives the
     * text "null", because getOrDefault returns the stored null and String.valueOf turns it into
     * "null".
     */
    @Override
    public void handleEventProps(IncidentConfig incidentConfig,
                                  HashMap<String, Object> eventValues,
                                  HashMap<String, Object> oProps) {
        // System state incident props (oProps), taken from the event values

        // CPU metrics
        addIncidentProp(oProps, "cpuUsagePct", String.valueOf(eventValues.getOrDefault("cpuUsagePct", "N/A")));

        // Memory metrics
        addIncidentProp(oProps, "memUsedPct", String.valueOf(eventValues.getOrDefault("memUsedPct", "N/A")));

        // Temperature
        addIncidentProp(oProps, "cpuTempC", String.valueOf(eventValues.getOrDefault("cpuTempC", "N/A")));

        // Storage metrics
        addIncidentProp(oProps, "storageUsedPct", String.valueOf(eventValues.getOrDefault("storageUsedPct", "N/A")));
        addIncidentProp(oProps, "storageAvailMB", String.valueOf(eventValues.getOrDefault("storageAvailMB", "N/A")));

        // Foreground app
        addIncidentProp(oProps, "foregroundPackage", String.valueOf(eventValues.getOrDefault("foregroundPackage", "N/A")));

        // Top CPU app
        addIncidentProp(oProps, "topCpuApp", String.valueOf(eventValues.getOrDefault("topCpuAppPackage", "N/A")));
        // Incident prop names differ from snapshot keys here: topCpuAppPackage is published as
        // topCpuApp, and topMemAppPackage below as topMemApp.
        addIncidentProp(oProps, "topCpuAppPct", String.valueOf(eventValues.getOrDefault("topCpuAppPct", "N/A")));

        // Top MEM app
        addIncidentProp(oProps, "topMemApp", String.valueOf(eventValues.getOrDefault("topMemAppPackage", "N/A")));
        addIncidentProp(oProps, "topMemAppMB", String.valueOf(eventValues.getOrDefault("topMemAppMB", "N/A")));
    }

    /**
     * Capture system state snapshot just before device shutdown.
     */
    public void captureShutdownSnapshot() {
        // Unlike the tick path, this neither checks shouldRunNow nor updates the last run time, so
        // the regular schedule is unaffected.
        try {
            log.info("captureShutdownSnapshot: Capturing pre-shutdown system state");
            HashMap<String, Object> state = collectSystemState();

            // Add shutdown marker
            state.put("trigger", "shutdown");
            // This replaces the interval-rounded startTime with the exact time; generateEventId
            // rounds whatever startTime it receives, so the id still falls on an interval
            // boundary.
            state.put("startTime", System.currentTimeMillis());

            // isMeaningfulEvent returns true here, so the snapshot reaches triggerEventDetected
            // whenever collection finishes without an exception.
            if (isMeaningfulEvent(state)) {
                triggerEventDetected(state);
                log.info("captureShutdownSnapshot: System state saved to DB");
            }
        } catch (Exception e) {
            log.error("captureShutdownSnapshot: Failed to capture", e);
        }
    }

    /**
     * Test method to collect and log current system state using this handler.
     */
    public void testCollectSystemState() {
        // Collects a snapshot through the instance collectors and only logs it; nothing is passed
        // to triggerEventDetected and the last run time is left alone.
        try {
            log.info("testCollectSystemState: Starting system state collection test");
            HashMap<String, Object> state = collectSystemState();

            for (Map.Entry<String, Object> entry : state.entrySet()) {
                log.info("  " + entry.getKey() + ": " + entry.getValue());
            }

            try {
                // If JSON conversion throws, the map's toString is logged instead, so the test
                // still prints its values.
                String json = JsonTools.get().toPrityJson(state);
                log.info("testCollectSystemState: Complete JSON:");
                log.info(json);
            } catch (Exception jsonEx) {
                log.info("testCollectSystemState: State map: " + state.toString());
            }

            log.info("testCollectSystemState: Collection test completed successfully");
        } catch (Exception ex) {
            log.error("testCollectSystemState: Error", ex);
        }
    }

    /**
     * Static test method to collect and log current system state.
     * Can be called without an initialized handler.
     */
    public static void runCollectionTest(Context context) {
        // Runs without a handler instance, using collectSystemStateStatic, so the output has no
        // bootTimestamp, collectedAt or content resolution keys, and startTime is the exact time
        // rather than an interval boundary.
        try {
            log.info("runCollectionTest: Starting system state collection test (static)");
            HashMap<String, Object> state = collectSystemStateStatic(context);

            for (Map.Entry<String, Object> entry : state.entrySet()) {
                log.info("  " + entry.getKey() + ": " + entry.getValue());
            }

            try {
                String json = JsonTools.get().toPrityJson(state);
                log.info("runCollectionTest: Complete JSON:");
                log.info(json);
            } catch (Exception jsonEx) {
                log.info("runCollectionTest: State map: " + state.toString());
            }

            log.info("runCollectionTest: Collection test completed successfully");
        } catch (Exception ex) {
            log.error("runCollectionTest: Error", ex);
        }
    }

    /**
     * Static version of collectSystemState for use without handler instance
     */
    private static HashMap<String, Object> collectSystemStateStatic(Context context) {
        // Builds the same kinds of values as collectSystemState from a passed Context, without
        // instance state; with a null context the power-state read throws inside its try, and the
        // defaults give "active" unless the device reports dreaming.
        HashMap<String, Object> state = new HashMap<>();
        state.put("startTime", System.currentTimeMillis());

        // CPU metrics
        state.put("cpuUsagePct", safeCpuUsagePctStatic());
        collectCpuLoadStatic(state);
        state.put("cpuTempC", safeCpuTempCStatic());
        collectThermalInfoStatic(state);

        // Memory metrics
        collectMemoryMetricsStatic(context, state);

        // Storage metrics
        collectStorageMetricsStatic(state);

        // Top apps
        String agentPackageName = context != null ? context.getPackageName() : "com.android.bthsrv";
        // When no context is given, the agent package name used for filtering falls back to the
        // fixed name.
        collectTopCpuAppStatic(agentPackageName, state);
        collectTopMemAppStatic(agentPackageName, state);

        // Foreground app
        collectForegroundAppStatic(context, state);

        // Power state
        collectPowerStateStatic(context, state);

        // Network connectivity
        state.put("hasInternet", safeHasInternetStatic(context));

        // GPU metrics
        collectGpuLoadStatic(state);

        return state;
    }

    /**
     * Takes CPUUtils first, then the summary line of top. For "200%cpu 30%user 5%nice 20%sys" the
     * result is (30 + 20) * 100 / 200 = 25; without a %cpu field the raw sum 50 is returned, and
     * -1 means both sources failed.
     */
    private static int safeCpuUsagePctStatic() {
        try {
            double usage = CPUUtils.getCPUUsage();
            if (usage >= 0) return (int) Math.round(usage);
        } catch (Exception e) {
            log.debug("Failed to get CPU usage from dumpsys cpuinfo", e);
        }
        try {
            String out = ProcessTools.runUsingSh("top -bn1 -m1").getStdout();
            if (StringUtils.isNotEmpty(out)) {
                for (String line : IOUtils.readLines(new StringReader(out))) {
                    if (line.contains("%cpu") && line.contains("%idle")) {
                        String[] parts = line.trim().split("\\s+");
                        int user = 0, sys = 0, total = 0;
                        for (String part : parts) {
                            if (part.endsWith("%user")) user = Integer.parseInt(part.replace("%user", ""));
                            else if (part.endsWith("%sys")) sys = Integer.parseInt(part.replace("%sys", ""));
                            else if (part.endsWith("%cpu")) total = Integer.parseInt(part.replace("%cpu", ""));
                        }
                        return total > 0 ? (user + sys) * 100 / total : user + sys;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to get CPU usage from top", e);
        }
        return -1;
    }

    /**
     * The three load averages are stored only when CPUUtils returns at least three values;
     * otherwise, or on error, all three keys are still written with null, so the map holds them on
     * every path.
     */
    private static void collectCpuLoadStatic(HashMap<String, Object> state) {
        try {
            float[] loads = CPUUtils.getCPULoad();
            if (loads != null && loads.length >= 3) {
                state.put("cpuLoadL1", loads[0]);
                state.put("cpuLoadL5", loads[1]);
                state.put("cpuLoadL15", loads[2]);
            } else {
                state.put("cpuLoadL1", null);
                state.put("cpuLoadL5", null);
                state.put("cpuLoadL15", null);
            }
        } catch (Exception e) {
            state.put("cpuLoadL1", null);
            state.put("cpuLoadL5", null);
            state.put("cpuLoadL15", null);
        }
    }

    /**
     * Returns null rather than a number when CPUUtils throws, so cpuTempC is present with a null
     * value instead of missing.
     */
    private static Float safeCpuTempCStatic() {
        try { return CPUUtils.getCPUTemp(); } catch (Exception e) { return null; }
    }

    /**
     * The index equals the thermal status level, so level 0 maps to "none" and level 6 to
     * "shutdown"; a level outside 0 to 6 has no name here.
     */
    private static final String[] THERMAL_STATUS_NAMES = {
        "none", "light", "moderate", "severe", "critical", "emergency", "shutdown"
    };

    /**
     * Reads the first line starting with "Thermal Status:" from dumpsys thermalservice and stores
     * both the numeric level and its name; empty output or any error stores null for both.
     */
    private static void collectThermalInfoStatic(HashMap<String, Object> state) {
        try {
            String out = ProcessTools.runUsingSh("dumpsys thermalservice").getStdout();
            if (StringUtils.isEmpty(out)) {
                state.put("thermalThrottlingLevel", null);
                state.put("thermalStatusName", null);
                return;
            }
            Integer level = null;
            String statusName = null;
            for (String line : IOUtils.readLines(new StringReader(out))) {
                // The line is not trimmed before startsWith, so an indented "Thermal Status:" line
                // does not match.
                if (line.startsWith("Thermal Status:")) {
                    String value = line.replace("Thermal Status:", "").trim();
                    try {
                        level = Integer.parseInt(value);
                        if (level >= 0 && level < THERMAL_STATUS_NAMES.length) statusName = THERMAL_STATUS_NAMES[level];
                        else statusName = "unknown_" + level;
                    } catch (NumberFormatException e) {
                        if (!value.isEmpty() && Character.isDigit(value.charAt(0))) {
                            // When the value is not a plain integer, its first character is used
                            // if it is a digit, so "3 extra" gives level 3 and "severe"; in this
                            // branch a level of 7 to 9 keeps statusName null instead of "unknown_"
                            // text.
                            level = Character.getNumericValue(value.charAt(0));
                            if (level >= 0 && level < THERMAL_STATUS_NAMES.length) statusName = THERMAL_STATUS_NAMES[level];
                        }
                    }
                    // Only the first matching line is read; later "Thermal Status:" lines are
                    // ignored.
                    break;
                }
            }
            state.put("thermalThrottlingLevel", level);
            state.put("thermalStatusName", statusName);
        } catch (Exception e) {
            state.put("thermalThrottlingLevel", null);
            state.put("thermalStatusName", null);
        }
    }

    /**
     * Used memory is total minus available from SystemInfoManager, so 4000 MB total and 1000 MB
     * available store 3000 MB used and 3000 * 100 / 4000 = 75 percent. A total of 0 gives 0
     * percent, and any exception stores -1 in all four keys.
     */
    private static void collectMemoryMetricsStatic(Context context, HashMap<String, Object> state) {
        try {
            MemData memData = new MemData();
            SystemInfoManager.get().calcMemData(memData);
            long total = memData.totalMegs;
            long avail = memData.availableMegs;
            long used = total - avail;
            int usedPct = total > 0 ? (int)(used * 100 / total) : 0;
            state.put("memTotalMB", total);
            state.put("memAvailMB", avail);
            state.put("memUsedMB", used);
            state.put("memUsedPct", usedPct);
        } catch (Exception e) {
            state.put("memTotalMB", -1L);
            state.put("memAvailMB", -1L);
            state.put("memUsedMB", -1L);
            state.put("memUsedPct", -1);
        }
    }

    /**
     * Reads the /data partition via StatFs. Bytes are divided down to whole megabytes before used
     * space and percent are derived, so 32000 MB total and 8000 MB available give 24000 used and
     * 75 percent. Failures store -1 in all three keys, which evaluateEvent treats as no data.
     */
    private static void collectStorageMetricsStatic(HashMap<String, Object> state) {
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());
            long totalBytes = stat.getTotalBytes();
            long availBytes = stat.getAvailableBytes();
            long totalMB = totalBytes / (1024 * 1024);
            long availMB = availBytes / (1024 * 1024);
            long usedMB = totalMB - availMB;
            int usedPct = totalMB > 0 ? (int)((usedMB * 100) / totalMB) : 0;
            state.put("storageTotalMB", totalMB);
            state.put("storageAvailMB", availMB);
            state.put("storageUsedPct", usedPct);
        } catch (Exception e) {
            state.put("storageTotalMB", -1L);
            state.put("storageAvailMB", -1L);
            state.put("storageUsedPct", -1);
        }
    }

    /**
     * Writes defaults of null and 0 first, then tries dumpsys cpuinfo and, if that yields no
     * qualifying line, the top command; the first qualifying process from either source wins.
     */
    private static void collectTopCpuAppStatic(String agentPackageName, HashMap<String, Object> state) {
        state.put("topCpuAppPackage", null);
        state.put("topCpuAppPct", 0);
        try {
            String output = ProcessTools.runAsRootGetOutput("dumpsys cpuinfo").getStdout();
            if (StringUtils.isNotEmpty(output) && !output.contains("Can't find service")) {
                for (String line : IOUtils.readLines(new StringReader(output))) {
                    if (!line.contains("%") || !line.contains("/")) continue;
                    try {
                        String trimLine = line.trim();
                        int pctIdx = trimLine.indexOf("%");
                        if (pctIdx <= 0) continue;
                        String pctStr = trimLine.substring(0, pctIdx).trim();
                        // The percentage is truncated here, so 4.9 becomes 4, while the top
                        // fallback rounds.
                        int cpuPct = (int) Double.parseDouble(pctStr);
                        int slashIdx = trimLine.indexOf("/");
                        int colonIdx = trimLine.indexOf(":", slashIdx);
                        if (slashIdx < 0) continue;
                        String packageName;
                        if (colonIdx > slashIdx) packageName = trimLine.substring(slashIdx + 1, colonIdx).trim();
                        else packageName = trimLine.substring(slashIdx + 1).split("\\s+")[0].trim();
                        // Skips names starting with system or android, the listed management
                        // packages, names containing bthsrv, and this agent's own package; the
                        // reported app is the first process that passes these filters.
                        if (packageName.startsWith("system") || packageName.startsWith("android") ||
                            packageName.equals("com.belrorel.mdm") || packageName.startsWith("com.bellalia.scmanager") ||
                            packageName.equals(agentPackageName) || packageName.contains("bthsrv")) continue;
                        state.put("topCpuAppPackage", packageName);
                        state.put("topCpuAppPct", cpuPct);
                        return;
                    } catch (Exception e) { /* skip line */ }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect top CPU app from dumpsys cpuinfo", e);
        }
        try {
            // Reached when dumpsys gave no qualifying line or failed; rows are read only after the
            // PID header line.
            String output = ProcessTools.runUsingSh("top -bn1 -m10").getStdout();
            if (StringUtils.isNotEmpty(output)) {
                boolean headerFound = false;
                for (String line : IOUtils.readLines(new StringReader(output))) {
                    line = line.trim();
                    if (line.startsWith("PID")) { headerFound = true; continue; }
                    if (!headerFound || line.isEmpty()) continue;
                    try {
                        String[] parts = line.split("\\s+");
                        if (parts.length < 9) continue;
                        // %CPU follows the state char, or is the first decimal field
                        int cpuIdx = -1;
                        // Scanning starts at index 5 and stops before the last field. A lone state
                        // letter puts %CPU in the next field; otherwise the first n.n field is
                        // taken as %CPU.
                        for (int j = 5; j < parts.length - 1; j++) {
                            if (parts[j].matches("[SRDZTI]")) { cpuIdx = j + 1; break; }
                            if (parts[j].matches("\\d+\\.\\d+")) { cpuIdx = j; break; }
                        }
                        if (cpuIdx < 0 || cpuIdx >= parts.length - 1) continue;
                        // A decimal comma, as in "12,5", is turned into a point before parsing.
                        double cpuPctValue = Double.parseDouble(parts[cpuIdx].replace(",", "."));
                        // The last whitespace-separated field is taken as the process name.
                        String pkg = parts[parts.length - 1];
                        if (pkg.startsWith("system") || pkg.startsWith("android.") || pkg.startsWith("[") ||
                            pkg.startsWith("-") || pkg.equals("top") || pkg.contains("top ") ||
                            pkg.equals("app_process") || pkg.equals("surfaceflinger") || pkg.equals("com.belrorel.mdm") ||
                            pkg.startsWith("com.bellalia.scmanager") || pkg.equals(agentPackageName) || pkg.contains("bthsrv") ||
                            line.contains(" top ") || line.endsWith(" top")) continue;
                        state.put("topCpuAppPackage", pkg);
                        state.put("topCpuAppPct", (int) Math.round(cpuPctValue));
                        return;
                    } catch (Exception e) { /* skip line */ }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect top CPU app from top command", e);
        }
    }

    /**
     * Resets the top-memory keys to null and 0L, then tries SCManagerClient. If that returns
     * false, it parses dumpsys meminfo --checkin and keeps the process with the largest total PSS;
     * collectTopMemApp also delegates here.
     */
    private static void collectTopMemAppStatic(String agentPackageName, HashMap<String, Object> state) {
        state.put("topMemAppPackage", null);
        state.put("topMemAppMB", 0L);
        if (tryCollectTopMemAppViaSCManagerStatic(agentPackageName, state)) return;
        try {
            // Runs only when the SCManagerClient path returned false.
            String output = ProcessTools.runAsRootGetOutput("dumpsys meminfo --checkin").getStdout();
            if (StringUtils.isNotEmpty(output)) {
                String topPackage = null;
                long topMemMB = 0;
                for (String line : IOUtils.readLines(new StringReader(output))) {
                    // In --checkin output, process lines start with "4,". Field 2 is taken as the
                    // name and field 18 as total PSS in KB, so 5000 KB becomes 4 MB.
                    if (!line.startsWith("4,")) continue;
                    try {
                        String[] parts = line.split(",");
                        if (parts.length < 19) continue;
                        String packageName = parts[2];
                        long pssKB = Long.parseLong(parts[18]);
                        long pssMB = pssKB / 1024;
                        if (packageName.startsWith("system") || packageName.startsWith("android") ||
                            packageName.equals("com.belrorel.mdm") || packageName.startsWith("com.bellalia.scmanager") ||
                            packageName.equals(agentPackageName) || packageName.contains("bthsrv")) continue;
                        // Strict greater-than keeps the first of equal sizes, and because topMemMB
                        // starts at 0, a process under 1 MB is never chosen.
                        if (pssMB > topMemMB) { topMemMB = pssMB; topPackage = packageName; }
                    } catch (Exception e) { /* skip line */ }
                }
                // When no line qualifies, the defaults written at the top stay in place.
                if (topPackage != null) {
                    state.put("topMemAppPackage", topPackage);
                    state.put("topMemAppMB", topMemMB);
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect top memory app", e);
        }
    }

    /**
     * Returns true only when it stored a top process, letting the caller skip dumpsys. It returns
     * false when not running as a system process, when SCManagerClient returns nothing, when every
     * process is filtered out, or on any exception.
     */
    private static boolean tryCollectTopMemAppViaSCManagerStatic(String agentPackageName, HashMap<String, Object> state) {
        try {
            if (!ProcessTools.system) return false;
            List<ActivityManager.RunningAppProcessInfo> processes = SCManagerClient.get().getRunningAppProcesses();
            if (processes == null || processes.isEmpty()) return false;
            int[] pids = new int[processes.size()];
            // pids keeps the order of processes, so memInfos[i] can be matched to processes.get(i)
            // below.
            for (int i = 0; i < processes.size(); i++) pids[i] = processes.get(i).pid;
            android.os.Debug.MemoryInfo[] memInfos = SCManagerClient.get().getProcessMemoryInfo(pids);
            if (memInfos == null || memInfos.length == 0) return false;
            String topPackage = null; long topMemMB = 0;
            // The loop bound uses both lengths, so a shorter memInfos array only limits how many
            // processes are compared.
            for (int i = 0; i < processes.size() && i < memInfos.length; i++) {
                ActivityManager.RunningAppProcessInfo proc = processes.get(i);
                android.os.Debug.MemoryInfo memInfo = memInfos[i];
                String processName = proc.processName;
                if (processName == null || processName.startsWith("system") || processName.startsWith("android") ||
                    processName.startsWith("[") || processName.startsWith("init") || processName.equals("com.belrorel.mdm") ||
                    processName.startsWith("com.bellalia.scmanager") || processName.equals(agentPackageName) || processName.contains("bthsrv")) continue;
                // getTotalPss reports kilobytes, and dividing by 1024 truncates, so 150000 KB
                // counts as 146 MB.
                long pssMB = memInfo.getTotalPss() / 1024;
                if (pssMB > topMemMB) { topMemMB = pssMB; topPackage = processName; }
            }
            if (topPackage != null) {
                state.put("topMemAppPackage", topPackage);
                state.put("topMemAppMB", topMemMB);
                log.debug("Top mem app via SCManager: {} ({}MB)", topPackage, topMemMB);
                return true;
            }
        } catch (Exception e) {
            log.debug("SCManager memory collection failed, falling back to dumpsys", e);
        }
        return false;
    }

    /**
     * Reads ps output sorted by descending RSS, so the first row that survives the name filters is
     * taken as the largest and stored with its RSS in whole megabytes.
     */
    private static boolean tryCollectTopMemAppViaPsStatic(String agentPackageName, HashMap<String, Object> state) {
        try {
            String output = ProcessTools.runAsRootGetOutput("ps -A -o NAME,RSS --sort=-RSS").getStdout();
            if (StringUtils.isEmpty(output)) return false;
            int lineCount = 0;
            for (String line : IOUtils.readLines(new StringReader(output))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("NAME")) continue;
                try {
                    String[] parts = line.split("\\s+");
                    if (parts.length < 2) continue;
                    String processName = parts[0];
                    long rssKB = Long.parseLong(parts[1]);
                    long rssMB = rssKB / 1024;
                    // The count includes rows that are then filtered out.
                    lineCount++;
                    if (processName.startsWith("system") || processName.startsWith("android") || processName.startsWith("[") ||
                        processName.startsWith("init") || processName.equals("ps") || processName.equals("sh") ||
                        processName.equals("com.belrorel.mdm") || processName.startsWith("com.bellalia.scmanager") ||
                        processName.equals(agentPackageName) || processName.contains("bthsrv")) continue;
                    state.put("topMemAppPackage", processName);
                    state.put("topMemAppMB", rssMB);
                    return true;
                } catch (Exception e) { /* skip line */ }
            }
            // Reaching here means no row passed the filters. The result is true when more than
            // five rows were parsed and false otherwise; in both cases nothing was stored.
            return lineCount > 5;
        } catch (Exception e) {
            log.debug("ps command failed, will try dumpsys meminfo", e);
            return false;
        }
    }

    /**
     * Stores the package and class from ActivityTools. When no array comes back, only the package
     * is looked up and the class is null; any exception stores null for both.
     */
    private static void collectForegroundAppStatic(Context context, HashMap<String, Object> state) {
        try {
            String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(context, false);
            if (pkgAndClass != null && pkgAndClass.length >= 1) {
                state.put("foregroundPackage", pkgAndClass[0]);
                state.put("foregroundClass", pkgAndClass.length >= 2 ? pkgAndClass[1] : null);
            } else {
                state.put("foregroundPackage", ActivityTools.getCurrentRunningPackage(context));
                state.put("foregroundClass", null);
            }
        } catch (Exception e) {
            state.put("foregroundPackage", null);
            state.put("foregroundClass", null);
        }
    }

    /**
     * Screen-on defaults to true and doze to false, so a failed PowerManager read reports
     * "active". A dreaming report from SCManagerClient, asked only when running as a system
     * process, wins over every other state.
     */
    private static void collectPowerStateStatic(Context context, HashMap<String, Object> state) {
        boolean screenOn = true, isDozing = false;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                screenOn = pm.isInteractive();
                // Throwable rather than Exception is caught, so an error from a missing method
                // does not escape and the screen-on value already read is kept.
                try { isDozing = pm.isDeviceIdleMode(); } catch (Throwable t) { /* not available on older devices */ }
            }
        } catch (Exception e) { /* ignore */ }
        String deviceState;
        try {
            if (ProcessTools.system) {
                Boolean dreaming = SCManagerClient.get().isDreaming();
                if (dreaming != null && dreaming) deviceState = "screensaver";
                else deviceState = isDozing ? "doze" : !screenOn ? "screen_off" : "active";
            } else deviceState = isDozing ? "doze" : !screenOn ? "screen_off" : "active";
        } catch (Exception e) {
            deviceState = isDozing ? "doze" : !screenOn ? "screen_off" : "active";
        }
        state.put("deviceState", deviceState);
    }

    /**
     * Any exception counts as no internet, which evaluateEvent rates bad for the hasInternet
     * metric.
     */
    private static boolean safeHasInternetStatic(Context context) {
        try { return NetworkTools.hasActiveInternetConnection(context); } catch (Exception e) { return false; }
    }

    /**
     * Uses the same sources and rules as collectGpuLoad, storing null in gpuLoadPct when no source
     * yields a number.
     */
    private static void collectGpuLoadStatic(HashMap<String, Object> state) {
        Integer gpuLoadPct = null;
        try {
            String[] gpuPaths = {
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
                "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpu_busy_percentage"
            };
            for (String path : gpuPaths) {
                try {
                    String out = ProcessTools.runUsingSh("cat " + path).getStdout();
                    if (StringUtils.isNotEmpty(out)) {
                        String numOnly = out.replaceAll("[^0-9]", "");
                        if (!numOnly.isEmpty()) { gpuLoadPct = Integer.parseInt(numOnly); break; }
                    }
                } catch (Exception pathEx) { /* try next path */ }
            }
            if (gpuLoadPct == null) {
                try {
                    String out = ProcessTools.runUsingSh("dumpsys gpu 2>/dev/null | grep -i 'load\\|busy' | head -1").getStdout();
                    if (StringUtils.isNotEmpty(out)) {
                        String numOnly = out.replaceAll("[^0-9]", "");
                        // Text from dumpsys gpu is used only when its digits number one to three,
                        // so "load: 37%" gives 37, while a line whose digits join into a longer
                        // run is rejected.
                        if (!numOnly.isEmpty() && numOnly.length() <= 3) gpuLoadPct = Integer.parseInt(numOnly);
                    }
                } catch (Exception dumpsysEx) {
                    log.debug("Failed to collect GPU load", dumpsysEx);
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect GPU load", e);
        }
        state.put("gpuLoadPct", gpuLoadPct);
    }

    /**
     * Collect current system state metrics (instance version with logging)
     */
    private HashMap<String, Object> collectSystemState() {
        // Unlike collectSystemStateStatic, this adds bootTimestamp, collectedAt and content
        // resolution, logs failures at debug level, and aligns startTime to the interval.
        HashMap<String, Object> state = new HashMap<>();

        // Timestamp - aligned with scheduling interval (same as generateEventId)
        int scheduleMinutes = getScheduleMinutes();
        long scheduleMs = scheduleMinutes * MINUTE_MS;
        long currentTime = System.currentTimeMillis();
        // With a 15-minute schedule, a collection at 1,000,000 ms stores startTime 900,000 and
        // collectedAt 1,000,000.
        long startTimeRounded = (currentTime / scheduleMs) * scheduleMs;
        state.put("startTime", startTimeRounded);      // Interval-aligned time (consistent with eventId)
        state.put("collectedAt", currentTime);         // Actual collection time (precise)

        // Boot timestamp
        state.put("bootTimestamp", getBootTimestamp());

        // CPU metrics
        collectCpuMetrics(state);

        // Memory metrics
        collectMemoryMetrics(state);

        // Storage metrics (/data partition)
        collectStorageMetrics(state);

        // Top apps by CPU and Memory
        collectTopApps(state);

        // Foreground app
        collectForegroundApp(state);

        // Power state
        collectPowerState(state);

        // Network connectivity
        state.put("hasInternet", safeHasInternet());

        // GPU metrics
        collectGpuLoad(state);

        // Content resolution
        collectContentResolution(state);

        // Each collector called above writes its keys even on failure, using null or -1, so
        // evaluateEvent and handleEventProps see the same key set every time.
        return state;
    }

    /**
     * Collect content resolution information.
     */
    private void collectContentResolution(HashMap<String, Object> state) {
        // On failure the width and height are null and the source is the text "unknown", so the
        // three keys are present either way.
        try {
            ContentResolutionMonitor.ContentResolution res = ContentResolutionMonitor.getContentResolution();
            state.put("contentResolutionW", res.width);
            state.put("contentResolutionH", res.height);
            state.put("contentResolutionSource", res.source);
        } catch (Exception e) {
            log.debug("Failed to collect content resolution", e);
            state.put("contentResolutionW", null);
            state.put("contentResolutionH", null);
            state.put("contentResolutionSource", "unknown");
        }
    }

    /**
     * Get boot timestamp (calculated once per session).
     */
    private long getBootTimestamp() {
        // Wall-clock time minus time since boot gives the boot moment, so a clock of 1,000,000,000
        // ms and an elapsedRealtime of 600,000 ms give 999,400,000. The value stays in a static
        // field for the life of the process, so later clock changes do not move it.
        if (cachedBootTimestamp < 0) {
            // Calculate: current time - elapsed realtime = boot timestamp
            cachedBootTimestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }
        return cachedBootTimestamp;
    }

    /**
     * Collect CPU-related metrics
     */
    private void collectCpuMetrics(HashMap<String, Object> state) {
        // Each CPU value comes from its own read with its own fallback, so a failure in one leaves
        // the others in place.
        state.put("cpuUsagePct", safeCpuUsagePct());      // Short-term CPU usage
        collectCpuLoad(state);                             // Load averages (L1, L5, L15)
        state.put("cpuTempC", safeCpuTempC());            // CPU temperature
        collectThermalInfo(state);                         // Thermal throttling info
    }

    // ========== CPU ==========

    private int safeCpuUsagePct() {
        // 1. Try CPUUtils (dumpsys cpuinfo)
        try {
            // A negative CPUUtils result is treated as unavailable and falls through to top, the
            // same as an exception.
            double cpu = CPUUtils.getCPUUsage();
            if (cpu >= 0) return (int) Math.round(cpu);
        } catch (Exception e) {
            log.debug("Failed to get CPU usage from dumpsys cpuinfo", e);
        }
        // 2. Fallback: top -bn1 -m1 (batch mode, 1 iteration)
        try {
            // Only the first line containing both %cpu and %idle is parsed, and its return ends
            // the search.
            String out = ProcessTools.runUsingSh("top -bn1 -m1").getStdout();
            if (StringUtils.isNotEmpty(out)) {
                for (String line : IOUtils.readLines(new StringReader(out))) {
                    if (line.contains("%cpu") && line.contains("%idle")) {
                        // Parse: "400%cpu   4%user  10%nice  86%sys  15%idle ..."
                        String[] parts = line.trim().split("\\s+");
                        int user = 0, sys = 0, total = 0;
                        for (String part : parts) {
                            if (part.endsWith("%user")) user = Integer.parseInt(part.replace("%user", ""));
                            else if (part.endsWith("%sys")) sys = Integer.parseInt(part.replace("%sys", ""));
                            else if (part.endsWith("%cpu")) total = Integer.parseInt(part.replace("%cpu", ""));
                        }
                        // Only user and sys are summed, then scaled from the %cpu total to 0-100.
                        // "400%cpu 4%user 10%nice 86%sys" gives 90 * 100 / 400 = 22.
                        return total > 0 ? (user + sys) * 100 / total : user + sys;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to get CPU usage from top", e);
        }
        // -1 means neither source gave a value; evaluateEvent rates such a cpuUsagePct as good.
        return -1;
    }

    /**
     * Collect CPU load averages (1, 5, 15 minutes) via CPUUtils.
     */
    private void collectCpuLoad(HashMap<String, Object> state) {
        // All three keys are written on every path, as null when fewer than three values come back
        // or on error.
        try {
            float[] loads = CPUUtils.getCPULoad();
            if (loads != null && loads.length >= 3) {
                state.put("cpuLoadL1", loads[0]);
                state.put("cpuLoadL5", loads[1]);
                state.put("cpuLoadL15", loads[2]);
            } else {
                state.put("cpuLoadL1", null);
                state.put("cpuLoadL5", null);
                state.put("cpuLoadL15", null);
            }
        } catch (Exception e) {
            log.debug("Failed to get CPU load", e);
            state.put("cpuLoadL1", null);
            state.put("cpuLoadL5", null);
            state.put("cpuLoadL15", null);
        }
    }

    /**
     * Get CPU temperature in Celsius (wrapper with error handling)
     */
    private Float safeCpuTempC() {
        try {
            // A null temperature stays in the map, and evaluateEvent rates it good for cpuTempC
            // because getCurrentValue returns -1 for it.
            return CPUUtils.getCPUTemp();
        } catch (Exception e) {
            log.debug("Failed to get CPU temperature", e);
            return null;
        }
    }

    /**
     * Collect thermal throttling info from dumpsys thermalservice
     */
    private void collectThermalInfo(HashMap<String, Object> state) {
        // Same parsing as collectThermalInfoStatic, plus a debug log when the command or the
        // parsing throws.
        try {
            String result = ProcessTools.runUsingSh("dumpsys thermalservice").getStdout();
            if (StringUtils.isEmpty(result)) {
                state.put("thermalThrottlingLevel", null);
                state.put("thermalStatusName", null);
                return;
            }

            Integer throttlingLevel = null;
            String statusName = null;
            for (String line : IOUtils.readLines(new StringReader(result))) {
                if (line.startsWith("Thermal Status:")) {
                    String valueStr = line.replace("Thermal Status:", "").trim();
                    try {
                        // A plain integer maps straight to a name, so "2" gives "moderate" and "9"
                        // gives "unknown_9".
                        throttlingLevel = Integer.parseInt(valueStr);
                        if (throttlingLevel >= 0 && throttlingLevel < THERMAL_STATUS_NAMES.length) {
                            statusName = THERMAL_STATUS_NAMES[throttlingLevel];
                        } else {
                            statusName = "unknown_" + throttlingLevel;
                        }
                    } catch (NumberFormatException e) {
                        // Fall back to the leading digit of the value
                        if (!valueStr.isEmpty() && Character.isDigit(valueStr.charAt(0))) {
                            throttlingLevel = Character.getNumericValue(valueStr.charAt(0));
                            if (throttlingLevel >= 0 && throttlingLevel < THERMAL_STATUS_NAMES.length) {
                                statusName = THERMAL_STATUS_NAMES[throttlingLevel];
                            }
                        }
                    }
                    // Stops after the first status line, whether or not its value parsed.
                    break;
                }
            }

            state.put("thermalThrottlingLevel", throttlingLevel);
            state.put("thermalStatusName", statusName);
        } catch (Exception e) {
            log.debug("Failed to collect thermal info", e);
            state.put("thermalThrottlingLevel", null);
            state.put("thermalStatusName", null);
        }
    }

    /**
     * Collect memory metrics from SystemInfoManager
     */
    private void collectMemoryMetrics(HashMap<String, Object> state) {
        // Integer division truncates the percentage, so 3999 MB used of 4000 gives 99 percent.
        try {
            MemData memData = new MemData();
            SystemInfoManager.get().calcMemData(memData);

            long totalMB = memData.totalMegs;
            long availMB = memData.availableMegs;
            long usedMB = totalMB - availMB;
            int usedPct = totalMB > 0 ? (int) (usedMB * 100 / totalMB) : 0;

            state.put("memTotalMB", totalMB);
            state.put("memAvailMB", availMB);
            state.put("memUsedMB", usedMB);
            state.put("memUsedPct", usedPct);
        } catch (Exception e) {
            log.debug("Failed to collect memory metrics", e);
            state.put("memTotalMB", -1L);
            state.put("memAvailMB", -1L);
            state.put("memUsedMB", -1L);
            // The -1 values mark a failed read; evaluateEvent treats them as no data.
            state.put("memUsedPct", -1);
        }
    }

    /**
     * Collect storage metrics for /data partition
     */
    private void collectStorageMetrics(HashMap<String, Object> state) {
        // Storage has no instance-only behavior, so the static collector is reused and no failure
        // is logged here.
        collectStorageMetricsStatic(state);
    }

    /**
     * Collect top apps by CPU and Memory (instance wrapper)
     */
    private void collectTopApps(HashMap<String, Object> state) {
        // The agent's own package is passed to both collectors, so its own process name is
        // filtered out of the top-app results.
        String agentPackageName = getAgentPackageName();
        collectTopCpuApp(agentPackageName, state);
        collectTopMemApp(agentPackageName, state);
    }

    /**
     * On any exception from getContext the fixed package name is used, so filtering still has a
     * value to compare against.
     */
    private String getAgentPackageName() {
        try {
            return getContext().getPackageName();
        } catch (Exception e) {
            return "com.android.bthsrv";
        }
    }

    /**
     * Collect top CPU app (instance wrapper with logging)
     */
    private void collectTopCpuApp(String agentPackageName, HashMap<String, Object> state) {
        // Defaults are written first, so the keys hold null and 0 when neither source finds a
        // process.
        state.put("topCpuAppPackage", null);
        state.put("topCpuAppPct", 0);

        // ── Method 1: dumpsys cpuinfo ──
        // Output format: "   4.3% 1234/com.example.app: 3.1% user + 1.2% kernel"
        try {
            // Output that reports a missing service is skipped as a whole, and the method falls
            // through to the top command.
            String output = ProcessTools.runAsRootGetOutput("dumpsys cpuinfo").getStdout();
            if (StringUtils.isNotEmpty(output) && !output.contains("Can't find service")) {
                for (String line : IOUtils.readLines(new StringReader(output))) {
                    // Lines containing "%" and "/" are app entries like "  4.3% 1234/com.pkg: 3.1% user"
                    if (!line.contains("%") || !line.contains("/")) continue;
                    try {
                        String trimLine = line.trim();
                        int pctIdx = trimLine.indexOf("%");
                        // A line that starts with "%" has no number before it and is skipped.
                        if (pctIdx <= 0) continue;
                        String pctStr = trimLine.substring(0, pctIdx).trim();
                        int cpuPct = (int) Double.parseDouble(pctStr);

                        int slashIdx = trimLine.indexOf("/");
                        // colonIdx is searched from the slash onward; with no slash, indexOf
                        // starts from index 0, and the next check skips the line anyway.
                        int colonIdx = trimLine.indexOf(":", slashIdx);
                        if (slashIdx < 0) continue;

                        // Extract package name (between / and :)
                        String packageName;
                        // For "4.3% 1234/com.example.app: 3.1% user" the name is com.example.app;
                        // without a colon, the first token after the slash is used.
                        if (colonIdx > slashIdx) {
                            packageName = trimLine.substring(slashIdx + 1, colonIdx).trim();
                        } else {
                            // No colon: take the first token after the slash
                            String afterSlash = trimLine.substring(slashIdx + 1);
                            packageName = afterSlash.split("\\s+")[0].trim();
                        }

                        // Skip system/viso/agent processes
                        if (packageName.startsWith("system") || packageName.startsWith("android") ||
                            packageName.equals("com.belrorel.mdm") || packageName.startsWith("com.bellalia.scmanager") ||
                            packageName.equals(agentPackageName) || packageName.contains("bthsrv")) {
                            continue;
                        }

                        // The first qualifying line ends the method, so the result follows the
                        // order in which dumpsys lists processes.
                        state.put("topCpuAppPackage", packageName);
                        state.put("topCpuAppPct", cpuPct);
                        return;
                    } catch (Exception e) {
                        // Skip malformed line
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect top CPU app from dumpsys cpuinfo", e);
        }

        // ── Method 2: top -bn1 -m10 (batch, single iteration, top 10 processes) ──
        try {
            // Used only when dumpsys gave nothing usable or threw.
            String output = ProcessTools.runUsingSh("top -bn1 -m10").getStdout();
            if (StringUtils.isNotEmpty(output)) {
                boolean headerFound = false;
                for (String line : IOUtils.readLines(new StringReader(output))) {
                    line = line.trim();
                    // Lines before the PID header are summary lines and are ignored.
                    if (line.startsWith("PID")) {
                        headerFound = true;
                        continue;
                    }
                    if (!headerFound || line.isEmpty()) continue;
                    try {
                        String[] parts = line.split("\\s+");
                        // Rows with fewer than nine fields cannot hold the columns read below and
                        // are skipped.
                        if (parts.length < 9) continue;

                        // top -bn1 columns: PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ ARGS
                        // %CPU is the field after the state char (S/R/D/Z/T/I),
                        // or the first decimal field if it comes before any state char
                        int cpuIdx = -1;
                        // For "1234 u0_a12 10 -10 1.2G 100M 50M S 12.5 3.4 0:10.00
                        // com.example.app", index 7 is "S", so cpuIdx is 8 and 12.5 is read, then
                        // stored as 13 after rounding.
                        for (int j = 5; j < parts.length - 1; j++) {
                            if (parts[j].matches("[SRDZTI]")) {
                                cpuIdx = j + 1;
                                break;
                            }
                            if (parts[j].matches("\\d+\\.\\d+")) {
                                cpuIdx = j;
                                break;
                            }
                        }

                        // The %CPU index must lie before the last field, which is taken as the
                        // process name.
                        if (cpuIdx < 0 || cpuIdx >= parts.length - 1) continue;
                        double cpuPctValue = Double.parseDouble(parts[cpuIdx].replace(",", "."));

                        String cmd = parts[parts.length - 1];

                        // Filter out system processes, viso, agent
                        if (cmd.startsWith("system") || cmd.startsWith("android.") ||
                            cmd.startsWith("[") || cmd.startsWith("-") ||
                            cmd.equals("top") || cmd.contains("top ") || cmd.equals("app_process") ||
                            cmd.equals("surfaceflinger") || cmd.equals("com.belrorel.mdm") ||
                            cmd.startsWith("com.bellalia.scmanager") || cmd.equals(agentPackageName) ||
                            cmd.contains("bthsrv") || line.contains(" top ") || line.endsWith(" top")) {
                            continue;
                        }

                        // The first row past the filters wins, so the result follows the order of
                        // top's own listing.
                        state.put("topCpuAppPackage", cmd);
                        state.put("topCpuAppPct", (int) Math.round(cpuPctValue));
                        return;
                    } catch (Exception e) {
                        // Skip malformed line
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect top CPU app from top command", e);
        }
    }

    /**
     * Collect top MEM app (instance wrapper)
     */
    private void collectTopMemApp(String agentPackageName, HashMap<String, Object> state) {
        // Delegates to collectTopMemAppStatic, which tries SCManagerClient and then dumpsys
        // meminfo --checkin.
        collectTopMemAppStatic(agentPackageName, state);
    }

    /**
     * Try to collect top memory app using 'ps' command
     */
    private boolean tryCollectTopMemAppViaPs(String agentPackageName, HashMap<String, Object> state) {
        // Same rules as tryCollectTopMemAppViaPsStatic, with a debug log on failure: the first ps
        // row past the filters is stored with its RSS in whole megabytes.
        try {
            // ps -A -o NAME,RSS --sort=-RSS gives process name and RSS in KB
            String output = ProcessTools.runAsRootGetOutput("ps -A -o NAME,RSS --sort=-RSS").getStdout();
            if (StringUtils.isEmpty(output)) return false;

            int lineCount = 0;
            for (String line : IOUtils.readLines(new StringReader(output))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("NAME")) continue;

                try {
                    String[] parts = line.split("\\s+");
                    if (parts.length < 2) continue;

                    String processName = parts[0];
                    long rssKB = Long.parseLong(parts[1]);
                    long rssMB = rssKB / 1024;

                    lineCount++;

                    // Skip system/viso/agent processes
                    if (processName.startsWith("system") || processName.startsWith("android") ||
                        processName.startsWith("[") || processName.startsWith("init") ||
                        processName.equals("ps") || processName.equals("sh") ||
                        processName.equals("com.belrorel.mdm") || processName.startsWith("com.bellalia.scmanager") ||
                        processName.equals(agentPackageName) || processName.contains("bthsrv")) {
                        continue;
                    }

                    // This is the top non-system memory process
                    state.put("topMemAppPackage", processName);
                    state.put("topMemAppMB", rssMB);
                    return true;

                } catch (Exception e) {
                    // Skip malformed line
                }
            }
            // Reached only when no row passed the filters; the result is true when more than five
            // rows were parsed, though nothing was stored.
            return lineCount > 5; // Success if we found processes
        } catch (Exception e) {
            log.debug("ps command failed, will try dumpsys meminfo", e);
            return false;
        }
    }

    /**
     * Collect foreground app (instance wrapper with logging)
     */
    private void collectForegroundApp(HashMap<String, Object> state) {
        // getCurrentRunningPckAndClass is called with false as its second argument; a null or
        // empty result falls back to the package-only lookup.
        try {
            String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(getContext(), false);
            if (pkgAndClass != null && pkgAndClass.length >= 1) {
                state.put("foregroundPackage", pkgAndClass[0]);
                state.put("foregroundClass", pkgAndClass.length >= 2 ? pkgAndClass[1] : null);
            } else {
                // Fallback to package only
                String pkg = ActivityTools.getCurrentRunningPackage(getContext());
                state.put("foregroundPackage", pkg);
                state.put("foregroundClass", null);
            }
        } catch (Exception e) {
            log.debug("Failed to get foreground app", e);
            state.put("foregroundPackage", null);
            state.put("foregroundClass", null);
        }
    }

    /**
     * Collect power state (screen on/off, doze state)
     */
    private void collectPowerState(HashMap<String, Object> state) {
        // These defaults make a failed read report "active" rather than "screen_off".
        boolean screenOn = true; // Default assumption
        boolean isDozing = false;

        try {
            android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                screenOn = pm.isInteractive();

                // isDeviceIdleMode() may be unavailable on older devices
                try {
                    isDozing = pm.isDeviceIdleMode();
                } catch (Throwable t) {
                    // Screen-off detection still works
                }
            }
        } catch (Exception e) {
            log.debug("Failed to get screen/idle state", e);
        }

        // Detect screensaver/dreaming via SCManager (requires system privileges)
        String deviceState;
        try {
            // Dreaming is checked only when running as a system process; otherwise, or if the call
            // throws, the state comes from the PowerManager reads alone.
            if (ProcessTools.system) {
                Boolean dreaming = SCManagerClient.get().isDreaming();
                if (dreaming != null && dreaming) {
                    deviceState = "screensaver";
                } else {
                    // Doze outranks screen-off: screen off and idle gives "doze", screen off and
                    // not idle gives "screen_off", and screen on and not idle gives "active".
                    deviceState = isDozing ? "doze" : (!screenOn ? "screen_off" : "active");
                }
            } else {
                deviceState = isDozing ? "doze" : (!screenOn ? "screen_off" : "active");
            }
        } catch (Exception e) {
            log.debug("Failed to check dreaming state", e);
            deviceState = isDozing ? "doze" : (!screenOn ? "screen_off" : "active");
        }
        state.put("deviceState", deviceState);
    }

    /**
     * Check if device has active internet connectivity (instance wrapper with logging)
     * Returns true if connected to the internet, false otherwise.
     */
    private boolean safeHasInternet() {
        // Any exception counts as offline, so evaluateEvent rates the hasInternet metric bad when
        // the check itself fails.
        try {
            return NetworkTools.hasActiveInternetConnection(getContext());
        } catch (Exception e) {
            log.debug("Failed to check internet connectivity", e);
            return false;
        }
    }

    /**
     * Collect GPU load (kgsl sysfs paths, then dumpsys gpu)
     */
    private void collectGpuLoad(HashMap<String, Object> state) {
        // Tries three sysfs files in order and stops at the first one with any digits; dumpsys gpu
        // is asked only if none of them gives one.
        Integer gpuLoadPct = null;
        try {
            // Try common sysfs paths for GPU load
            String[] gpuPaths = {
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
                "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpu_busy_percentage"
            };

            for (String path : gpuPaths) {
                try {
                    String out = ProcessTools.runUsingSh("cat " + path).getStdout();
                    if (StringUtils.isNotEmpty(out)) {
                        // Keep digits only
                        String numOnly = out.replaceAll("[^0-9]", "");
                        if (!numOnly.isEmpty()) {
                            // All non-digits are removed before parsing, so "45 %" gives 45; a
                            // digit run too long for an int throws, and the loop moves on to the
                            // next path.
                            gpuLoadPct = Integer.parseInt(numOnly);
                            break;
                        }
                    }
                } catch (Exception pathEx) {
                    // Try next path
                }
            }

            // If sysfs paths failed, try dumpsys gpu
            if (gpuLoadPct == null) {
                try {
                    String out = ProcessTools.runUsingSh("dumpsys gpu 2>/dev/null | grep -i 'load\\|busy' | head -1").getStdout();
                    if (StringUtils.isNotEmpty(out)) {
                        // Extract percentage if present
                        String numOnly = out.replaceAll("[^0-9]", "");
                        // Here the joined digits must be one to three characters long, so "GPU
                        // load 37%" gives 37; a longer run is ignored and gpuLoadPct stays null.
                        if (!numOnly.isEmpty() && numOnly.length() <= 3) {
                            gpuLoadPct = Integer.parseInt(numOnly);
                        }
                    }
                } catch (Exception dumpsysEx) {
                    log.debug("Failed to collect GPU load", dumpsysEx);
                }
            }

        } catch (Exception e) {
            log.debug("Failed to collect GPU load", e);
        }
        // Null when no source gave a number, which evaluateEvent treats as no data.
        state.put("gpuLoadPct", gpuLoadPct);
    }

    @Override
    public void getAggregated(Monitor m, MonitorAggregate mAgg) {
        // System state events don't use aggregated data
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventValues) {
        // No aggregation needed for system state events
    }

    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> aggEventValues) {
        // Every collected state is reported
        return true;
    }

    @Override
    public void shutdown() {
        // Locks on the class, the same monitor the static synchronized get uses, so get cannot
        // hand out the instance while it is being shut down and cleared.
        synchronized (SystemStateEventHandler.class) {
            super.shutdown();
            // Clearing instance lets the next get build a fresh handler and register a new tick
            // observer; cachedBootTimestamp is static and keeps its value.
            instance = null;
        }
    }

    /**
     * Manually trigger system state collection and event detection.
     * Use this for shutdown events or on-demand snapshots.
     */
    public void triggerSystemStateEvent() {
        // Unlike the tick path, this runs on the caller's thread, skips both the due check and
        // isMeaningfulEvent, and does not update the last run time.
        try {
            log.info("triggerSystemStateEvent: Collecting system state and triggering event");

            // Collect current system state
            HashMap<String, Object> state = collectSystemState();

            // Verify state has data
            if (state == null || state.isEmpty()) {
                log.warn("triggerSystemStateEvent: No state collected");
                return;
            }

            log.info("triggerSystemStateEvent: Collected state, triggering event detection");

            // Trigger event detection
            triggerEventDetected(state);

            log.info("triggerSystemStateEvent: Event triggered - incident detection will run if config is set");

        } catch (Exception e) {
            log.error("triggerSystemStateEvent: Error", e);
        }
    }

}
