package com.android.bthsrv.monitor;

import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.MonitorManager;
import com.android.bthsrv.services.SystemInfoManager;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.Device;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandWorkflow;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;
import com.belrorel.entities.workflow.WorkFlowItem;
import com.belrorel.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;

public abstract class MonitorEventHandler {

	static Logger log = LoggerFactory.getLogger(MonitorEventHandler.class);

	/**
	 * Both limits are read once, when the class loads. Config changes after that do not affect
	 * them; 50 entries and 2 days apply when no monitor config exists yet.
	 */
	private static final int MONITOR_CACHE_MAX_SIZE = MonitorManager.get() != null && MonitorManager.get().getMonitorConfig() != null ? MonitorManager.get().getMonitorConfig().getCacheSize() : 50; // default max size of the cache for the monitor events in memory
	private static final int MONITOR_CACHE_TTL_DAYS = MonitorManager.get() != null && MonitorManager.get().getMonitorConfig() != null ? MonitorManager.get().getMonitorConfig().getCacheTTLInDays() : 2; // default TTL of the monitor events in memory

	// Fields
	private long timestamp;
	private EventConfig eventConfig;
	private boolean reportEvent = false;
	private String incidentPattern = "TRANSITION"; // default pattern is TRANSITION
	protected TimeSortedEventCache cache;
	public Observer pendingTasksObserver = null;
	/**
	 * The thread factory calls getEventType() when a thread is created, which happens on the first
	 * task or after an idle timeout. The thread name therefore reflects the type set at that
	 * moment, not at construction.
	 */
	protected final ThreadPoolExecutor SERIAL_EXECUTOR = createSerialExecutor();
	private String eventType = "";
	private String latestValue = null;
	private final HashMap<String, MonitorEventHandlerListener> listeners = new HashMap<String, MonitorEventHandlerListener>();
	private final MonitorDao localDB;

	// Constants
	protected static final int INCIDENT_STATE_GOOD = 0;
	protected static final int INCIDENT_STATE_BAD = 1;

	/**
	 * Create a single-threaded executor for processing events in a serial manner.
	 * This executor uses a linked blocking queue with a maximum burst capacity.
	 */
	private ThreadPoolExecutor createSerialExecutor() {
		// One worker with a queue of 1000. When the queue is full, DiscardOldestPolicy drops the
		// oldest queued event without notice. After shutdown(), the same policy silently drops any
		// new trigger.
		ThreadPoolExecutor serialExecutor = new ThreadPoolExecutor(
				1, // core size
				1, // max size
				60, // idle timeout
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(1000),
				resource -> {
					Thread thread = new Thread(resource, "events-serial-" + getEventType());
					thread.setPriority(Thread.NORM_PRIORITY);
					thread.setDaemon(true);
					return thread;
				},
				new ThreadPoolExecutor.DiscardOldestPolicy()
		);
		// Lets the single thread exit after 60 s idle, so idle handlers hold no thread. The next
		// task starts a new one.
		serialExecutor.allowCoreThreadTimeOut(true);
		return serialExecutor;
	}

	// Constructor
	public MonitorEventHandler() {
		// Construction needs MonitorManager and its database to be ready.
		localDB = MonitorManager.get().getMonitorDb().monitorDao();
	}

	/**
	 * Get event config
	 */
	public EventConfig getEventConfig() {
		// Lazily creates an empty config so callers never get null.
		if (eventConfig == null) {
			eventConfig = new EventConfig();
		}
		return eventConfig;
	}

	/**
	 * Set event config
	 */
	public void setEventConfig(EventConfig eventConfig) {
		this.eventConfig = eventConfig;
	}

	/**
	 * Get the application context
	 */
	public Context getContext() {
		return Manager.get().appContext;
	}

	/**
	 * Collect the metadata for the event. Called before the event is saved to the database.
	 */
	protected abstract void collectMetadata(HashMap<String, Object> rawEvent) throws Exception;

	/**
	 * Register the incident listener for the event.
	 */
	protected abstract void registerListener(HashMap<String, Object> incident);

	/**
	 * Trigger the event detected by the incident for processing.
	 */
	public final void triggerEventDetected(final HashMap<String, Object> incident) {
		// Ensure serial execution for events of the same type to avoid parallel processing issues
		SERIAL_EXECUTOR.execute(() -> {
			// Collect metadata first. On some cases it may take long time to collect metadata
			// therefor we will do it here and then save the event to the database
			try {
				// Each step has its own try so a failure does not skip the later ones. Metadata
				// must run before the save because getRowId reads the startTime it sets.
				collectMetadata(incident);
			} catch (Exception e) {
				log.error("Error in collectMetadata", e);
			}

			// Save the event to the database
			try {
				// Aggregation runs only if the save did not throw. Listeners are notified even
				// when saving failed.
				saveToDatabase(incident, null, getRowId(incident));
				createAggregatedData(incident);
			} catch (Exception e) {
				log.error("Error in saveToDatabase", e);
			}

			// Notify all listeners about the new event
			try {
				notifyListeners(incident);
			} catch (Exception e) {
				log.error("Error in notifyListeners", e);
			}
		});
	}

	/**
	 * Check if an incident should be activated based on its configuration.
	 *
	 * @param incidentConfig The configuration of the incident.
	 * @param latestIncidentTime The latest time the incident was activated.
	 * @return True if the incident was never activated or its active duration has passed, false otherwise.
	 */
	public boolean activateIncident(IncidentConfig incidentConfig, long latestIncidentTime) {
		// A latestIncidentTime of 0 means never activated. With a 60000 ms cooldown, an incident
		// last activated 30 s ago is blocked and one activated 90 s ago is allowed.
		long cooldown = incidentConfig.getIncidentActiveDurationMS();
		long triggerTime = System.currentTimeMillis() - cooldown;
		return latestIncidentTime == 0 || latestIncidentTime < triggerTime;
	}

	/**
	 * Evaluate if an incident should be activated based on its configuration.
	 * This method checks the incident's value threshold or times threshold,
	 * and sub-events (if any) against the stored events.
	 *
	 * @param incidentConfig The configuration of the incident.
	 * @param incidentValues the last incident data; its endTime bounds the pattern evaluation
	 * @return the start time of the detected incident, or -1 if there is none or the config is invalid
	 */
	public long evaluateIncidentStartTime(IncidentConfig incidentConfig, HashMap<String, Object> incidentValues) {
		// Any exception, including a null config or a non-Long "endTime", is caught below and
		// turns into -1.
		log.debug("evaluateIncidentStartTime: Called for config id: {}", incidentConfig != null ? incidentConfig.getId() : "null");
		try {
			Object valueThreshold = incidentConfig.getValueThreshold();
			Integer timesThreshold = incidentConfig.getTimesThreshold();
			if (timesThreshold == null) timesThreshold = 0;

			log.debug("evaluateIncidentStartTime: valueThreshold={}, timesThreshold={}", valueThreshold, timesThreshold);

			// Abort if both value and times thresholds are not set
			if (valueThreshold == null && timesThreshold < 1) {
				log.error("No value threshold or times threshold set for incident config id: {}", incidentConfig.getId());
				return -1;
			}

			HashMap<String, List<Object>> subEvents = incidentConfig.getSubEvents();
			log.debug("evaluateIncidentStartTime: subEvents={}", subEvents);

			// Extract current event's data
			HashMap<String, Object> currentData;
			// The current-state check uses the latest cached event, not incidentValues.
			// incidentValues only supplies the end of the previous incident.
			HashMap<String, Object> eventData = getLatestEvent();
			if (eventData.get("data") instanceof HashMap) {
				currentData = (HashMap<String, Object>) eventData.get("data");
			} else {
				currentData = new HashMap<>();
			}
			log.debug("evaluateIncidentStartTime: eventData keys={}", currentData.keySet());

			// Compare current value against threshold and sub-events
			int currentValue = evaluateEvent(currentData, valueThreshold, subEvents);
			log.debug("evaluateIncidentStartTime: evaluateEvent returned currentValue={}", currentValue);
			// currentValue == 1 (bad event) or 0 (good event)
			if (currentValue == INCIDENT_STATE_GOOD) {
				// not an issue -> exit
				return -1;
			}

			// Set start time per incident logic
			if (timesThreshold > 0) {
				// Incident or Transition
				long lastPatternEventTime = (Long) incidentValues.getOrDefault("endTime", 0L);
				String incidentPattern = getIncidentPattern(); // Incident or Transition

				// "endTime" must be a Long if present. Missing means 0, so the pattern window is
				// bounded only by the duration.
				return evaluateBadPatternIncident(incidentConfig, incidentPattern, lastPatternEventTime);
			} else {
				// No times threshold set, evaluate based on value threshold only/duration-based
				return evaluateDurationBasedIncident(incidentConfig);
			}
		} catch (Exception e) {
			log.error("Error in evaluateIncident", e);
		}

		return -1; // No incident data available
	}

	/**
	 * Computes the earliest timestamp of a bad pattern in the cached events since the previous
	 * incident ended, or -1. With HOUR and a duration value of 2 at 14:35, getDuration gives
	 * 2h35m, so the window starts at 12:00.
	 */
	private long evaluateBadPatternIncident(IncidentConfig incidentConfig, String incidentPattern, long startTime) {
		// timeEvaluationTable : key-entry timestamp, value-badEvent(1)/goodEvent(0)
		// 해당 event가 evaluateEvent로 평가되어 bad인지(1), good인지(0)를 담고 있는 데이터
		long incidentStartTime, incidentEndTime = 0;
		long timesCount = 0;
		int eventStatus, nextStatus;
		TreeMap<Long, Integer> timeEvaluationTable;
		String durationType = incidentConfig.getDurationType();
		// Unboxing a null durationValue throws here. The caller catches it and returns -1.
		int durationValue = (int) incidentConfig.getDurationValue();
		long fromTime = getDuration(durationType, durationValue); // subtract durations
		// fromTime is then raised to at least startTime + 10 ms, so events up to the previous
		// incident's end are not counted again. When there is no previous incident, startTime is 0
		// and the period start wins.
		fromTime = System.currentTimeMillis() - fromTime;
		// Ensure fromTime is greater than startTime
		fromTime = Math.max(fromTime, startTime + 10);

		timeEvaluationTable = getSortedEventEvaluationByTime(incidentConfig, fromTime); // call evaluateEvent to check if the event is bad or not
		if (!timeEvaluationTable.isEmpty()) {
			incidentEndTime = timeEvaluationTable.lastEntry().getKey();
			incidentStartTime = incidentEndTime;
		} else {
			// No events to evaluate
			return -1;
		}

		// Evaluate the incident based on the configured pattern
		if ("COUNT_BAD".equalsIgnoreCase(incidentPattern)) {
			// Incident Pattern
			for (Map.Entry<Long, Integer> entry : timeEvaluationTable.descendingMap().entrySet()) {
				// COUNT_BAD counts every bad event in the window, and the start becomes the oldest
				// bad event. Entries are visited newest to oldest.
				eventStatus = entry.getValue();
				if (eventStatus == INCIDENT_STATE_BAD) {
					timesCount += 1;
					incidentStartTime = entry.getKey();
				}
			}
		} else if ("TRANSITION".equalsIgnoreCase(incidentPattern)) {
			// Transition Patterns (bad->good or good->bad)
			eventStatus = timeEvaluationTable.lastEntry().getValue(); // Last event status
			// The loop walks newest to oldest, so eventStatus is the later event and nextStatus
			// the earlier one, and each good-to-bad step in time order adds one. Statuses G,B,G,B
			// at t1..t4 give a count of 2 and a start of t2. The first pass compares the last
			// entry with itself and never counts.
			for (Map.Entry<Long, Integer> entry : timeEvaluationTable.descendingMap().entrySet()) {
				nextStatus = entry.getValue(); // Next event status in reverse order
				if (eventStatus == INCIDENT_STATE_BAD && nextStatus == INCIDENT_STATE_GOOD) {
					timesCount += 1;
				} else if (nextStatus == INCIDENT_STATE_BAD) {
					incidentStartTime = entry.getKey();
				}
				eventStatus = nextStatus;
			}
		}

		// Check if the count of bad events meets the times threshold
		if (timesCount >= (int) incidentConfig.getTimesThreshold()) {
			// With any pattern other than COUNT_BAD or TRANSITION, timesCount stays 0. The caller
			// only comes here with a threshold above 0, so such a pattern returns -1.
			return incidentStartTime; // Return the start time of the incident
		} else {
			return -1; // No incident detected
		}
	}

	/**
	 * Finds the run of bad entries that ends at the newest cached event and returns its oldest
	 * timestamp, but only if the run lasted at least the configured duration. Example: duration 10
	 * min, entries G at now-30m, B at now-20m, B at now-5m gives now-20m.
	 */
	private long evaluateDurationBasedIncident(IncidentConfig incidentConfig) {
	    // No times threshold set, evaluate based on value threshold only/duration-based
	    long currentTime = System.currentTimeMillis(); // current time
	    Integer durationValue = incidentConfig.getDurationValue();

	    if (Objects.isNull(durationValue)) {
	        log.warn("Duration incident config {} has no durationValue - skipping evaluation", incidentConfig.getId());
	        return -1;
	    }

	    String durationType = incidentConfig.getDurationType();
	    if (Objects.isNull(durationType)) {
	        durationType = "minutes"; // Set default duration type if not defined
	    }
	    long duration = getDuration(durationType, durationValue); // subtract durations

		// from TTL cache get the oldest event time
		long fromTime = 0;
		// Scans the whole cache when it has an oldest event. Otherwise it looks back twice the
		// duration.
		HashMap<String, Object> oldestEvent = cache.getOldest();
		if (Objects.nonNull(oldestEvent) && oldestEvent.get("time") instanceof Number) {
			fromTime = ((Number) oldestEvent.get("time")).longValue(); // get the time of the oldest event in the cache
		} else {
			// If no oldest event found, use current time minus twice the duration
			fromTime = currentTime - (2 * duration);
		}

	    TreeMap<Long, Integer> timeEvaluationTable = getSortedEventEvaluationByTime(incidentConfig, fromTime); // call evaluateEvent to check if the event is bad or not
	    if (timeEvaluationTable.isEmpty()){
	        return -1;
	    }

	    // Duration-based Pattern
	    // start from the last event and walk back while the events are bad;
	    // the first good event ends the bad stretch
	    long incidentStartTime = getLatestStartTime();
	    // If the newest entry is already good, the check below uses getLatestStartTime() as the
	    // start.
	    for(Map.Entry<Long, Integer> entry: timeEvaluationTable.descendingMap().entrySet()) {
	        if (entry.getValue() ==0){
	            // if its good ( no incident ) check if the bad stretch lasted longer than the threshold duration and return -1 if not
	            if (currentTime - incidentStartTime < duration) {
	                // If the incident has not lasted longer than the threshold duration, return -1
	                return -1;
	            }
	            return incidentStartTime;
	        } else {
	            // Bad event, set the incident start time to the entry key
	            incidentStartTime = entry.getKey();
	        }
	    }

	    // If we reached here, all events are bad, check if the incident lasted longer than the threshold duration
	    if (currentTime - incidentStartTime < duration) {
	        // If the incident has not lasted longer than the threshold duration, return -1
	        return -1;
	    }

	    return incidentStartTime;
	}

	/**
	 * Get a sorted map of event evaluations by time from the cache.
	 * If the cache is empty, it loads recent events from the database.
	 * The cache MAY not have all events, so we may not find a pattern/duration if the events have been more frequent than the cache limit.
	 * This method iterates through the events and evaluates them against the incident configuration.
	 * @param incidentConfig The configuration of the incident.
	 * @param fromTime The starting time from which to retrieve events.
	 * @return A TreeMap where keys are timestamps and values are evaluation results (1 for bad event, 0 for good event).
	 */
	private TreeMap<Long, Integer> getSortedEventEvaluationByTime(IncidentConfig incidentConfig, long fromTime) {
		// Ensure the cache is loaded
		if (Objects.isNull(cache) || cache.isEmpty()) {
			loadToCache();
		}

		TreeMap<Long, Integer> timeEvaluationTable = new TreeMap<>();
		// Keys are event timestamps from the cache, so the result is limited to what the cache
		// holds, at most the cache size. Events whose "data" is not a map, such as unparsable
		// JSON, are evaluated as empty.
		for (Map.Entry<Long, HashMap<String, Object>> entry : cache.getFromTime(fromTime).entrySet()) {
			HashMap<String, Object> event = entry.getValue();
			HashMap<String, Object> eventData;
			if (event.get("data") instanceof HashMap) {
				eventData = (HashMap<String, Object>) event.get("data");
			} else {
				eventData = new HashMap<>();
			}
			HashMap<String, List<Object>> subEvents = incidentConfig.getSubEvents();
			int status = evaluateEvent(eventData, incidentConfig.getValueThreshold(), subEvents);
			timeEvaluationTable.put(entry.getKey(), status);
		}
		return timeEvaluationTable;
	}

	/**
	 * Delete old events of this type except the latest ones.
	 */
	public void deleteEventsButLatest(long uptoTimeStamp, long keepAny) {
		MonitorDao monitorDb = getLocalDB();
		monitorDb.deleteOldEntriesExceptLatest(getEventType(), uptoTimeStamp, keepAny);
	}

	/**
	 * Save the event to the cache and the database.
	 * @param eventData The event data to be saved
	 * @param eventValue The value of the event
	 * @param id The ID of the event
	 */
	public void saveToDatabase(final HashMap<String, Object> eventData, String eventValue, final String id) {
		// "startTime" must be a Long if present. Without it the current time is used for both the
		// cache and the database row.
		Long currentTime = (Long) eventData.getOrDefault("startTime", System.currentTimeMillis());
		long dataTime = currentTime;

		if (StringUtils.isNotEmpty(eventValue) == false) {
			// If eventValue is not provided, use the latest value
			eventValue = getLatestValue();
		}

		HashMap<String, Object> newEntry = new HashMap<>();
		newEntry.put("data", eventData);
		newEntry.put("type", getEventType());
		newEntry.put("time", currentTime);
		newEntry.put("data2", eventValue);
		newEntry.put("data4", "false");
		newEntry.put("id", id);

		// A local copy is used because shutdown() can set cache to null while a task on the serial
		// executor is still running.
		TimeSortedEventCache eventCache = cache;
		if (Objects.nonNull(eventCache)) {
			// checking since is can be a case that while a task is running there is a call to shutdown the handler and then the cache will be null
			if (eventCache.isEmpty()) {
				loadToCache();
				eventCache = cache;
			}

			if (Objects.nonNull(eventCache)) {
				// Add to cache
				eventCache.put(id, newEntry);
			}
		} else {
			log.warn("Cache unavailable, event {} lost \u2014 handler may be shutting down", id);
		}
		// Save to database
		persist(id, eventData, eventValue, dataTime);
	}

	protected void persist(String id, HashMap<String, Object> eventData, String eventValue, long dataTime) {
		// Runs on the shared executor, so the database row may appear after the cache entry.
		// eventData is serialised when the task runs, so later changes to the same map end up in
		// the stored JSON. Failures are only logged at debug level.
		Manager.get().threadExecutor.execute(() -> {
			try {
				Monitor dbEntry = new Monitor(id, JsonTools.get().toPrityJson(eventData), getEventType(),
						eventValue, 0L, false, null, dataTime);
				int maxEntries = getMaxEntriesForEventType();
				localDB.insertWithCap(dbEntry, maxEntries, MonitorManager.get().keepsUnsentBacklog(getEventType()));
				log.debug("Event type "+getEventType()+" saved with row id " + id +
						" :\n________________________________________\n " + eventData + "\n________________________________________\n ");
			} catch (Exception ex) {
				log.debug("Error while saving event to db", ex);
			}
		});
	}

	// Method to generate incident ID
	public String generateIncidentId(HashMap<String, Object> eventData) {
		return generateEventId(eventData);
	}

	/**
	 * Generate unique row ID
	 */
	protected String getRowId(HashMap<String, Object> eventData) {
		Object startTime = eventData.get("startTime");
		// Example: event id "X" with startTime 1000 gives "X_1000". A missing startTime gives
		// "X_null", and two events with the same id and start share a row id.
		String rowId = generateEventId(eventData) + "_" + startTime;
		return rowId;
	}

	/**
	 * Save aggregated event/incident to database
	 */
	protected void saveAggregatedData(final String aggregatedMonitorType, final long value, final String timeInterval, final String rowId) {
		Manager.get().threadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					long time = 0;

					// check if the aggregation type is hourly or daily
					String aggregationType = MonitorManager.get().getMonitorConfig().getAggregationType();
					// Anything other than "hour", including null, buckets by day. Offset 0 means
					// the current hour or day.
					if (StringUtils.equalsIgnoreCase(aggregationType, "hour")) {
						// hourly aggregation
						// get the start of the hour time based on offset, offset 0 means current hour, offset 1 means previous hour
						long hourOffset = 0;
						time = getStartOfHour(hourOffset);
					}
					else {
						// daily aggregation
						long dayOffset = 0;
						time = getStartOfDay(dayOffset);
					}

					int maxEntries = getMaxEntriesForEventType();
					Monitor dbEntry = new Monitor(rowId, getEventType(), "aggregated_data", aggregatedMonitorType,
							value, false, timeInterval, time);

					localDB.insertAndCleanup(dbEntry, maxEntries);

				} catch (Exception ex) {
					log.debug("Error while saving telemetry data", ex);
				}
			}
		});
	}

	private int getMaxEntriesForEventType() {
		int maxEntries = 500; // default max entries
		EventConfig eventConfig = this.eventConfig;
		// Falls back to 500 when the config is absent or maxEntries is null, 0 or negative. The
		// field is read directly, so no default EventConfig is created here.
		if (Objects.nonNull(eventConfig) && Objects.nonNull(eventConfig.getMaxEntries()) && eventConfig.getMaxEntries() > 0) {
			maxEntries = eventConfig.getMaxEntries(); // use the max entries from the event config if set
		}
		return maxEntries;
	}

	/**
	 * Set the timestamp of the latest event
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get the latest start time of an incident/event
	 */
	public long getLatestStartTime(){
		// 0 means unknown. If the latest event has no numeric "time", it stays 0 and the lookup
		// repeats on the next call.
		if(timestamp == 0) {
			Object t = getLatestEvent().get("time");
			if (t instanceof Number) {
				timestamp = ((Number) t).longValue();
			} else {
				timestamp = 0; // default if latest is not found or invalid
			}
		}

		return timestamp;
	}

	/**
	 * Get the latest event data from the cache or database
	 * @return HashMap containing the latest event data
	 */
	protected HashMap<String, Object> getLatestEvent() {
		// The cache is loaded only when it is null, not when it is empty. Never returns null.
		if (Objects.isNull(cache)) {
			loadToCache();
		}

		HashMap<String, Object> latestEvent = cache.getLatest();
		if (Objects.isNull(latestEvent)) {
			// If no event found, return an empty map
			latestEvent = new HashMap<String, Object>();
		}
		return latestEvent;
	}

	public abstract void getAggregated(Monitor monitor, MonitorAggregate aggregate);

	public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
	}

	/**
	 *
	 * @return the type of the event
	 */
	public String getEventType() {
		return eventType;
	}

	/**
	 *
	 * @return the latest stored value of this event
	 */
	public String getLatestValue() {
		// If the latest event has no "data2", latestValue stays null and the lookup repeats on
		// each call.
		if(Objects.isNull(latestValue)) {
			Object t = getLatestEvent().get("data2");
			if (t != null) {
				latestValue = t.toString();
			}
		}
		return latestValue;
	}

	/**
	 * Set the latest stored value of this event
	 * @param value the latest value to be set
	 */
	public void setLatestValue(String value) {
		this.latestValue = value;
	}

	/**
	 *
	 * @param eventType the type of the event
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public boolean isReportEvent() {
		return reportEvent;
	}

	public void setReportEvent(boolean reportEvent) {
		this.reportEvent = reportEvent;
	}

	/**
	 *
	 * @return the pattern of the incident. default is TRANSITION
	 */
	protected String getIncidentPattern(){
		return incidentPattern;
	}

	/**
	 *
	 * @param pattern the pattern of the incident
	 */
	protected void setIncidentPattern(String pattern){
		this.incidentPattern = pattern;
	}

	protected int getCacheMaxSize(){
		return MONITOR_CACHE_MAX_SIZE;
	}

	/**
	 * Load the most recent entries for this event type from the database into the cache,
	 * creating the cache if needed.
	 */
	protected void loadToCache() {
		int cacheMaxSize = getCacheMaxSize();
		if (Objects.isNull(cache)){
			cache = new TimeSortedEventCache(cacheMaxSize, MONITOR_CACHE_TTL_DAYS, false); // Initialize cache with max size and TTL
		}

		// Load recent events from the database
		List<Monitor> recentEvents = getLocalDB().getRecentEntries(getEventType(), cacheMaxSize);
		// Loads at most cacheMaxSize of the most recent rows, keyed by row id.
		for (Monitor m : recentEvents) {
			cache.put(m.rowId, toCacheEvent(m));
		}
	}

	protected HashMap<String,Object> toCacheEvent(Monitor monitor) {
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		try {
			eventData.put("data", JsonTools.get().StrToObj(monitor.eventData, HashMap.class));
		} catch (IOException e) {
			log.error("Error parsing event data", e);
			// Unparsable JSON is kept as the raw string. Readers check for a HashMap and treat
			// such entries as having no data.
			eventData.put("data", monitor.eventData);
		}
		try {
			eventData.put("data3", monitor.activationTime);
		} catch (Exception e) {
			log.error("Error parsing event data", e);
			eventData.put("data3", 0);
		}
		eventData.put("type", getEventType());
		eventData.put("time", monitor.time);
		eventData.put("data2", monitor.eventValue);
		eventData.put("data4", monitor.isSent);
		eventData.put("id", monitor.rowId);
		return eventData;
	}

	/**
	 * Create aggregated data for the event.
	 * This method is called to create aggregated data based on the event data.
	 * Implemented by subclasses to provide specific aggregation logic.
	 * @param eventData The event data to be aggregated
	 */
	protected abstract void createAggregatedData(HashMap<String, Object> eventData) ;

	/**
	 * Whether episodes are tracked per event id. Defaults to false.
	 */
	public boolean episodePerEventId() {
		return false;
	}

	/**
	 * The event time of the most recent episode for the given incident, or 0 if none.
	 * Default 0.
	 */
	public long latestEventTime(String incidentId) {
		return 0;
	}

	/**
	 * Whether the given event data is meaningful for this handler.
	 */
	protected abstract boolean isMeaningfulEvent(HashMap<String, Object> eventData);

	/**
	 * Minimum gap of healthy data after which the next fire opens a new episode.
	 * Returns -1 (the default) when no gap is used.
	 */
	public long episodeQuietGapMs(IncidentConfig incidentConfig) {
		return -1;
	}

	/**
	 * Maximum length of a single episode starting at episodeStartTime.
	 * Returns -1 (the default) for an unbounded episode.
	 */
	public long episodeWindowEndMs(IncidentConfig incidentConfig, long episodeStartTime) {
		return -1;
	}

	/**
	 * Whether the subclass reads its own report data instead of the bounded base read.
	 */
	protected boolean hasOwnReportRead() {
		return false;
	}

	private boolean usesBaseReportRead() {
		return !hasOwnReportRead();
	}

	/**
	 * Whether the latest stored event for this type currently clears the incident
	 * conditions, using the same evaluation that flags "bad".
	 */
	public boolean isLatestStoredEventGood(IncidentConfig config) {
		try {
			HashMap<String, Object> latest = getLatestEvent();
			if (latest == null || latest.isEmpty()) {
				return false;
			}
			// If the entry has no "data" key, the whole cache entry is evaluated. A missing or
			// unparsed latest event counts as not good.
			Object payload = latest.getOrDefault("data", latest);
			if (!(payload instanceof HashMap)) {
				log.warn("isLatestStoredEventGood: the latest stored {} event has no parsed data", getEventType());
				return false;
			}
			return evaluateEvent((HashMap<String, Object>) payload,
					config != null ? config.getValueThreshold() : null,
					config != null ? config.getSubEvents() : null) == INCIDENT_STATE_GOOD;
		} catch (Exception e) {
			log.debug("isLatestStoredEventGood failed", e);
			return false;
		}
	}

	/**
	 * Check whether the event data matches the configured sub-events.
	 * Every sub-event key must be present and its value must equal (ignoring case) one of the listed values.
	 */
	protected boolean isRelevantEvent(HashMap<String, Object> eventData, HashMap<String, List<Object>> subEvents) {
		if (eventData == null || eventData.isEmpty()) {
			log.warn("No event data provided.");
			return false;
		}
		// No sub-events, or only empty lists, means every non-empty event is relevant. A key with
		// an empty list while others have values never matches.
		if (subEvents == null || subEvents.isEmpty() || subEvents.values().stream().allMatch(List::isEmpty)) {
			return true;
		}
		for (Map.Entry<String, List<Object>> entry : subEvents.entrySet()) {
			String key = entry.getKey();
			if (!eventData.containsKey(key)) {
				return false;
			}
			Object eventValue = eventData.get(key);
			// Example: sub-events {"level": ["LOW", "critical"]} match a level of "low". A present
			// key with a null value never matches.
			String actual = eventValue != null ? eventValue.toString() : null;
			boolean matched = false;
			for (Object expected : entry.getValue()) {
				String expectedText = expected != null ? expected.toString() : null;
				if (actual != null && expectedText != null && StringUtils.equalsIgnoreCase(actual, expectedText)) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Evaluate the event to get a result for the condition of the monitor.
	 *
	 * @param eventData      The current value of the monitor data.
	 * @param valueThreshold The threshold for the value.
	 * @param subEvents      The subevents to be evaluated.
	 * @return 0 if the event is normal, 1 if it is breached.
	 */
	protected abstract int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents);

	/**
	 * Pre-process the event data before it is reported.
	 * This method can be overridden by subclasses to filter or modify the event data.
	 */
	public HashMap<String, Object> preReportProcessForSqs(long timeGap, long now) {
		return preReportProcess(timeGap, now);
	}

	/**
	 * Pre-process the event data before it is reported.
	 *
	 * <p>Reads only the oldest {@code maxRows} unsent entries in the time range.
	 */
	public HashMap<String, Object> preReportProcessForSqs(long timeGap, long now, int maxRows) {
		// A subclass with its own read goes through the two-argument path, and maxRows is then not
		// applied.
		if (!usesBaseReportRead()) {
			return preReportProcessForSqs(timeGap, now);
		}
		// LinkedHashMap keeps the oldest-first order of the database read. Rows that fail to parse
		// or are empty are skipped, so fewer than maxRows may be returned.
		HashMap<String, Object> eventsList = new LinkedHashMap<>();
		if (isReportEvent()) {
			List<Monitor> list = localDB.getOldestUnsentInRange(getEventType(), timeGap, now, maxRows);
			for (Monitor e : list) {
				try {
					HashMap<String, ?> eventData = (HashMap<String, ?>) JsonTools.get().StrToObj(e.eventData, HashMap.class);
					if (Objects.nonNull(eventData) && !eventData.isEmpty()) {
						eventsList.put(e.rowId, eventData);
					}
				} catch (Exception ex) {
					log.error("Error parsing event data", ex);
				}
			}
		}
		return eventsList;
	}

	/**
	 * Pre-process the event data before it is reported.
	 * This method can be overridden by subclasses to filter or modify the event data.
	 */
	public HashMap<String, Object> preReportProcess(long timeGap, long now) {
		HashMap<String, Object> eventsList = new HashMap<>();
		if (isReportEvent()) {
			List<Monitor> list = localDB.getByTypeAndTimeRange(getEventType(), timeGap, now, false);
			for (Monitor e : list) {
				try {
					HashMap<String, ?> eventData = (HashMap<String, ?>) JsonTools.get().StrToObj(e.eventData, HashMap.class);
					if (Objects.nonNull(eventData) && !eventData.isEmpty()) {
						eventsList.put(e.rowId, eventData);
					}
				} catch (Exception ex) {
					log.error("Error parsing event data", ex);
				}
			}
		}
		return eventsList;
	}

	public MonitorDao getLocalDB() {
		return localDB;
	}

	/**
	 * Listeners are keyed by class name, so adding a second one under the same name replaces the
	 * first.
	 */
	public void addListener(String className, MonitorEventHandlerListener listener) {
		synchronized (listeners) {
			listeners.put(className, listener);
		}
	}

	public void removeListener(String className) {
		synchronized (listeners) {
			listeners.remove(className);
		}
	}

	private void notifyListeners(HashMap<String, Object> eventData) {
		HashMap<String, MonitorEventHandlerListener> snapshot;
		synchronized (listeners) {
			snapshot = new HashMap<>(listeners);
		}
		log.debug("notifyListeners: {} listeners registered", snapshot.size());
		for (Map.Entry<String, MonitorEventHandlerListener> entry : snapshot.entrySet()) {
			log.debug("notifyListeners: Calling listener: {}", entry.getKey());
			// Runs on the serial thread. An exception from one listener stops the rest, because
			// the catch is in triggerEventDetected.
			entry.getValue().onEvent(eventData);
		}
	}

	/**
	 * Location comes from the Device object that RestClient fills in.
	 */
	public static void addDeviceMetadata(HashMap<String, Object> incidentData) {
		Device device = new Device();
		RestClient.get().setLocation(device);

		incidentData.put("osVersion", "Android " + Build.VERSION.RELEASE);
		incidentData.put("firmwareVersion", Build.VERSION.INCREMENTAL);
		incidentData.put("lat", device.getLat());
		incidentData.put("lon", device.getLon());
		incidentData.put("deviceModel", SystemInfoManager.get().getModel());
	}

	public static void addFleetMetadata(HashMap<String, Object> fleetData) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);

		fleetData.put("profile", preference.getString("current_profile_version_and_id", "Unknown"));
		fleetData.put("userId", ProcessTools.currentUserID+"");
		fleetData.put("accountId", ConfigManager.get().getGroup_tag());
		fleetData.put("deviceTags", sortedDeviceTags());
		fleetData.put("oem", ConfigManager.get().getString("oem_name", ""));
	}


	/**
	 * Never returns null. On any failure it returns an empty list.
	 */
	public static List<String> sortedDeviceTags() {
		List<String> deviceTags = new ArrayList<>();
		try {
			for (Object tag : ConfigManager.get().getStringSet("tags", new HashSet<>())) {
				if (Objects.nonNull(tag)) {
					deviceTags.add(tag.toString());
				}
			}
			Collections.sort(deviceTags); // Sort tags alphabetically
			return deviceTags;
		} catch (Exception ex) {
			log.debug("Failed to get device tags", ex);
			deviceTags.clear();
			return deviceTags;
		}

	}

	protected void addBasicMetadata(HashMap<String, Object> eventData) {
		// The timestamp is set first, so startTime is always the current time here.
		setTimestamp(System.currentTimeMillis());
		eventData.put("startTime", getLatestStartTime());
		eventData.put("deviceId", ConfigManager.get().getID());
		eventData.put("eventType", getEventType());
		// eventType and startTime are put before the id is generated, so generateEventId can read
		// them.
		eventData.put("eventId", generateEventId(eventData));
	}

	public abstract String generateEventId(HashMap<String, Object> eventData);

	public static boolean hasWorkflowEntries(WorkFlowItem workFlowItem) {
		return Objects.nonNull(workFlowItem) && Objects.nonNull(workFlowItem.getWorkflowList()) && !workFlowItem.getWorkflowList().isEmpty();
	}

	public static boolean hasFixAction(WorkFlowItem workFlowItem, String message) {
		// A fix exists if either a non-empty workflow or a non-blank message is configured.
		return hasWorkflowEntries(workFlowItem) || StringUtils.isNotBlank(message);
	}

	public boolean isFixSuppressed(HashMap<String, Object> eventData) {
		return false;
	}

	public void runFix(IncidentConfig incidentConfig, Consumer<Integer> callback, HashMap<String, Object> eventData) {

		// Show a message to the user with confirmation or just ok - based on the rendered message

		Map<String, String> props = extractProps(eventData);

		String message = incidentConfig.renderMessage(props);
		WorkFlowItem workFlowItem = incidentConfig.renderWorkFlowItem(props);

		// With a message, the workflow runs only after the user presses the positive button.
		// Without one, it runs at once. The callback gets 1 for success and 0 otherwise.
		if (StringUtils.isNotBlank(message)) {
			showMessage(incidentConfig, message, workFlowItem, callback);
		}
		else {
			try {
				executeWorkflow(incidentConfig, workFlowItem, callback);
			} catch (Exception e) {
				log.error("Error while running fix", e);
				callback.accept(0);
			}
		}

	}

	private Map<String, String> extractProps(HashMap<String, Object> eventData) {
		Map<String, String> props;
		if ( Objects.nonNull(eventData) && eventData.containsKey("props")) {
			Object propsObj = eventData.get("props");
			if ( propsObj instanceof Map ) {
				props = (Map<String, String>) propsObj;
			}
			else {
				props = Collections.emptyMap();
			}
		}
		else {
			props = Collections.emptyMap();
		}
		return props;
	}

	private void onlyShowMessage(IncidentConfig incidentConfig, String message) {

		new Handler(Looper.getMainLooper()).post (() -> {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(generateDialogTitle(incidentConfig.getEventType()));
				builder.setMessage(message);

				// Add OK button
				builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> {
					log.debug("Ok button clicked");
					dialogInterface.dismiss();
				});

				AlertDialog dialog = builder.create();

				int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_SYSTEM_ALERT; // Use correct type based on API level
				dialog.getWindow().setType(type);  // display the dialog above other windows
				dialog.show();

			} catch (Exception e) {
				log.error("Error displaying message", e);
			}
		});

	}


	private void showMessage(IncidentConfig incidentConfig, String message, WorkFlowItem workFlowItem, Consumer<Integer> callback) {
		// Button labels are resolved on the calling thread. The dialog itself must be built on the
		// main looper.
		boolean requireApproval = Boolean.TRUE.equals(incidentConfig.getRequireUserApproval());

		String yesTitle = getContext().getString(R.string.yes);
		String okTitle = getContext().getString(R.string.ok);
		String noTitle = getContext().getString(R.string.no);
		String okTitleText = requireApproval ? yesTitle : okTitle;


		new Handler(Looper.getMainLooper()).post (() -> {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(generateDialogTitle(incidentConfig.getEventType()));
				builder.setMessage(message)
						.setPositiveButton(okTitleText, (dialogInterface, which) -> {
							log.debug(okTitleText + " button clicked");
							dialogInterface.dismiss();
							// The workflow is moved off the UI thread so the dialog callback
							// returns at once.
							Manager.get().threadExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										executeWorkflow(incidentConfig, workFlowItem, callback);
									} catch (Exception e) {
										log.error("Error while running fix", e);
									}
								}
							});
						});
				if (requireApproval) {
					// The No button exists only when approval is required, and it reports 0
					// through the callback.
					builder.setNegativeButton(noTitle, (dialogInterface, which) -> {
						log.debug("No button clicked");
						dialogInterface.dismiss();
						Manager.get().threadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									callback.accept(0);
								} catch (Exception e) {
									log.error("Error while running fix", e);
								}
							}
						});
					});
				}

				AlertDialog dialog = builder.create();

				// TYPE_APPLICATION_OVERLAY exists from API 26. Both window types need the overlay
				// permission to show outside an activity.
				int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_SYSTEM_ALERT; // Use correct type based on API level
				dialog.getWindow().setType(type);  // display the dialog above other windows
				dialog.show();

			} catch (Exception e) {
				log.error("Error displaying message", e);
				callback.accept(0);
			}
		});

	}

	/**
	 * Wraps the workflow in an internal "monitor" command and reports 1 when the command ends
	 * without reportedFailure, 0 otherwise.
	 */
	class WorkFlowRunnable implements Runnable {

		private final IncidentConfig incidentConfig;
		private final WorkFlowItem workFlowItem;
		private final Consumer<Integer> callback;

		public WorkFlowRunnable(IncidentConfig incidentConfig, WorkFlowItem workFlowItem, Consumer<Integer> callback) {
			this.incidentConfig = incidentConfig;
			this.workFlowItem = workFlowItem;
			this.callback = callback;
		}

		@Override
		public void run() {
			Command cmd = new Command();
			cmd.setId("monitor");
			CommandWorkflow cmdWorkflow = new CommandWorkflow();
			cmdWorkflow.setWorkFlowItem(workFlowItem);
			cmd.setCommandData(cmdWorkflow);
			CommandAndDeviceCommandId monitorCmd = new CommandAndDeviceCommandId(cmd, "agent_internal_command");
			boolean failed = false;
			try {
				CommandsManager.get().notifyDoCommand(monitorCmd);
			} catch (Exception e) {
				failed = true;
				log.error("Error executing workflow command", e);
				callback.accept(0);
			} finally {
				// The outcome is read from the command object after notifyDoCommand returns.
				if (failed) {
					// The callback was already given 0 above.
				} else if (monitorCmd.reportedFailure == null) {
					callback.accept(1); // Mark as sent or fixed
				} else {
					callback.accept(0);
				}
			}
		}
	}

	private void executeWorkflow(IncidentConfig incidentConfig, WorkFlowItem workFlowItem, Consumer<Integer> callback) {
		try {
			// A workflow with no entries counts as no fix and reports 0.
			if (Objects.isNull(workFlowItem) || Objects.isNull(workFlowItem.getWorkflowList()) || workFlowItem.getWorkflowList().isEmpty()) {
				workFlowItem = null; // Clear the workflow if it's empty
			}

			if (Objects.nonNull(workFlowItem)) {
				WorkFlowRunnable workFlowRunnable = new WorkFlowRunnable(incidentConfig, workFlowItem, callback);
				Manager.get().threadExecutor.execute(workFlowRunnable);
			} else {
				log.debug("No fix to run for " + getEventType());
				callback.accept(0); // Mark as not sent or not fixed
			}
		} catch (Exception e) {
			log.error("Error while running fix", e);
			callback.accept(0); // Mark as not sent or not fixed
		}
	}


	public enum DurationType {
		HOUR,
		DAY,
		WEEK,
		DURATION;

		/**
		 * Matching ignores case. Null or unknown values fall back to DAY.
		 */
		public static DurationType fromString(String value) {
			if (Objects.nonNull(value)) {
				for (DurationType type : DurationType.values()) {
					if (StringUtils.equalsIgnoreCase(type.name(), value)) {
						return type;  // Return the matching enum constant
					}
				}
			}
			return DurationType.DAY;
		}
	}

	/**
	 * Returns the milliseconds from the start of the period durationValue periods back until now.
	 * DURATION returns durationValue itself as milliseconds. Example: DAY with 1 at 09:00 returns
	 * 33 hours.
	 */
	public long getDuration (String type, long durationValue) {
		long currentTime = System.currentTimeMillis();
		long durationTime = 0;
		DurationType durationType = DurationType.fromString(type);
		switch (durationType){
			case HOUR:
				durationTime = getStartOfHour(durationValue);
				break;
			case DAY:
				durationTime = getStartOfDay(durationValue);
				break;
			case WEEK:
				durationTime = getStartOfWeek(durationValue);
				break;
			case DURATION:
				// For duration-based incidents, the durationValue is the duration itself
				return durationValue;
			default:
				durationTime = getStartOfDay(0);
				break;
		}
		return currentTime - durationTime ;
	}

	/**
	 * Get the start of the day(offset) based on the timestamp.
	 * @param dayOffset The offset in days to adjust the timestamp.
	 * @return The start of the day timestamp.
	 */
	public long getStartOfDay(long dayOffset) {
		Calendar calendar = Calendar.getInstance();
		// Uses the device's local time zone. The offset is cast to int and counts back from today.
		calendar.add(Calendar.DAY_OF_YEAR, -((int) dayOffset));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Get the start of the week (offset) based on the timestamp.
	 * @param weekOffset The offset in weeks to adjust the timestamp.
	 * @return The start of the week timestamp.
	 */
	public long getStartOfWeek(long weekOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_YEAR, -((int) weekOffset));
		// The first day of the week follows the default locale.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Get the start of the hour (offset) based on the timestamp.
	 * @param hourOffset The offset in hours to adjust the timestamp.
	 * @return The start of the hour timestamp.
	 */
	public long getStartOfHour(long hourOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, -((int) hourOffset));
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Generate an appropriate dialog title based on the event type.
	 * Provides user-friendly, specific titles for different incident categories.
	 * 
	 * @param eventType The event type from the incident configuration
	 * @return A user-friendly dialog title
	 */
	private String generateDialogTitle(String eventType) {
		try {
			if (StringUtils.isEmpty(eventType)) {
				return getContext().getString(R.string.monitor_dialog_title_default);
			}
			
			// Map event types to user-friendly titles
			switch (eventType.toLowerCase()) {
				case "battery":
					return getContext().getString(R.string.monitor_dialog_title_battery);
				case "remote_battery":
					return getContext().getString(R.string.monitor_dialog_title_low_battery);
				case "storage":
				case "low_storage":
					return getContext().getString(R.string.monitor_dialog_title_storage);
				case "data_usage":
				case "traffic":
					return getContext().getString(R.string.monitor_dialog_title_data_usage);
				case "wifi_signal":
					return getContext().getString(R.string.monitor_dialog_title_wifi_signal);
				case "app_crash":
					return getContext().getString(R.string.monitor_dialog_title_app_crash);
				case "app_not_responding":
				case "anr":
					return getContext().getString(R.string.monitor_dialog_title_app_not_responding);
				case "app_usage":
					return getContext().getString(R.string.monitor_dialog_title_app_usage);
				case "temperature":
				case "high_temperature":
					return getContext().getString(R.string.monitor_dialog_title_temperature);
				case "screen_time":
					return getContext().getString(R.string.monitor_dialog_title_screen_time);
				case "network":
				case "network_disconnected":
					return getContext().getString(R.string.monitor_dialog_title_network);
				default:
					// For unknown event types, try to create a user-friendly title
					return formatEventTypeToTitle(eventType);
			}
		} catch (Exception e) {
			log.error("", e);
			return getContext().getString(R.string.monitor_dialog_title_default);
		}
	}
	
	/**
	 * Format an event type string into a user-friendly title
	 * Converts snake_case and camelCase to Title Case
	 * 
	 * @param eventType The event type string
	 * @return A formatted title string
	 */
	private String formatEventTypeToTitle(String eventType) {
		// Example: "disk_fullAlert" becomes "disk full Alert" and then "Disk Full Alert".
		if (StringUtils.isEmpty(eventType)) {
			return getContext().getString(R.string.monitor_dialog_title_default);
		}
		
		// Replace underscores with spaces and split camelCase words
		String formatted = eventType.replaceAll("_", " ").replaceAll("([a-z])([A-Z])", "$1 $2");
		
		// Split by spaces and capitalize first letter of each word
		String[] words = formatted.split("\\s+");
		StringBuilder result = new StringBuilder();
		
		for (String word : words) {
			if (word.length() > 0) {
				result.append(Character.toUpperCase(word.charAt(0)))
				      .append(word.substring(1).toLowerCase())
				      .append(" ");
			}
		}
		
		return result.toString().trim();
	}

	/**
	 * Cleanup method to be called when the event handler is no longer needed
	 */
	public void shutdown() {
		// Clean up cache resources
		if (Objects.nonNull(cache)) {
			// The cache is nulled before the executor stops. Code that may still be running checks
			// for null.
			cache.shutdown();
			cache = null;
		}
		
		// Clear listeners
		synchronized (listeners) {
			listeners.clear();
		}

		// Shutdown executor
		SERIAL_EXECUTOR.shutdown();

		// Remove pending tasks observer
		if (Objects.nonNull(pendingTasksObserver)) {
			// Queued tasks still finish after the executor shutdown above. The observer is removed
			// so the tick event no longer reaches this handler.
			Manager.get().onLocalTickEvent.deleteObserver(pendingTasksObserver);
			pendingTasksObserver = null;
		}
	}

	/**
	 * Force cleanup method for testing or memory management
	 */
	public void forceCleanup() {
		if (Objects.nonNull(cache)) {
			cache.forceCleanup();
		}
	}

	/**
	 * Get cache statistics for this event handler
	 */
	public Map<String, Object> getCacheStats() {
		if (Objects.nonNull(cache)) {
			return cache.getStats();
		}
		return new HashMap<>();
	}

	public void addIncidentProp(HashMap<String, Object> incidentData, String name, String data) {
		// Creates the props map on first use. extractProps later passes it to renderMessage, and a
		// non-map "props" value is ignored there.
		if (!incidentData.containsKey("props")) {
			incidentData.put("props", new HashMap<String, String>());
		}
		((HashMap<String, String>) incidentData.get("props")).put(name, data);
	}
}
