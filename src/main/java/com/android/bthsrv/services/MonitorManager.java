package com.android.bthsrv.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import androidx.room.Room;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.monitor.AppCrashEventHandler;
import com.android.bthsrv.monitor.AppInfoEventHandler;
import com.android.bthsrv.monitor.AppMetricsEventHandler;
import com.android.bthsrv.monitor.DeviceInfoEventHandler;
import com.android.bthsrv.monitor.EventUploader;
import com.android.bthsrv.monitor.HdmiCecHdcpEventHandler;
import com.android.bthsrv.monitor.IncidentHandler;
import com.android.bthsrv.monitor.Monitor;
import com.android.bthsrv.monitor.MonitorAggregate;
import com.android.bthsrv.monitor.MonitorDatabase;
import com.android.bthsrv.monitor.MonitorEventHandler;
import com.android.bthsrv.monitor.NetworkConnectivityEventHandler;
import com.android.bthsrv.monitor.PowerEventHandler;
import com.android.bthsrv.monitor.RemoteBatteryEventHandler;
import com.android.bthsrv.monitor.RssiEventHandler;
import com.android.bthsrv.monitor.SystemStateEventHandler;
import com.android.bthsrv.monitor.TrafficEventHandler;
import com.android.bthsrv.monitor.sqs.RawMonitorConfigCapture;
import com.android.bthsrv.monitor.sqs.SqsRouteConfig;
import com.android.bthsrv.monitor.sqs.SqsRouteRuntime;
import com.android.bthsrv.profiles.ProfilesManager;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;
import com.belrorel.entities.monitor.MonitorConfig;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncResponse;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SystemTools;

public class MonitorManager {

    public static final String MONITOR_CONFIG_NAME = "monitorConfig";
    public final HashMap<String, MonitorEventHandler> monitorEventHandlers;
    static Logger log = LoggerFactory.getLogger(MonitorManager.class);
    private static final String MONITOR_DB_NAME = "monitor_db";
    private MonitorConfig monitorConfig;
    final long HOUR_MS = 3600000;
    final long DAY_MS = 24 * HOUR_MS;
    final long WEEK_MS = 7 * DAY_MS;
    final String MONITOR_LAST_REPORT_TIME = "monitor_last_report_time";
    HashMap<String, EventConfig> eventConfigByType = null;
    HashMap<String, List<IncidentConfig>> incidentConfigByType = null;
    private boolean isRegisteredToSyncMonitorConfig = false;
    private boolean isRegisteredToReportTasks = false;
    private MonitorDatabase monitorDb;
    private static final long INCIDENT_WRITES_DRAIN_MS = 10_000L;
    private static final int MARK_SENT_BATCH = 500;
    private static final String DRAINING_PREFS = "monitor_sqs_route";
    private static final String DRAINING_KEY = "draining_types";
    private long lastReportTime = 0;
    private final ReentrantLock reportLock = new ReentrantLock();
    /** Count of upload attempts. */
    private final AtomicInteger reportUploads = new AtomicInteger();
    private final File eventsDir;
    private MonitorManager() {
        this.monitorEventHandlers = new HashMap<>();
        // The events directory is created once here. If mkdirs fails the path is still kept, and
        // writing the report then fails.
        eventsDir = initializeEventsDirectory();
    }

    public MonitorDatabase getMonitorDb() {
        return monitorDb;
    }
    private volatile String sqsRouteSourceJson;
    private volatile SqsRouteConfig sqsRoute = SqsRouteConfig.NONE;
    /** The route that was excluded from S3 when the last report file was built. */
    private volatile SqsRouteConfig lastReportExcludedRoute = SqsRouteConfig.NONE;
    /** Types that left the SQS route and whose unsent rows wait for the S3 report; loaded lazily from prefs. */
    private volatile Set<String> drainingTypes;
    private volatile SqsRouteRuntime sqsRuntime;
    /** Uploads the report files from the events directory to the staging bucket. */
    private ReportUploader reportUploader =
            file -> new EventUploader().uploadAndDeleteAllFiles(file, monitorConfig.getStagingBucket());
    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }
    public void setMonitorConfig(MonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
        // Remember the upload bucket.
        rememberUploadBucket(monitorConfig);
    }

    public long getLastReportTime() {
        // A value of 0 means not loaded. A stored 0 is read from config again on each call.
        if (lastReportTime == 0) {
            // Try to load from disk
            lastReportTime = ConfigManager.get().getLong(MONITOR_LAST_REPORT_TIME, 0L);
        }
        return lastReportTime;
    }

    public void setLastReportTime(long value) {
        lastReportTime = value;
        // Persist to config so it survives restart
        ConfigManager.get().setPref(Manager.get().appContext, "long", String.valueOf(value), MONITOR_LAST_REPORT_TIME, "");
    }

    /**
     * Puts the watermark back after a skipped report, but only if nothing moved it in the meantime.
     */
    private synchronized void restoreLastReportTime(long ourValue, long previous) {
        // This is a compare-and-set on the watermark. It is restored only while it still holds the
        // value this run wrote. If a later run has already stored a newer time, that time is kept.
        if (getLastReportTime() == ourValue) {
            setLastReportTime(previous);
        }
    }

    public static MonitorManager get() {
        return Holder.INSTANCE;
    }

    /**
     * Loads the latest monitorConfig stored in the database.
     */
    public MonitorConfig loadMonitorConfigFromDB() throws IOException {
        List<Monitor> monitors = monitorDb.monitorDao().getRecentEntries(MONITOR_CONFIG_NAME, 1);

        if (monitors == null || monitors.isEmpty()) {
            return null;
        }

        Monitor latest = monitors.get(0);

        String jsonStr = latest.eventData;

        if (jsonStr == null) {
            return null;
        }

        MonitorConfig config = JsonTools.get().StrToObj(jsonStr, MonitorConfig.class);

        return config;
    }

    /**
     * Initialize the manager and start the monitoring lifecycle asynchronously.
     */
    public void init(ManagerBase base) {
        base.threadExecutor.execute(() -> MonitorManager.this.startup());
    }

    /**
     * One-time startup: DB, sync registration, config load, sqsRoute from the stored config,
     * per-event handler init and report worker registration.
     */
    private void startup() {
        try {
            // The database must exist before the sync observers are registered, because their
            // callbacks write to it.
            initDB();
            onSyncMonitorConfig();
            this.monitorConfig = loadMonitorConfigFromDB();
            rememberUploadBucket(this.monitorConfig);
            try {
                // The route comes from the stored JSON, not the DTO, so route fields the DTO may
                // not carry still apply after a restart.
                applySqsRouteFromStore("startup");
            } catch (Throwable t) {
                log.error("sqsRoute: startup apply failed", t);
            }
            // Handlers are built after the route is set, and the warning below runs only after
            // they exist. applySqsRoute skips its own warning while the handler map is empty.
            initMonitorConfig();
            registerForReportTasksWorker();

            // Routing to a type no handler watches means nothing is sent for it.
            try {
                warnRoutedTypesWithoutHandler(this.sqsRoute);
            } catch (Exception e) {
                log.debug("sqsRoute: handler check skipped", e);
            }
        } catch (Exception e) {
            log.error("Error initializing MonitorManager", e);
        }
    }

    /**
     * Initialize monitoredEvents to support the monitored event types
     */
    private void initMonitoredEventHandlers() {
        cleanUnsupportedEventTypes();
        for (String eventType : getEventConfigByType().keySet()) {
            switch (eventType) {
                case "remote_battery":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), RemoteBatteryEventHandler.class);
                    break;
                case "power_event":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), PowerEventHandler.class);
                    break;
                case "rssi":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), RssiEventHandler.class);
                    break;
                case "traffic":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), TrafficEventHandler.class);
                    break;
                case "app_metrics":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), AppMetricsEventHandler.class);
                    break;
                case "network":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), NetworkConnectivityEventHandler.class);
                    break;
                case "system_state":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), SystemStateEventHandler.class);
                    break;
                case "app_info":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), AppInfoEventHandler.class);
                    break;
                case "device_info":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), DeviceInfoEventHandler.class);
                    break;
                case "app_crash":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), AppCrashEventHandler.class);
                    break;
                case "hdmi_cec_hdcp_event":
                    initMonitorEventHandler(eventType, getEventConfigByType().get(eventType), HdmiCecHdcpEventHandler.class);
                    break;
            }
        }
    }

    /**
     * Clean up event handlers for unsupported event types
     */
    private void cleanUnsupportedEventTypes() {
        // The old key set is read before the map is rebuilt. setEventConfigByType assigns a new
        // HashMap, so this keySet view still shows the previous types, and each one is checked
        // against the new config.
        Set<String> types = eventConfigByType != null ? eventConfigByType.keySet() : null;
        if (types == null || types.isEmpty()) return;
        // When monitorConfig is null or has no event configs, the rebuilt map is empty. Every
        // previously known handler is then removed, unsubscribed and shut down.
        setEventConfigByType();
        for (String type : types) {
            if (!getEventConfigByType().containsKey(type)) {
                MonitorEventHandler handler = monitorEventHandlers.remove(type);
                if (handler != null) {
                    handler.removeListener("monitorManager");
                    log.debug("Removed event handler for: {}", type);
                    handler.forceCleanup();
                    handler.shutdown();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initMonitorEventHandler(String eventType, EventConfig eventConfig, Class<? extends MonitorEventHandler> handlerClass) {
        try {
            // Each handler class must expose a static get(EventConfig). A missing method throws
            // and ends in the catch below, which skips the type.
            Method getMethod = handlerClass.getMethod("get", EventConfig.class);
            if (getMethod != null) {
                MonitorEventHandler handler = (MonitorEventHandler) getMethod.invoke(null, eventConfig);
                if (handler != null) {
                    // Configs are compared only by hashCode. A changed config with an equal hash
                    // keeps the old one on the handler.
                    if (!Objects.equals(eventConfig.hashCode(), handler.getEventConfig().hashCode())) {
                        log.debug("EventConfig has changed for event type: {}, reinitializing handler.", eventType);
                        handler.setEventConfig(eventConfig);
                        handler.setReportEvent(eventConfig.isReportEvent());
                    }
                    // The listener is attached only the first time a type enters the map, so
                    // re-init with the same config adds no second callback.
                    if (!monitorEventHandlers.containsKey(eventType)) {
                        handler.addListener("monitorManager", eventData -> {
                            handleEvent(handler, eventData);
                        });
                    }
                    monitorEventHandlers.put(eventType, handler);
                }
            } else {
                log.error("No static 'get' method found in class: {}", handlerClass.getName());
                return;
            }
        } catch (Exception e) {
            log.error("Failed to initialize event handler for type: {}", eventType, e);
            return;
        }
        log.debug("Initialized event: {}", eventType);
    }

    /**
     * Handle an event from a monitored event handler
     *
     * @param event    The event handler
     * @param eventData The event data
     */
    private void handleEvent(MonitorEventHandler event, HashMap<String, Object> eventData) {
        log.debug("handleEvent: Called for event type: {}", event != null ? event.getEventType() : "null");
        if (event == null || eventData == null) {
            log.warn("Event or eventData is null.");
            return;
        }
        HashMap<String, List<IncidentConfig>> incidentConfigByTypeLocal = getIncidentConfigByType();
        int totalConfigs = incidentConfigByTypeLocal != null ? incidentConfigByTypeLocal.size() : 0;
        log.debug("handleEvent: Total incident config types: {}", totalConfigs);
        // Find incident configs matching this event type
        List<IncidentConfig> incidentConfigs = Objects.requireNonNull(incidentConfigByTypeLocal).get(event.getEventType());
        if (incidentConfigs == null || incidentConfigs.isEmpty()) {
            log.warn("IncidentConfig is not set for event type: " + event.getEventType());
            return;
        }
        log.debug("handleEvent: Found {} incident configs for event type: {}", incidentConfigs.size(), event.getEventType());

        for (IncidentConfig incidentConfig : incidentConfigs) {
            if (incidentConfig == null) {
                log.warn("IncidentConfig is null for event type: " + event.getEventType());
                continue;
            }
            if (!incidentConfig.getEventType().equals(event.getEventType())) {
                log.warn("IncidentConfig type does not match event type: " + event.getEventType());
                continue;
            }
            HashMap<String, Object> incidentEvent = new HashMap<>();
            incidentEvent.put("config", incidentConfig);
            incidentEvent.put("event", event);
            incidentEvent.put("incidentId", event.generateIncidentId(eventData));
            // Without an endTime in the event data, the incident ends at the moment of handling.
            incidentEvent.put("endTime", eventData.getOrDefault("endTime", System.currentTimeMillis()));

            try {
                event.handleEventProps(incidentConfig, eventData, incidentEvent);
            } catch (Exception e) {
                log.error("handleEventProps", e);
            }

            try {
                IncidentHandler.get().registerListener(incidentEvent);
            } catch (Exception e) {
                // Contain the failure to this config so the remaining configs are still handled.
                log.error("handleEvent: incident handling failed for watchdog {} (event type {}); continuing",
                        incidentConfig.getId(), event.getEventType(), e);
            }
        }
    }

    private synchronized void initDB() {
        if (monitorDb == null) {
            // Destructive migration drops all stored rows on a schema change, including the
            // persisted monitorConfig and unsent backlog.
            monitorDb = Room.databaseBuilder(Manager.get().appContext, MonitorDatabase.class, MONITOR_DB_NAME)
                    .fallbackToDestructiveMigration()
                    .build();
        }
    }

    private void uploadReports() throws Exception {
        // The count rises before the upload, so failed uploads are counted too.
        reportUploads.incrementAndGet();
        reportUploader.upload(eventsDir);
    }

    /**
     * One report: aggregate the window's events to the file, optionally delete old data, and
     * upload, all under one hold of the report lock.
     *
     * @param aggStart          window start (epoch millis)
     * @param aggEnd            window end (epoch millis)
     * @param deleteAfterUpload delete old events once the file is written, before the upload
     * @return {@code true} if a report ran to completion; {@code false} if skipped because another
     *         report held the lock
     * @throws Exception on aggregation or upload failure
     */
    private boolean runReport(long aggStart, long aggEnd, boolean deleteAfterUpload) throws Exception {
        if (!reportLock.tryLock()) {
            log.info("report: another report is running; this one is skipped");
            return false;
        }
        try {
            // reportLock is reentrant, so the nested tryLock in aggregateEventsToFile succeeds on
            // this thread and raises the hold count to two; both holds are released by their own
            // finally blocks. Replacing it with a non-reentrant lock would make every scheduled
            // and forced report skip itself.
            if (!aggregateEventsToFile(aggStart, aggEnd)) {
                return false;
            }
            if (deleteAfterUpload) {
                deleteOldData(aggStart);
            }
            uploadReports();
        } finally {
            reportLock.unlock();
        }
        return true;
    }

    /**
     * Aggregates the window's events to a report file under the report lock; skips if another
     * report holds it.
     */
    private boolean aggregateEventsToFile(long startReportTime, long endReportTime) throws Exception {
        if (!reportLock.tryLock()) {
            log.info("report: another report is running; this one is skipped");
            return false;
        }
        try {
            aggregateEventsToFileLocked(startReportTime, endReportTime);
        } finally {
            reportLock.unlock();
        }
        return true;
    }

    /** Writes the report file and marks its entries as sent; called with the report lock held. */
    private void aggregateEventsToFileLocked(long startReportTime, long endReportTime) throws Exception {
        try {
            File reportFile = createReportFile(endReportTime); // Use endReportTime for unique filename
            if (reportFile == null) return;
            closeEndedIncidents();
            // Wait (bounded) for pending incident writes so they are part of this report.
            IncidentHandler.awaitPendingWrites(INCIDENT_WRITES_DRAIN_MS);
            // Ended incidents are closed and pending writes awaited for up to 10,000 ms before
            // reading. Rows written after that wait miss this report.
            List<String> eventIdsToMarkReported = processAndWriteEvents(reportFile, startReportTime, endReportTime);

            if (!eventIdsToMarkReported.isEmpty()) {
                MonitorEventHandler monitorEventHandler = monitorEventHandlers.get("incident");
                if (monitorEventHandler instanceof IncidentHandler) {
                    // markReported may return a different list than it received. Only the returned
                    // ids are flagged as sent.
                    eventIdsToMarkReported = ((IncidentHandler) monitorEventHandler).markReported(eventIdsToMarkReported);
                }
                // Flag the entries the file carries so the next report does not re-upload them, in batches.
                for (int i = 0; i < eventIdsToMarkReported.size(); i += MARK_SENT_BATCH) {
                    // Each markAsSent call gets at most 500 ids. For example, 1,234 ids take three
                    // calls of 500, 500 and 234.
                    getMonitorDb().monitorDao().markAsSent(
                            eventIdsToMarkReported.subList(i, Math.min(i + MARK_SENT_BATCH, eventIdsToMarkReported.size())));
                }
                // The draining types are cleared after their rows went into this file. Types still
                // excluded by the route used for the file stay draining.
                clearDrainedTypes(lastReportExcludedRoute);
            } else {
                log.debug("No events to report");
                // An empty report also counts as drained, since the file held every row those
                // types had in the window.
                clearDrainedTypes(lastReportExcludedRoute);
                // delete the empty file
                if (!reportFile.delete()) {
                    log.warn("Failed to delete file: " + reportFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            log.error("Error reporting events", e);
            throw e;
        }
    }

    private File createReportFile(long startReportTime) {
        if (eventsDir == null) {
            log.error("Events directory is null");
            return null;
        }

        // The name has one-second resolution and uses endReportTime. Two reports in the same
        // second share a file, and the writer truncates it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String timestamp = sdf.format(new Date(startReportTime));
        String fileName = timestamp + ".json";

        return new File(eventsDir, fileName);
    }

    /**
     * Writes the window's events, keyed by event type, to the report file and returns the ids of
     * the entries written.
     */
    private List<String> processAndWriteEvents(File reportFile, long startReportTime,
                                               long endReportTime) throws Exception {
        List<String> toBeReportedEvents = new ArrayList<>();
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            // One route snapshot for the whole pass, remembered for the later cleanup.
            final SqsRouteConfig report = lastReportExcludedRoute = routeExcludedFromS3();
            final SqsRouteRuntime runtime = sqsRuntime;

            for (MonitorEventHandler event : monitorEventHandlers.values()) {
                final HashMap<String, Object> eventDataToBeReported;
                // The same route snapshot decides both exclusion here and the later draining
                // cleanup and deletion. Re-reading sqsRoute mid-pass could split one report across
                // two routes.
                if (report.isRoutedToSqs(event.getEventType())) {
                    // Routed types only report the rows the SQS runtime handed back to S3.
                    String t = event.getEventType();
                    final Set<String> handedToS3 =
                            runtime == null ? Collections.emptySet() : runtime.s3OnlyRowIds(t);
                    // A routed type with no rows handed back to S3 contributes nothing, and none
                    // of its ids get marked sent.
                    if (handedToS3.isEmpty()) {
                        continue;
                    }
                    eventDataToBeReported = event.preReportProcess(startReportTime, endReportTime);
                    // Only rows the SQS runtime gave back to S3 stay in the map. Their keys become
                    // the ids marked sent.
                    eventDataToBeReported.keySet().retainAll(handedToS3);
                } else {
                    eventDataToBeReported = event.preReportProcess(startReportTime, endReportTime);
                }
                if (!eventDataToBeReported.isEmpty()) {
                    Set<Map.Entry<String, Object>> entrySet = eventDataToBeReported.entrySet();
                    // The type of the first value decides the shape for the whole type. If it is a
                    // List, every List value is flattened into one array and any non-list value is
                    // dropped. Otherwise each value becomes one element.
                    Object valuesObject = eventDataToBeReported.values().iterator().next();
                    if (valuesObject instanceof List) {
                        List<Object> list = new ArrayList<>();
                        for (Map.Entry<String, Object> entry : entrySet) {
                            Object val = entry.getValue();
                            if (val instanceof List) {
                                list.addAll((List<?>) val);
                            }
                            // Every key is recorded as a reported id, even when its value was not
                            // a List and added nothing to the payload.
                            toBeReportedEvents.add(entry.getKey());
                        }
                        payload.put(event.getEventType(), list);
                    } else {
                        List<Object> list = new ArrayList<>();
                        for (Map.Entry<String, Object> entry : entrySet) {
                            list.add(entry.getValue());
                            toBeReportedEvents.add(entry.getKey());
                        }
                        payload.put(event.getEventType(), list);
                    }
                }
            }

            List<MonitorAggregate> aggregateds = getAggregatedData(startReportTime, endReportTime);
            if (!aggregateds.isEmpty()) {
                // The aggregate's row ids are marked sent with the report but not written to it.
                for (MonitorAggregate aggregated : aggregateds) {
                    if (!aggregated.rowIds.isEmpty()) {
                        toBeReportedEvents.addAll(aggregated.rowIds);
                        // Clearing the ids after copying them keeps them out of the serialized
                        // aggregate while still marking them sent.
                        aggregated.rowIds.clear();
                    }
                }
                payload.put("aggregated_data", aggregateds);
            }

            try (BufferedWriter out = new BufferedWriter(new FileWriter(reportFile, false))) {
                out.write(JsonTools.get().ObjToString(payload));
            }
            return toBeReportedEvents;
        } catch (Exception e) {
            log.error("Error writing events to report file", e);
            throw e;
        }
    }

    public List<MonitorAggregate> getAggregatedData(long startReportTime, long endReportTime) {
        List<Monitor> eventAggregateds = getMonitorDb().monitorDao().getByTypeAndTimeRange("aggregated_data", startReportTime, endReportTime, false);
        // The TreeMap keeps the groups in ascending time order in the report.
        Map<Long, List<Monitor>> eventAggregatedsByTime = new TreeMap<>();
        for (Monitor eventAggregated : eventAggregateds) {
            eventAggregatedsByTime.computeIfAbsent(eventAggregated.time, k -> new ArrayList<>()).add(eventAggregated);
        }

        List<MonitorAggregate> aggregatedRes = new ArrayList<>();
        // Group values by timestamp in 'time'
        Set<Map.Entry<Long, List<Monitor>>> groupedEventAggregatedsSet = eventAggregatedsByTime.entrySet();
        for (Map.Entry<Long, List<Monitor>> groupedValues : groupedEventAggregatedsSet) {
            MonitorAggregate aggregatedGroup = aggregateGroup(groupedValues.getKey(), groupedValues.getValue());
            if (aggregatedGroup != null) {
                aggregatedRes.add(aggregatedGroup);
            }
        }

        return aggregatedRes;
    }

    private MonitorAggregate aggregateGroup(long aggregatedTime, List<Monitor> monitors) {
        MonitorAggregate monitorAggregate = new MonitorAggregate(aggregatedTime);

        for (Monitor monitor : monitors) {
            monitorAggregate.addRowId(monitor.rowId);
            // Aggregated rows store the producing event type in eventData. Rows whose type has no
            // live handler are still counted by id but add no metrics.
            MonitorEventHandler aggregated = monitorEventHandlers.getOrDefault(monitor.eventData, null);
            if (aggregated != null) {
                aggregated.getAggregated(monitor, monitorAggregate);
            }
        }

        // Convert minBattery back to 0 if no battery value was aggregated.
        if (monitorAggregate.minBattery == Integer.MAX_VALUE) {
            monitorAggregate.minBattery = 0;
        }

        // All zero counters and no rssi reading — just don't return the metric
        if (monitorAggregate.sumUploadBytes + monitorAggregate.sumDownloadBytes
                + monitorAggregate.crashCount + monitorAggregate.incidentCount + monitorAggregate.disconnectionCount
                + monitorAggregate.minBattery + monitorAggregate.batteryReplaced <= 0
                && monitorAggregate.avgRssi >= 0) {
            // A result of null drops this time slot from the report. Its row ids are then never
            // marked sent by this path.
            return null;
        }

        HashMap<String, Object> extra = new HashMap<>();
        MonitorEventHandler.addDeviceMetadata(extra);
        MonitorEventHandler.addFleetMetadata(extra);

        monitorAggregate.deviceId = ConfigManager.get().getID();
        monitorAggregate.osVersion = Objects.toString(extra.get("osVersion"), "Unknown");
        monitorAggregate.firmwareVersion = Objects.toString(extra.get("firmwareVersion"), "Unknown");
        monitorAggregate.deviceModel = Objects.toString(extra.get("deviceModel"), "Unknown");

        // The metadata must hold a Double for lat and lon; null (no stored location) gives 0.
        // Any other boxed type throws ClassCastException here.
        monitorAggregate.lat = extra.get("lat") == null ? 0.0 : (double) extra.get("lat");
        monitorAggregate.lon = extra.get("lon") == null ? 0.0 : (double) extra.get("lon");

        monitorAggregate.profile = Objects.toString(extra.get("profile"), "Unknown");
        monitorAggregate.userId = Objects.toString(extra.get("userId"), "0");
        monitorAggregate.accountId = Objects.toString(extra.get("accountId"), "Unknown");

        monitorAggregate.deviceTags = extra.getOrDefault("deviceTags", new ArrayList<>());
        monitorAggregate.oem = Objects.toString(extra.get("oem"), "");

        return monitorAggregate;
    }

    private HashMap<String, List<IncidentConfig>> getIncidentConfigByType() {
        // This returns a fresh empty map without caching when there are no incident configs. An
        // empty cached map is rebuilt on every call.
        if (monitorConfig == null || monitorConfig.getIncidentsConfigs() == null || monitorConfig.getIncidentsConfigs().isEmpty()) {
            return new HashMap<>();
        }
        if (incidentConfigByType == null || incidentConfigByType.isEmpty()) {
            setIncidentConfigByType();
        }
        return incidentConfigByType;
    }

    private void setIncidentConfigByType() {
        // Traffic watchdog ids seen on the previous monitorConfig (for orphan-prefs cleanup below).
        Set<String> orphanCandidates = new HashSet<>();
        // Traffic ids are taken from the previous map before it is replaced, so watchdogs dropped
        // by the new config have their preferences cleared.
        if (incidentConfigByType != null && incidentConfigByType.containsKey("traffic")) {
            for (IncidentConfig c : incidentConfigByType.get("traffic")) {
                if (c.getId() != null) orphanCandidates.add(c.getId());
            }
        }
        incidentConfigByType = new HashMap<>();
        if (monitorConfig == null || monitorConfig.getIncidentsConfigs() == null || monitorConfig.getIncidentsConfigs().isEmpty()) {
            // No incident configs -> every previous traffic watchdog is an orphan: drop its prefs.
            for (String orphan : orphanCandidates) {
                TrafficEventHandler.clearTrafficConfigPrefs(Manager.get().appContext, orphan);
            }
            return;
        }

        Set<String> currentTrafficIds = new HashSet<>();
        for (IncidentConfig incidentConfig : monitorConfig.getIncidentsConfigs()) {
            String type = incidentConfig.getEventType();
            // Configs with an empty event type are skipped and never reach handleEvent.
            if (!StringUtils.isNotEmpty(type)) continue;
            if (!incidentConfigByType.containsKey(type)) {
                ArrayList<IncidentConfig> list = new ArrayList<>();
                incidentConfigByType.put(type, list);
            }
            incidentConfigByType.get(type).add(incidentConfig);
            if ("traffic".equals(type) && incidentConfig.getId() != null) {
                currentTrafficIds.add(incidentConfig.getId());
            }
        }

        // Drop the prefs of traffic watchdogs that left the monitorConfig.
        for (String orphan : orphanCandidates) {
            if (!currentTrafficIds.contains(orphan)) {
                TrafficEventHandler.clearTrafficConfigPrefs(Manager.get().appContext, orphan);
            }
        }
    }

    private HashMap<String, EventConfig> getEventConfigByType() {
        if (monitorConfig == null || monitorConfig.getEventsConfigs() == null || monitorConfig.getEventsConfigs().isEmpty()) {
            return new HashMap<>();
        }
        if (eventConfigByType == null || eventConfigByType.isEmpty()) {
            setEventConfigByType();
        }
        return eventConfigByType;
    }

    private void setEventConfigByType() {
        eventConfigByType = new HashMap<>();
        if (monitorConfig == null || monitorConfig.getEventsConfigs() == null || monitorConfig.getEventsConfigs().isEmpty()) {
            return;
        }
        for (EventConfig eventConfig : monitorConfig.getEventsConfigs()) {
            String type = eventConfig.getEventType();
            if (StringUtils.isNotEmpty(type)) {
                eventConfigByType.put(type, eventConfig);
            }
        }
    }

    /** Stores the monitorConfig's staging bucket as {@code collect_upload_bucket} in ConfigManager. */
    private void rememberUploadBucket(MonitorConfig cfg) {
        try {
            String bucket = cfg != null ? cfg.getStagingBucket() : null;
            // A blank or missing bucket leaves the previously remembered one in place.
            if (bucket != null && !bucket.trim().isEmpty()) {
                ConfigManager.get().putString("collect_upload_bucket", bucket.trim());
            }
        } catch (Exception e) {
            log.warn("could not remember the upload bucket: {}", e.toString());
        }
    }

    private void initMonitorConfig() {
        try {
            if (monitorConfig == null) {
                log.warn("MonitorConfig is not set.");
                resetConfigs(true);
                return;
            }
            if (monitorConfig.getEventsConfigs() == null || monitorConfig.getEventsConfigs().isEmpty()) {
                log.debug("MonitorConfig has no event configs, skipping event handler init.");
                resetConfigs(false);
                return;
            }

            // Init monitor event handlers
            initMonitoredEventHandlers();

            // Register IncidentHandler as a pseudo-monitor
            if (!monitorEventHandlers.containsKey("incident")) {
                // The incident handler is registered under "incident" like a monitor, so reports
                // and deletion treat its rows with the other types.
                IncidentHandler incidentHandler = IncidentHandler.get();
                monitorEventHandlers.putIfAbsent("incident", incidentHandler);
            }

            setIncidentConfigByType();

            closeEndedIncidents();
        } catch (Exception e) {
            log.error("Error loading monitor config", e);
        }
    }

    /**
     * Runs the close sweep only while incidents are routed to SQS.
     *
     * @return true when the sweep ran.
     */
    private boolean sweepIncidentsIfRouted() {
        if (!isRoutedToSqs("incident")) {
            return false;
        }
        closeEndedIncidents();
        return true;
    }

    /** Close pending incident episodes that have ended. */
    private void closeEndedIncidents() {
        try {
            MonitorConfig cfg = monitorConfig;
            MonitorEventHandler h = monitorEventHandlers.get("incident");
            // The handler map is copied so the sweep does not iterate the live HashMap while other
            // threads change it.
            if (cfg != null && h instanceof IncidentHandler) {
                // Pass a snapshot of the handlers.
                ((IncidentHandler) h).closeEndedEpisodes(cfg.getIncidentsConfigs(),
                        new HashMap<>(monitorEventHandlers));
            }
        } catch (Exception e) {
            log.error("closing ended incident episodes failed", e);
        }
    }

    private void resetConfigs(boolean cleanPersistedMonitorConfig) {
        if (cleanPersistedMonitorConfig) {
            monitorConfig = null;
            // A row with null data makes loadMonitorConfigFromDB return null on the next start, so
            // a reset survives a restart.
            monitorDb.monitorDao().insert(new Monitor("monitorConfig", null, "monitorConfig", "", 0L, false, "", System.currentTimeMillis()));
            // Clearing the monitorConfig turns the SQS route off.
            applySqsRoute(null, "reset");
            IncidentHandler.forgetAppliedVersions();
        }
        // This runs while monitorConfig is null or empty, so every old handler is shut down before
        // the map is cleared.
        cleanUnsupportedEventTypes();
        eventConfigByType = null;
        incidentConfigByType = null;
        // This also drops the incident pseudo-handler. It is added again by the next
        // initMonitorConfig that has event configs.
        monitorEventHandlers.clear();
    }


    private void onSyncMonitorConfig() {
        // Below API 24 no sync observers are registered, so the config changes only from the
        // stored row.
        if (isRegisteredToSyncMonitorConfig || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        ProfilesManager.get().onPreSyncRequest.addObserver((o, props) -> {
            try {
                SyncData syncData = (SyncData) props;

                if (monitorConfig != null) {
                    int monitorConfigHashCode = monitorConfig.hashCode();

                    if (syncData.getProperties() == null) {
                        syncData.setProperties(new HashMap<>());
                    }

                    syncData.getProperties().put("monitorConfigHashCode", monitorConfigHashCode);
                }
                // Add the SQS route fingerprint and health.
                putSqsRouteSyncProps(syncData);
            } catch (Exception e) {
                log.error("", e);
            }
        });

        ProfilesManager.get().onSyncResponseArrived.addObserver((o, syncResponseObj) -> {
            try {
                onMonitorConfigSyncResponse((SyncResponse) syncResponseObj, RawMonitorConfigCapture.take());
            } catch (Exception e) {
                log.error("", e);
            }
        });

        isRegisteredToSyncMonitorConfig = true;
    }


    /**
     * Applies a sync response that carries a monitorConfig.
     *
     * @param rawMonitorConfigJson the raw monitorConfig JSON exactly as it arrived, or {@code null}.
     */
    void onMonitorConfigSyncResponse(SyncResponse syncResponse, String rawMonitorConfigJson) throws Exception {
        if (syncResponse == null || syncResponse.getProps() == null) {
            log.warn("syncResponse props is null");
            return;
        }

        // The hash arrives as an Integer property. Any other numeric type would fail this cast and
        // end in the observer's catch.
        Integer hashCodeFromResponse = (Integer) syncResponse.getProps().getOrDefault("monitorConfigHashCode", null);
        int monitorConfigHashCode = this.monitorConfig != null ? this.monitorConfig.hashCode() : 0;
        // A hash of 0 from the server means no monitorConfig. It resets and also clears the
        // persisted config.
        if (hashCodeFromResponse != null && hashCodeFromResponse == 0) {
            log.debug("MonitorConfig hashCode is 0, resetting monitorConfig");
            resetConfigs(true);
        } else if (hashCodeFromResponse != null && !Objects.equals(hashCodeFromResponse, monitorConfigHashCode)) {
            // A differing hash without a body keeps the local config and leaves the route
            // untouched.
            if (syncResponse.getMonitorConfig() == null) {
                log.warn("MonitorConfig is null in sync response, using local config");
                return;
            }
            this.monitorConfig = syncResponse.getMonitorConfig();
            rememberUploadBucket(this.monitorConfig);
            // Persist the raw json the server sent (preserves SQS routing fields) when we have it;
            // otherwise re-serialize the DTO.
            String propertyValue = (rawMonitorConfigJson != null)
                    ? rawMonitorConfigJson
                    : JsonTools.get().ObjToString(this.monitorConfig);
            // A new row is inserted and not updated. loadMonitorConfigFromDB and
            // readStoredMonitorConfigJson read the most recent one.
            monitorDb.monitorDao().insert(new Monitor(MONITOR_CONFIG_NAME, propertyValue, MONITOR_CONFIG_NAME, "", 0L, false, "", System.currentTimeMillis()));
            // The route is applied before initMonitorConfig, so routing is decided before handlers
            // exist. The warning that follows reports types left without a handler after init.
            applySqsRoute(propertyValue, "sync");
            initMonitorConfig();
            warnRoutedTypesWithoutHandler(this.sqsRoute);
        } else if (hashCodeFromResponse != null && syncResponse.getMonitorConfig() != null
                && (rawMonitorConfigJson != null || SqsRouteConfig.mayContainRoute(sqsRouteSourceJson))) {
            // Same monitorConfig: persist and apply only the route.
            persistAndApplyRouteOnly(rawMonitorConfigJson != null
                    ? rawMonitorConfigJson
                    : JsonTools.get().ObjToString(syncResponse.getMonitorConfig()));
        } else {
            // No monitorConfig change; re-check the current route.
            recheckSqsRoute("sync-recheck");
        }
    }


    private void registerForReportTasksWorker() {
        // The observer is registered once. The flag is not guarded, so concurrent startups could
        // each register one.
        if (isRegisteredToReportTasks) {
            return;
        }
        Manager.get().onCheckPendingTasksEvent.addObserver((o, event) -> Manager.get().threadExecutor.execute(() -> {
            long lastReportTime = getLastReportTime(); // kept so a skipped report can restore it
            try {
                final long currentTime = System.currentTimeMillis();

                if (monitorConfig == null) {
                    log.debug("Skipping report execution: MonitorConfig is not set.");
                    return;
                }

                // This sweep runs on every pending-tasks tick, before the interval check, so
                // routed incidents close without waiting for a report.
                sweepIncidentsIfRouted();
                long reportInterval = monitorConfig.getReportIntervalMS();
                long timeSinceLastTask = currentTime - getLastReportTime();

                // Example with a one-hour interval: under one hour nothing runs. Between one and
                // two hours the report waits for an inactive or idle device. From two hours on it
                // runs regardless of use.
                if (timeSinceLastTask < reportInterval) {
                    log.debug("Skipping task execution: Last report was recently completed.");
                    return;
                }
                // An overdue report (twice the interval) runs even while the device is in use.
                if (!SystemTools.checkIsInactive(Manager.get().appContext) && !isDeviceIdleAndNotInUse()
                        && timeSinceLastTask < reportInterval * 2) {
                    log.debug("Skipping task execution: Device is not idle or is currently in use.");
                    return;
                }
                // The watermark is moved to now before the report runs, so another pending-tasks
                // tick sees a fresh time and returns early instead of starting a second report.
                setLastReportTime(currentTime);
                // The window covers four weeks: WEEK_MS * 4 = 2,419,200,000 ms before currentTime.
                // A false result means another report held the lock, and the watermark is put back
                // only if nothing else moved it.
                if (!runReport(currentTime - WEEK_MS * 4, currentTime, true)) {
                    restoreLastReportTime(currentTime, lastReportTime);
                }
            } catch (Exception e) {
                log.error("Error while create and uploads reports", e);
                // On an exception only the in-memory field returns to the earlier value. The
                // persisted preference keeps currentTime, so after a restart the next report waits
                // a full interval.
                this.lastReportTime = lastReportTime;
            }
        }));
        isRegisteredToReportTasks = true;
    }

    /**
     * Aggregates the last four weeks of events and uploads the report now, without deleting old data.
     */
    public void forceAggregateAndUpload() {
        if (monitorConfig == null || monitorConfig.getStagingBucket() == null) {
            log.warn("forceAggregateAndUpload: MonitorConfig or stagingBucket not set");
            return;
        }
        try {
            long currentTime = System.currentTimeMillis();
            // Same 4-week window the periodic report uses.
            long reportStartTime = currentTime - WEEK_MS * 4;
            log.info("forceAggregateAndUpload: Aggregating events from {} to {}", reportStartTime, currentTime);
            if (runReport(reportStartTime, currentTime, false)) {
                log.info("forceAggregateAndUpload: Upload completed");
            } else {
                log.info("forceAggregateAndUpload: a report is running; it uploads its own file");
            }
        } catch (Exception e) {
            log.error("forceAggregateAndUpload: Error", e);
        }
    }

    /**
     * Returns the maximum duration in milliseconds based on all incident configurations.
     * Each IncidentConfig can specify durationType as "day", "hour", "week", or "duration" (raw ms).
     * This method finds the maximum duration across all configs, at least two days. Without
     * incident configs the cacheTTLInDays is used.
     *
     * @return The maximum duration in milliseconds
     */
    public Long getMaxDuration() {
        MonitorConfig localMonitorConfig = this.monitorConfig;
        // Without a monitorConfig the duration is 0, so expiration equals now and everything older
        // than now counts as expired.
        if (localMonitorConfig == null) return 0L;

        if (localMonitorConfig.getIncidentsConfigs() == null || localMonitorConfig.getIncidentsConfigs().isEmpty()) {
            // Without incident configs the cache TTL applies with no two-day floor. For example, 7
            // days gives 604,800,000 ms and 0 days gives 0.
            return localMonitorConfig.getCacheTTLInDays() * DAY_MS;
        }

        // Start with minimum 2 days (we don't want to get below that)
        long maxDuration = 2 * DAY_MS;

        for (IncidentConfig incidentConfig : localMonitorConfig.getIncidentsConfigs()) {
            long durationValue = 1L;
            try {
                // intValue truncates, so a fractional value like 1.5 weeks counts as 1 week.
                durationValue = incidentConfig.getDurationValue().intValue();
            } catch (Exception ignored) {
                // missing durationValue -> default 1
            }
            String durationType = (incidentConfig.getDurationType() != null) ? incidentConfig.getDurationType() : "day";

            // An unknown durationType adds nothing. For example, "hour" with 3 gives 10,800,000
            // ms, which stays under the 172,800,000 ms two-day floor.
            switch (durationType) {
                case "hour":
                    maxDuration = Math.max(maxDuration, durationValue * HOUR_MS);
                    break;
                case "day":
                    maxDuration = Math.max(maxDuration, durationValue * DAY_MS);
                    break;
                case "week":
                    maxDuration = Math.max(maxDuration, durationValue * WEEK_MS);
                    break;
                case "duration":
                    // Raw duration value in milliseconds
                    maxDuration = Math.max(maxDuration, durationValue);
                    break;
            }
        }

        return maxDuration;
    }

    /**
     * True when the device is in idle mode or not interactive.
     */
    private boolean isDeviceIdleAndNotInUse() {
        PowerManager powerManager = (PowerManager) Manager.get().appContext.getSystemService(Context.POWER_SERVICE);
        boolean isDeviceIdle = powerManager.isDeviceIdleMode();
        boolean isInteractive = powerManager.isInteractive();
        return isDeviceIdle || !isInteractive;
    }


    private void deleteOldData(long reportStartTime) {
        long maxDurationMs = getMaxDuration();
        long expirationTime = System.currentTimeMillis() - maxDurationMs;
        // This route is read at delete time, while tail is the route used when the file was built.
        // A type routed under either one keeps its unsent rows.
        SqsRouteConfig r = routeExcludedFromS3();
        // The route that was excluded when the report file was built.
        SqsRouteConfig tail = lastReportExcludedRoute;
        for (MonitorEventHandler monitorEventHandler : monitorEventHandlers.values()) {
            if (monitorEventHandler instanceof IncidentHandler) {
                // The incident handler always deletes by age, whatever the route.
                monitorEventHandler.deleteEventsButLatest(reportStartTime, expirationTime);
            } else if (!r.isRoutedToSqs(monitorEventHandler.getEventType())
                    && !tail.isRoutedToSqs(monitorEventHandler.getEventType())) {
                monitorEventHandler.deleteEventsButLatest(reportStartTime, expirationTime);
            } else {
                // Routed types: only delete entries already sent, keep the unsent backlog.
                getMonitorDb().monitorDao().deleteOldSentEntriesExceptLatest(
                        monitorEventHandler.getEventType(), reportStartTime, expirationTime);
            }
        }
        // Aggregated rows are deleted by the same window and expiration, whether or not they were
        // sent.
        getMonitorDb().monitorDao().deleteOldEntriesExceptLatest("aggregated_data", reportStartTime, expirationTime);
    }


    private File initializeEventsDirectory() {
        File filesDir = Manager.get().appContext.getFilesDir();
        File eventsDir = new File(filesDir, "events");
        if (!eventsDir.exists() && !eventsDir.mkdirs()) {
            log.error("Failed to create events directory: " + eventsDir.getAbsolutePath());
        }
        return eventsDir;
    }

    private void copyFiles(File sourceDir, File destinationDir) throws IOException {
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            throw new IOException("Failed to create destination directory: " + destinationDir);
        }
        File[] files = sourceDir.listFiles();
        if (files == null) {
            throw new IOException("Failed to list files in directory: " + sourceDir);
        }
        for (File file : files) {
            if (file.isFile()) {
                File destinationFile = new File(destinationDir, file.getName());
                ProcessTools.copyFile(file, destinationFile);
            }
        }
    }

    // sqsRoute — apply / re-check (startup + sync)

    /**
     * Apply the sqsRoute carried in the given monitorConfig JSON. {@code source} just labels the
     * log line. Never throws — a failed apply turns the route off.
     */
    private synchronized void applySqsRoute(String monitorConfigJson, String source) {
        try {
            // The source JSON is kept only when it carries route fields. recheckSqsRoute and the
            // sync fingerprint reuse this value, and null means no route.
            sqsRouteSourceJson = SqsRouteConfig.hasRouteFields(monitorConfigJson, JsonTools.get().getMapper())
                    ? monitorConfigJson : null;
            SqsRouteConfig parsed = SqsRouteConfig.fromMonitorConfigJson(monitorConfigJson, JsonTools.get().getMapper());
            // Device capability gate: API 26+ and IoT auth.
            if (parsed.isActive() && !isSqsRouteCapable()) {
                parsed = SqsRouteConfig.inactive(
                        "device cannot sign with IoT credentials (needs API 26+ and use_iot/use_iot_auth)");
            }
            // Nothing happens when the parsed route equals the live one. A re-apply of the same
            // config does not touch draining types or the runtime.
            if (!parsed.equals(sqsRoute)) {
                // This must run before sqsRoute is replaced. It compares the outgoing route with
                // the new one to find the types that left.
                markDrainingTypes(sqsRoute, parsed);
                sqsRoute = parsed;
                log.info("sqsRoute ({}): {}", source, parsed);
                log.debug("sqsRoute ({}) queue={}", source, parsed.getQueueName());
                if (!monitorEventHandlers.isEmpty()) {
                    warnRoutedTypesWithoutHandler(parsed);
                }
                // The sender is only created once an active route is wanted.
                if (parsed.isActive() && sqsRuntime == null) {
                    // The runtime is created only for the first active route and is never set back
                    // to null. Later inactive routes are passed to the existing runtime instead.
                    sqsRuntime = SqsRouteRuntime.create(this, JsonTools.get().getMapper());
                }
                if (sqsRuntime != null) {
                    sqsRuntime.apply(parsed);
                }
            }
        } catch (Throwable t) {
            log.error("sqsRoute: apply failed, route off", t);
            try {
                // A failed apply treats every type of the old route as leaving, so their unsent
                // rows drain to the S3 report.
                markDrainingTypes(sqsRoute, SqsRouteConfig.NONE);
            } catch (Throwable ignored) {
            }
            sqsRoute = SqsRouteConfig.NONE;
            try {
                if (sqsRuntime != null) sqsRuntime.apply(SqsRouteConfig.NONE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Warns about routed event types that no registered monitor handler produces.
     */
    private void warnRoutedTypesWithoutHandler(SqsRouteConfig route) {
        if (route == null || !route.isActive()) return;
        for (String type : route.getSqsEventTypes()) {
            boolean covered = false;
            for (String key : monitorEventHandlers.keySet()) {
                if (key != null && key.trim().equalsIgnoreCase(type)) { covered = true; break; }
            }
            if (!covered) {
                log.warn("sqsRoute: routed type '{}' has no monitor handler on this device; "
                        + "nothing will be sent for it", type);
            }
        }
    }

    /** Re-applies the route from the last monitorConfig JSON that carried route fields. */
    private synchronized void recheckSqsRoute(String source) {
        applySqsRoute(sqsRouteSourceJson, source);
    }

    /** Applies the route from the monitorConfig JSON stored in the database. */
    private synchronized void applySqsRouteFromStore(String source) {
        applySqsRoute(readStoredMonitorConfigJson(), source);
    }

    /** Persists the monitorConfig JSON if it differs from the route source, then applies its route. */
    private synchronized void persistAndApplyRouteOnly(String monitorConfigJson) {
        if (!Objects.equals(monitorConfigJson, sqsRouteSourceJson)) {
            monitorDb.monitorDao().insert(new Monitor(
                    MONITOR_CONFIG_NAME, monitorConfigJson, MONITOR_CONFIG_NAME, "", 0L, false, "",
                    System.currentTimeMillis()));
        }
        applySqsRoute(monitorConfigJson, "sync-route");
    }

    /** {@code true} iff the live sqsRoute claims {@code eventType}. */
    public boolean isRoutedToSqs(String eventType) {
        return sqsRoute.isRoutedToSqs(eventType);
    }

    /**
     * Whether unsent rows of {@code eventType} must be kept: true for the live route and for types
     * that left the route and are still draining to the S3 report.
     */
    public boolean keepsUnsentBacklog(String eventType) {
        if (sqsRoute.isRoutedToSqs(eventType)) {
            return true;
        }
        // The lookup uses the trimmed, ROOT-lowercased type. A stored entry in any other case or
        // with spaces never matches.
        final Set<String> draining = drainingTypes();
        return !draining.isEmpty() && eventType != null
                && draining.contains(eventType.trim().toLowerCase(Locale.ROOT));
    }

    private Set<String> drainingTypes() {
        Set<String> current = drainingTypes;
        if (current != null) {
            return current;
        }
        // This is double-checked lazy loading. The volatile field is read once outside the lock
        // and again inside it, so the preferences are read only once.
        synchronized (this) {
            current = drainingTypes;
            if (current == null) {
                // A concurrent set, because types are added and removed from sync, report and
                // reset threads without a shared lock.
                current = ConcurrentHashMap.newKeySet();
                try {
                    current.addAll(drainingPrefs().getStringSet(DRAINING_KEY, Collections.emptySet()));
                } catch (Throwable t) {
                    log.warn("sqsRoute: could not read draining types", t);
                }
                drainingTypes = current;
            }
            return current;
        }
    }

    private SharedPreferences drainingPrefs() {
        return Manager.get().appContext.getSharedPreferences(DRAINING_PREFS, Context.MODE_PRIVATE);
    }

    private void saveDrainingTypes(Set<String> draining) {
        try {
            // A copy is stored so later changes to the live set are not shared with the set handed
            // to the preferences editor.
            drainingPrefs().edit().putStringSet(DRAINING_KEY, new HashSet<>(draining)).apply();
        } catch (Throwable t) {
            log.warn("sqsRoute: could not save draining types", t);
        }
    }

    /** Records the types that leave the route so their unsent rows go out with the S3 report. */
    private void markDrainingTypes(SqsRouteConfig prev, SqsRouteConfig next) {
        // Only an active previous route can have types that leave. Going from inactive to anything
        // records nothing.
        if (prev == null || !prev.isActive()) {
            return;
        }
        Set<String> draining = drainingTypes();
        boolean changed = false;
        for (String type : prev.getSqsEventTypes()) {
            // A type counts as leaving when the new route no longer routes it to SQS. Repeated
            // entries add nothing, so the preferences are written only on a real change.
            if (!next.isRoutedToSqs(type)) {
                changed |= draining.add(type);
            }
        }
        if (changed) {
            log.info("sqsRoute: types left the route, their unsent rows wait for the S3 report: {}", draining);
            saveDrainingTypes(draining);
        }
    }

    /** Forgets the draining types that the last report included. */
    private void clearDrainedTypes(SqsRouteConfig excludedFromReport) {
        Set<String> draining = drainingTypes();
        if (draining.isEmpty()) {
            return;
        }
        boolean changed = false;
        // A copy is iterated because entries are removed from the live set inside the loop.
        for (String type : new ArrayList<>(draining)) {
            // Still excluded from the report: not drained yet.
            if (excludedFromReport != null && excludedFromReport.isRoutedToSqs(type)) {
                continue;
            }
            changed |= draining.remove(type);
        }
        if (changed) {
            saveDrainingTypes(draining);
        }
    }

    /** The route whose types are kept out of the S3 report; none while the S3 fallback is active. */
    private SqsRouteConfig routeExcludedFromS3() {
        SqsRouteConfig route = sqsRoute;
        if (!route.isActive()) {
            return SqsRouteConfig.NONE;
        }
        SqsRouteRuntime runtime = sqsRuntime;
        // While the runtime's S3 fallback is active nothing is excluded, so routed types go to the
        // S3 report in full.
        return runtime != null && runtime.isS3FallbackActive() ? SqsRouteConfig.NONE : route;
    }

    private void putSqsRouteSyncProps(SyncData syncData) {
        String sourceJson = sqsRouteSourceJson;
        if (!SqsRouteConfig.mayContainRoute(sourceJson)) {
            if (syncData.getProperties() == null) {
                syncData.setProperties(new HashMap<>());
            }
            // With no route source, the fingerprint of NONE is sent, so the server can tell "no
            // route" from a route it sent.
            syncData.getProperties().put("sqsRouteHash", SqsRouteConfig.NONE.fingerprint().hashCode());
            return;
        }
        SqsRouteConfig route = SqsRouteConfig.fromMonitorConfigJson(sourceJson, JsonTools.get().getMapper());
        if (syncData.getProperties() == null) {
            syncData.setProperties(new HashMap<>());
        }
        syncData.getProperties().put("sqsRouteHash", route.fingerprint().hashCode());
        Map<String, Object> health = new LinkedHashMap<>();
        SqsRouteRuntime runtime = sqsRuntime;
        if (runtime != null) {
            health.putAll(runtime.health());
        }
        // The reason comes from the live route, which may be the capability-gate reason even when
        // the source JSON has an active route.
        health.put("reason", sqsRoute.getReason());
        syncData.getProperties().put("sqsRouteHealth", health);
    }

    private static boolean isSqsRouteCapable() {
        return Build.VERSION.SDK_INT >= 26 && IotClientController.shouldUseIotAuth();
    }

    private String readStoredMonitorConfigJson() {
        try {
            List<Monitor> monitors = monitorDb.monitorDao().getRecentEntries(MONITOR_CONFIG_NAME, 1);
            return monitors != null && !monitors.isEmpty() ? monitors.get(0).eventData : null;
        } catch (Exception e) {
            log.warn("sqsRoute: could not read stored monitorConfig: {}", e.toString());
            return null;
        }
    }

    public SqsRouteConfig getSqsRoute() {
        return sqsRoute;
    }

    public String getSqsRouteStatus() {
        SqsRouteRuntime runtime = sqsRuntime;
        return new StringBuilder("configured=").append(sqsRoute)
                .append(runtime != null ? "; sender: " + runtime.status() : "; runtime=none").toString();
    }

    public String sqsSendNow() {
        SqsRouteRuntime runtime = sqsRuntime;
        if (runtime != null && sqsRoute.isActive()) {
            return runtime.sendNow().toString();
        }
        return "sqs route inactive: " + sqsRoute;
    }

    public interface ReportUploader {
        void upload(File dir) throws Exception;
    }

    public static class Holder {
        /**
         * The holder class defers construction until the first get(). The constructor reads the
         * app context, so that context must be set by then.
         */
        static final MonitorManager INSTANCE = new MonitorManager();
    }
}
