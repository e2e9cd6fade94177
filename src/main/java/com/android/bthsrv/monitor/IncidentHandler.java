package com.android.bthsrv.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.MonitorManager;
import com.belrorel.entities.commands.CommandRestartDevice;
import com.belrorel.entities.commands.CommandShutdownDevice;
import com.belrorel.entities.monitor.IncidentConfig;
import com.belrorel.entities.workflow.WorkFlowItem;
import com.belrorel.entities.workflow.WorkFlowListEntry;

import java.time.ZoneId;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * MonitorEventHandler for incidents raised by other monitor handlers.
 *
 * <p>Each incident is stored as an episode row; the handler opens, updates and closes episodes,
 * dispatches their fixes and reports the rows.
 */
public class IncidentHandler extends MonitorEventHandler {

  static Logger log = LoggerFactory.getLogger(IncidentHandler.class);

  private static IncidentHandler instance = null;

  // Fields in the episode map that are agent-internal only; they are removed from the data
  // read for the report.
  static final String[] LOCAL_ONLY_KEYS = {
    "resolved", "resolvedAt", "rebootFixDispatchedAt", "fixDispatchedAt",
    "fixAttempts", "lastBadAt", "closedAt", "closeReason", "uploadEndTime",
    "lastRebootFixAt"
  };

  /** Time of closing the episode. Local field, never sent to the platform. */
  static final String KEY_CLOSED_AT = "closedAt";

  /** Reason for closing the episode. Local field, never sent to the platform. */
  static final String KEY_CLOSE_REASON = "closeReason";

  /** Whether the episode is resolved. Local field. */
  static final String KEY_RESOLVED = "resolved";

  /** Time the episode was resolved. Local field. */
  static final String KEY_RESOLVED_AT = "resolvedAt";

  /** Time of the last bad reading seen outside the schedule. Local field. */
  static final String KEY_LAST_BAD_AT = "lastBadAt";

  /** Agent-side end time sent in the report; raised on every save. Local field. */
  static final String KEY_UPLOAD_END = "uploadEndTime";

  // ===== FIELD NAMES SENT TO THE PLATFORM =====

  /** Time of the episode state as sent to the platform. */
  static final String UPLOAD_STATE_AT = "agentStateAt";

  /** Time the agent closed the episode; 0 for an episode that is still open. */
  static final String UPLOAD_CLOSED_AT = "agentClosedAt";

  /** Reason for closing the episode as sent to the platform. Only when the episode is closed. */
  static final String UPLOAD_CLOSE_REASON = "agentCloseReason";

  /**
   * Time the last reboot/shutdown fix was dispatched. Written only on a reboot/shutdown fix and
   * carried over into a new episode by {@link #newEpisodeData}.
   */
  static final String KEY_LAST_REBOOT_FIX_AT = "lastRebootFixAt";

  /** Time the reboot/shutdown fix was dispatched for this episode. 0 or absent = not yet. */
  static final String KEY_REBOOT_FIX_DISPATCHED_AT = "rebootFixDispatchedAt";

  /** Time the non-reboot fix was dispatched for this episode. 0 or absent = not yet. */
  static final String KEY_FIX_DISPATCHED_AT = "fixDispatchedAt";

  /** How many times the fix was attempted in this episode. 0 or absent = none. Compared against
   *  {@link IncidentConfig.RemediationFlow#getMaxAttempts}. */
  static final String KEY_FIX_ATTEMPTS = "fixAttempts";

  // ---- Incident episode lifecycle ----
  //
  // One open episode per config version, and per eventId where the handler scopes episodes by
  // it. An episode closes when the condition recovers, when its quiet gap or window passes, or
  // when a newer episode supersedes it. The next bad event after a close opens a new episode.
  // The quiet gap is measured from the later of endTime and lastBadAt.

  /** Episode closed because the condition recovered. */
  static final String CLOSE_RECOVERED = "recovered";

  /** Episode closed on the agent because no new bad event arrived within the quiet gap. */
  static final String CLOSE_QUIET_GAP = "quiet_gap";

  /** Episode closed on the agent because its window ended. */
  static final String CLOSE_WINDOW_END = "window_end";

  /** Episode closed at the agent because a newer episode of the same identity exists. */
  static final String CLOSE_SUPERSEDED = "superseded";

  /** Marker in the row's {@code extraData} when the episode is closed at the agent. */
  static final String CLOSED_ROW_MARK = "closed";

  // ---- Closing incidents for a deleted or changed config ----
  //
  // When the config is deleted or changed, the old identifier receives no further events. The
  // agent closes such open episodes itself in closeEndedEpisodes.

  /** The config is no longer in the config list. */
  static final String CLOSE_CONFIG_REMOVED = "config_removed";

  /** The config id is still present, but under a new version. */
  static final String CLOSE_CONFIG_CHANGED = "config_changed";

  /**
   * Earliest time at which the device clock is taken to be set. An earlier reading means the
   * clock is not set and is not used for the time bookkeeping.
   */
  static final long CLOCK_FLOOR_MS = 1735689600000L;

  /** Prefs file of the apply times of config versions. */
  private static final String APPLIED_PREFS = "monitor_incident_applied";

  /** Prefs file of the reboot times per watchdog config. */
  private static final String REBOOT_PREFS = "monitor_incident_reboot";

  private static volatile AppliedVersions appliedStore;

  /** Marks that the store has been recorded across configs at least once. */
  private static final String APPLIED_INITIALIZED_KEY = "__initialized";

  /** Upper bound of the configured cooldown. */
  static final long MAX_COOLDOWN_MS = 30L * 24L * 60L * 60L * 1000L;

  /** Minimum time between two reboot-fix dispatches, and the uptime before a reboot fix. */
  static final long MIN_REBOOT_REDISPATCH_MS = 60L * 60L * 1000L;

  /** Minimum time between two non-reboot remediation dispatches. */
  static final long MIN_FIX_REDISPATCH_MS = 15L * 60L * 1000L;

  /** Lower bound of the cache size and the row cap of the incident table. */
  private static final int INCIDENT_MAX_ENTRIES = 500;

  /** Cap of the unsent rows when the unsent backlog is kept. */
  private static final int ROUTED_UNSENT_HARD_CAP = 5000;

  /** Row ids deleted per statement by the purge. */
  private static final int PURGE_BATCH = 500;

  /** Wait for the queued writes before a sweep or on start and stop. */
  private static final long SWEEP_WRITES_DRAIN_MS = 5000L;

  /** Wait for the queued writes before the synchronous write of a reboot fix. */
  private static final long DURABLE_WRITE_WAIT_MS = 3000L;

  static final Object DB_LOCK = new Object();

  /** Single daemon thread that writes the incident rows to the DB in order. */
  private static final ExecutorService DB_WRITER = Executors.newSingleThreadExecutor(runnable -> {
    // A daemon thread does not keep the process alive, so writes left in the queue at exit are
    // lost.
    Thread thread = new Thread(runnable, "incident-db");
    thread.setDaemon(true);
    return thread;
  });

  /** Event data of the rows read by the last report, by row id; compared on acknowledgement. */
  private volatile Map<String, String> reportedRows;

  /**
   * The map is created once, with double-checked locking on the volatile field.
   */
  private Map<String, String> reportedRows() {
    Map<String, String> rows = reportedRows;
    if (rows == null) {
      synchronized (this) {
        rows = reportedRows;
        if (rows == null) {
          rows = new ConcurrentHashMap<>();
          reportedRows = rows;
        }
      }
    }
    return rows;
  }

  /** Clamps the cooldown to the range 0..{@code MAX_COOLDOWN_MS}. */
  static long boundedCooldownMs(IncidentConfig config) {
    long cooldownMs = config != null ? config.getCooldownMS() : 0L;
    // Example: a negative cooldown gives 0, and 40 days gives 30 days.
    return Math.max(0L, Math.min(cooldownMs, MAX_COOLDOWN_MS));
  }

  // Default values of the event data fields.
  private static final int DEFAULT_FIXED = 0;
  private static final int DEFAULT_ACTIVATED = 0;

  /** Returns the shared handler, creating it and loading its cache on first use. */
  public static synchronized IncidentHandler get() {
    if (instance == null) {
      // Drain the previous handler's queued writes first, so the new cache loads them from the DB.
      awaitPendingWrites(SWEEP_WRITES_DRAIN_MS);
      instance = new IncidentHandler();

      instance.setEventConfig(null);
      instance.setEventType("incident");
      instance.setReportEvent(true);
      instance.loadToCache();
    }
    return instance;
  }

  @Override
  public void shutdown() {
    // Let the queued writes land before the handler is released.
    awaitPendingWrites(SWEEP_WRITES_DRAIN_MS);
    synchronized (IncidentHandler.class) {
      // Clear the shared handler only if it is still this one.
      if (instance == this) {
        instance = null;
      }
    }
    super.shutdown();
  }

  /**
   * Called when an incident is raised.
   *
   * <p>Finds the episode of the incident in the cache and either updates it, closes it and opens
   * a new one, or opens a first one. The fix is dispatched afterwards in {@link #activateIncident}.
   */
  @Override
  public synchronized void registerListener(HashMap<String, Object> incidentDetails) {

    IncidentConfig config = (IncidentConfig) incidentDetails.get("config");
    MonitorEventHandler event = (MonitorEventHandler) incidentDetails.get("event");
    String eventId = (String) incidentDetails.get("incidentId");

    // Without a handler the episode cannot be processed.
    if (event == null) {
      return;
    }

    String configIdentifier = getConfigIdentifier(config);

    // Snapshot of the cache: shutdown may release it concurrently.
    TimeSortedEventCache cache = this.cache;
    // A null cache means shutdown already ran, so the event is dropped.
    if (cache == null) {
      log.warn("incident: handler already shut down, event for {} dropped", configIdentifier);
      return;
    }

    // Apply time of this config version; the start of a new episode is not earlier.
    long appliedAt =
        config != null && config.getId() != null ? versionAppliedAt(configIdentifier, cache) : 0L;

    // Find the episode of this incident in the cache. Handlers that keep one episode per eventId
    // match the eventId as well.
    HashMap<String, Object> oldIncident = null;
    String eventIdField = eventId;
    if (event.episodePerEventId()) {
      oldIncident =
              cache.findByPartialId(
                  configIdentifier,
                  c -> {
                    Object data = c.get("data");
                    if (!(data instanceof Map)) return false;
                    return eventIdField != null
                        && eventIdField.equals(((Map<?, ?>) data).get("eventId"));
                  });
    } else {
      oldIncident = cache.findByPartialId(configIdentifier);
    }
    HashMap<String, Object> incidentData =
        (oldIncident != null) ? (HashMap<String, Object>) oldIncident.getOrDefault("data", new HashMap<String, Object>()) : new HashMap<String, Object>();

    long eventTimeMs = event.evaluateIncidentStartTime(config, incidentData);
    // No bad event: an episode without a window may be resolved by a good stored reading.
    if (eventTimeMs < 0) {
      long episodeWindowEnd =
          event.episodeWindowEndMs(config, Math.max(asLong(incidentData.get("startTime")), 1L));
      // A window end of 0 or less means the handler has no window. The start is passed as at least
      // 1 so an unset start still gives a positive value.
      if (episodeWindowEnd <= 0L && event.isLatestStoredEventGood(config)) {
        maybeResolvePrior(config, oldIncident, incidentData);
      }
      return;
    }
    // Outside the schedule the incident is not raised; the bad reading only keeps the quiet gap.
    if (!IncidentSchedule.isActive(config, now(), deviceZone())) {
      // The off-hours reading is recorded, and the method returns before the lines that raise an
      // incident or dispatch a fix.
      recordOffHoursBadReading(event, config, oldIncident, incidentData, incidentDetails);
      log.debug("incident: configId={} outside its schedule; not raised", config.getId());
      return;
    }

    // Lower bound of the start of a new episode of this config version.
    LongSupplier startFloor =
        () -> versionStartFloor(config, configIdentifier, appliedAt, event.episodePerEventId(),
            eventIdField, cache);

    try {
      String clientId = ConfigManager.get().getID();

      boolean haveOld = oldIncident != null && !oldIncident.isEmpty();
      long endedAtMs = haveOld ? endedAt(incidentData) : 0L;
      boolean isEnded = endedAtMs > 0L;
      long oldStart = asLong(incidentData.get("startTime"));
      long oldEnd = asLong(incidentData.get("endTime"));
      long quietGapMs = event.episodeQuietGapMs(config);
      long lastRecord = Math.max(oldEnd, asLong(incidentData.get(KEY_LAST_BAD_AT)));
      // A negative quiet gap turns the rule off, and so does an unset last record.
      boolean quietGapPassed =
          haveOld
              && !isEnded
              && quietGapMs >= 0
              && lastRecord > 0L
              && eventTimeMs > lastRecord + quietGapMs;
      long windowEndMs =
          haveOld && !isEnded && oldStart > 0L ? event.episodeWindowEndMs(config, oldStart) : -1L;
      boolean windowEnded = windowEndMs > 0L && eventTimeMs >= windowEndMs;
      boolean closedByRule = quietGapPassed || windowEnded;

      String oldEpisodeId = incidentData.get("eventId") instanceof String ? (String) incidentData.get("eventId") : null;
      // Both a positive start and a non-empty eventId are needed. With them, the incoming eventId
      // is replaced by the stored one below.
      boolean hasEpisodeIdentity = oldStart > 0L && oldEpisodeId != null && !oldEpisodeId.isEmpty();

      boolean isNewEpisode = false;
      // The start of the open episode is kept and not raised to the version floor.
      boolean keepStart = false;
      long startTimeMs;
      if (haveOld && !isEnded && !closedByRule) {
        if (hasEpisodeIdentity) {
          // The open episode keeps its own eventId and start.
          eventId = oldEpisodeId;
          startTimeMs = oldStart;
          keepStart = true;
        } else {
          if (oldStart > 0L) {
            // The open row takes this event only when both have the same eventId and either the
            // event time equals the start, or the event is older than the start while the version
            // floor is at or above it. Example: start 1000, event 900, floor 1200: the row is kept
            // and the event is folded in at start 1000. Event 1500, or another eventId: the old
            // row is closed as superseded.
            if ((eventTimeMs != oldStart
                    && (eventTimeMs >= oldStart || startFloor.getAsLong() < oldStart))
                || !Objects.equals(eventId, oldEpisodeId)) {
              // The open row cannot take this event: close it and continue on a copy.
              closeSupersededPrior(config, incidentData);
              // Work on a copy from here on: the map came from the cached old row, and editing it
              // in place would rewrite that row's data under the new start and key.
              incidentData = new HashMap<>(incidentData);
            } else {
              eventTimeMs = oldStart;
              keepStart = true;
            }
          }
          startTimeMs = eventTimeMs;
        }
      } else if (isEnded || closedByRule) {
        // Skip the write if a close time is already set, so the old row's recorded close is not
        // overwritten.
        if (closedByRule && asLong(incidentData.get(KEY_CLOSED_AT)) <= 0L) {
          HashMap<String, Object> endedOldIncident = new HashMap<>(incidentData);
          // Close at the window end or at the end of the quiet gap.
          long endMs = windowEnded ? windowEndMs : lastRecord + quietGapMs;
          markClosed(endedOldIncident, endMs, windowEnded ? CLOSE_WINDOW_END : CLOSE_QUIET_GAP);
          saveToDatabase(endedOldIncident, configIdentifier, getRowId(endedOldIncident));
        }
        // The new episode starts after the end of the old one.
        startTimeMs = Math.max(oldStart, isEnded ? endedAtMs : oldEnd) + 1L;
        if (eventTimeMs >= startTimeMs) {
          startTimeMs = eventTimeMs;
        }
        incidentData = newEpisodeData(incidentData);
        isNewEpisode = true;
      } else {
        startTimeMs = eventTimeMs;
      }
      if (!keepStart) {
        startTimeMs = Math.max(startTimeMs, startFloor.getAsLong());
      }

      // clear stale fields from previous episodes
      incidentData.remove(KEY_CLOSED_AT);
      incidentData.remove(KEY_CLOSE_REASON);
      incidentData.remove(KEY_RESOLVED);
      incidentData.remove(KEY_RESOLVED_AT);

      incidentData.put("eventId", eventId);
      incidentData.put("incidentConfigId", config.getId());
      // Store the config version used to create or update this event data.
      incidentData.put("incidentLastUpdated", config.getLastUpdated());
      incidentData.put("startTime", startTimeMs);
      incidentData.put("deviceId", clientId);
      incidentData.put("eventType", event.getEventType());
      // The key includes the start time, so an episode with a moved start gets a different key.
      incidentData.put("primary_key", clientId + "_" + configIdentifier + "_" + eventId + "_" + startTimeMs);

      long eventEnd = (long) incidentDetails.getOrDefault("endTime", now());
      if (eventEnd < startTimeMs) {
        eventEnd = startTimeMs;
      }
      // An older event does not move the end time of the same episode backwards.
      long endTimeMs = oldEnd;
      // An event for the same episode and start whose end is older than the stored end leaves
      // endTime unchanged. A new episode, a new row or a moved start always takes the event end.
      if (!haveOld || isNewEpisode || startTimeMs != oldStart || eventEnd >= oldEnd) {
        endTimeMs = eventEnd;
      }
      incidentData.put("endTime", endTimeMs);

      // Update duration. Used in incident event evaluation and reports.
      incidentData.put("duration", endTimeMs - startTimeMs);

      collectMetadata(incidentData);

      // Reset the per-episode state for a new episode or a changed start.
      if (!haveOld || isNewEpisode || ((Long) oldIncident.get("time")).longValue() != startTimeMs) {
        incidentData.remove(KEY_FIX_ATTEMPTS);
        incidentData.remove(KEY_REBOOT_FIX_DISPATCHED_AT);
        incidentData.remove(KEY_LAST_BAD_AT);
        incidentData.remove(KEY_UPLOAD_END);
        incidentData.put("fixed", DEFAULT_FIXED);
        incidentData.put("activated", DEFAULT_ACTIVATED);
        incidentData.put("activationTime", 0L);
        createAggregatedData(incidentData);
      }
    } catch (Exception e) {
      log.error("Error while handle event", e);
    } finally {
      // This runs even when the update above threw, so the incident is still activated and saved
      // with whatever fields were already set.
      activateIncident(event, config, incidentData, incidentDetails);
    }

  }

  /** Activates the incident and runs remediation. */
  public void activateIncident(MonitorEventHandler event, IncidentConfig config, HashMap<String, Object> incidentData, HashMap<String, Object> incidentDetails) {
      String configIdentifier = getConfigIdentifier(config);
      if (activateIncident(config, asLong(incidentData.get("activationTime")))) {

        Object activationTime = incidentData.get("activationTime");
        Object activated = incidentData.get("activated");
        incidentData.put("activationTime", now());
        incidentData.put("activated", (int) asLong(incidentData.get("activated")) + 1);

        if (event.isFixSuppressed(incidentDetails)) {
          log.info("Incident activated, message and fix suppressed: {}", configIdentifier);
        } else if (hasRebootOrShutdown(config.getWorkFlowItem())) {
          if (rebootFixAlreadyDispatched(incidentData)) {
            // A reboot was already dispatched for this episode.
            log.info("incident: reboot/shutdown fix already dispatched this episode; skipped (configId={})",
                config.getId());
          } else if (rebootFixThrottled(config, incidentData)) {
            // The last reboot of the episode or of the saved watchdog time is within the window.
            log.info("incident: reboot/shutdown fix {}ms ago, within {}ms; skipped (configId={})",
                now() - lastRealRebootAt(config, incidentData, now()), rebootWindowMs(config), config.getId());
          } else if (rebootHeldAfterBoot()) {
            // Too soon after boot: undo the activation so a later pass retries it.
            restore(incidentData, "activationTime", activationTime);
            restore(incidentData, "activated", activated);
            log.info("incident: reboot/shutdown fix held, uptime {}ms < {}ms after boot; retried after it (configId={})",
                uptimeMs(), MIN_REBOOT_REDISPATCH_MS, config.getId());
          } else {
            incidentData.put("fixed", (int) asLong(incidentData.get("fixed")) + 1);
            // Record the reboot before it is asked for, and write it durably first.
            incidentData.put(KEY_REBOOT_FIX_DISPATCHED_AT, now());
            incidentData.put(KEY_LAST_REBOOT_FIX_AT, incidentData.get(KEY_REBOOT_FIX_DISPATCHED_AT));
            saveWatchdogRebootAt(config, asLong(incidentData.get(KEY_REBOOT_FIX_DISPATCHED_AT)));
            incidentData.put(KEY_FIX_ATTEMPTS, fixAttempts(incidentData) + 1);
            saveIncidentDurable(incidentData, configIdentifier, getRowId(incidentData));
            event.runFix(config, fixed -> recordFixResult(incidentData, configIdentifier, fixed), incidentDetails);
          }
        } else if (!MonitorEventHandler.hasFixAction(config.getWorkFlowItem(), config.getMessage())) {
          log.debug("incident: no workflow and no message for configId={}; no fix to dispatch", config.getId());
        } else if (remediationAttemptsExhausted(config, incidentData)) {
          log.info("incident: remediation attempts exhausted ({} of {}); skipped (configId={})",
              fixAttempts(incidentData), maxRemediationAttempts(config), config.getId());
        } else if (fixDispatchThrottled(config, incidentData)) {
          log.info("incident: fix dispatched {}ms ago, within throttle window; skipped (configId={})",
              now() - fixDispatchedAt(incidentData), config.getId());
        } else {
          incidentData.put(KEY_FIX_DISPATCHED_AT, now());
          incidentData.put(KEY_FIX_ATTEMPTS, fixAttempts(incidentData) + 1);
          saveToDatabase(incidentData, configIdentifier, getRowId(incidentData));
          event.runFix(config, fixed -> recordFixResult(incidentData, configIdentifier, fixed), incidentDetails);
        }

        log.debug("Incident activated.");
      } else {
        log.debug("Incident not activated (within active duration window).");
      }

      // Every call ends with a save, including when the incident was not activated, so the updated
      // times always reach the row.
      saveToDatabase(incidentData, configIdentifier, getRowId(incidentData));
  }

  /** Closes the open episode as recovered, at no earlier than its start time. */
  void maybeResolvePrior(IncidentConfig config, HashMap<String, Object> oldIncident,
      HashMap<String, Object> incidentData) {
    try {
      if (oldIncident == null || oldIncident.isEmpty() || endedAt(incidentData) > 0L) {
        return;
      }
      Object start = incidentData.getOrDefault("startTime", 0L);
      long startTime = start instanceof Number ? ((Number) start).longValue() : 0L;
      // The close time is never earlier than the start.
      markClosed(incidentData, Math.max(now(), startTime), CLOSE_RECOVERED);
      saveToDatabase(incidentData, getConfigIdentifier(config), getRowId(incidentData));
    } catch (Exception ex) {
      log.warn("incident: maybeResolvePrior failed (swallowed) configId={}",
          incidentData != null ? incidentData.get("incidentConfigId") : null, ex);
    }
  }

  /** Writes the remediation result back to the episode. */
  void recordFixResult(HashMap<String, Object> incidentData, String configIdentifier, int fixed) {
    synchronized (this) {
      String rowId = getRowId(incidentData);
      // The callback may run after the episode map was replaced in the cache. When the cache holds
      // a map for this row, the count is added to that map instead.
      HashMap<String, Object> row = cache != null ? cache.get(rowId) : null;
      if (row != null && row.get("data") instanceof HashMap) {
        incidentData = (HashMap<String, Object>) row.get("data");
      }
      incidentData.put("fixed", (int) asLong(incidentData.get("fixed")) + fixed);
      saveToDatabase(incidentData, configIdentifier, rowId);
    }
  }

  /** Closes a copy of an open episode that a new episode supersedes. */
  void closeSupersededPrior(IncidentConfig config, HashMap<String, Object> prior) {
    HashMap<String, Object> endedOldIncident = new HashMap<>(prior);
    // The close time is not earlier than the end time already recorded.
    long endMs = Math.max(now(), asLong(prior.get("endTime")));
    markClosed(endedOldIncident, endMs, CLOSE_SUPERSEDED);
    saveToDatabase(endedOldIncident, getConfigIdentifier(config), getRowId(endedOldIncident));
  }

  /**
   * Closes the open episodes at the agent whose conditions have ended: recovered, window ended,
   * quiet gap passed, or config changed or removed. Rows whose last DB write was lost are saved
   * again.
   *
   * @param configs the current configs, {@code null} if unknown
   * @param handlers monitor handlers by event type
   */
  public synchronized void closeEndedEpisodes(
      List<IncidentConfig> configs, Map<String, MonitorEventHandler> handlers) {
    if (cache == null) {
      return;
    }
    recordAppliedVersions(configs, cache);
    // Drain the writer before reading the DB. Otherwise rows still queued would look missing below
    // and be saved again.
    awaitPendingWrites(SWEEP_WRITES_DRAIN_MS);
    List<HashMap<String, Object>> rows = cache.getAllByRowId();
    // Also walk the stored rows: open episodes may live only in the DB.
    Map<String, Monitor> stored = new HashMap<>();
    try {
      List<Monitor> recent =
          new ArrayList<>(getLocalDB().getRecentEntries(getEventType(), INCIDENT_MAX_ENTRIES));
      recent.addAll(getLocalDB().getOpenByType(getEventType(), CLOSED_ROW_MARK));
      for (Monitor row : recent) {
        if (stored.containsKey(row.rowId)) {
          continue;
        }
        stored.put(row.rowId, row);
        if (!cache.containsRowId(row.rowId)) {
          HashMap<String, Object> event = new HashMap<>();
          event.put("id", row.rowId);
          event.put("data", JsonTools.get().StrToObj(row.eventData, HashMap.class));
          rows.add(event);
        }
      }
    } catch (Exception ex) {
      log.warn("incident: the DB rows were not read for closing (swallowed)", ex);
      stored = null;
    }
    Map<String, IncidentConfig> byIdentifier = new HashMap<>();
    Set<String> configuredIds = new HashSet<>();
    for (IncidentConfig config : configs != null ? configs : new ArrayList<IncidentConfig>()) {
      if (config == null || config.getId() == null) {
        continue;
      }
      byIdentifier.put(getConfigIdentifier(config), config);
      configuredIds.add(config.getId());
    }
    long now = now();
    for (HashMap<String, Object> row : rows) {
      try {
        if (!(row.get("data") instanceof HashMap) || !(row.get("id") instanceof String)) {
          continue;
        }
        HashMap<String, Object> data = (HashMap<String, Object>) row.get("data");
        String rowId = (String) row.get("id");
        Object incidentConfigId = data.get("incidentConfigId");
        if (!(incidentConfigId instanceof String) || asLong(data.get("startTime")) <= 0L) {
          continue;
        }
        String identifier = configIdentifierOf(data);
        if (asLong(data.get(KEY_CLOSED_AT)) > 0L) {
          Monitor indexed = stored != null ? stored.get(rowId) : null;
          // The stored row is still open while the cached episode is closed: write it again.
          if (indexed != null && !CLOSED_ROW_MARK.equals(indexed.extraData)) {
            saveToDatabase(data, identifier, rowId);
            log.warn("incident: episode {} saved again; its last DB write was lost", rowId);
          }
          continue;
        } else if (stored != null && stored.get(rowId) == null) {
          saveToDatabase(data, identifier, rowId);
          log.warn("incident: episode {} saved again; its last DB write was lost", rowId);
        }
        IncidentConfig config = byIdentifier.get(identifier);
        long endMs;
        String reason;
        if (Boolean.TRUE.equals(data.get(KEY_RESOLVED))) {
          // Resolved without a close time: close it at its resolve time.
          endMs = Math.max(asLong(data.get(KEY_RESOLVED_AT)), asLong(data.get("startTime")));
          reason = CLOSE_RECOVERED;
        } else if (config != null) {
          MonitorEventHandler closeHandler = handlers.get(config.getEventType());
          long windowEndMs = closeHandler != null
              ? closeHandler.episodeWindowEndMs(config, asLong(data.get("startTime"))) : 0L;
          if (windowEndMs > 0L) {
            if (now < windowEndMs) {
              continue;
            }
            endMs = windowEndMs;
            reason = CLOSE_WINDOW_END;
          } else {
            long gap = closeHandler != null ? closeHandler.episodeQuietGapMs(config) : -1L;
            long lastSeen = Math.max(asLong(data.get("endTime")), asLong(data.get(KEY_LAST_BAD_AT)));
            if (closeHandler != null && data.get("eventId") instanceof String) {
              // Events not yet routed into the episode count as sightings too.
              lastSeen = Math.max(lastSeen, closeHandler.latestEventTime((String) data.get("eventId")));
            }
            if (gap < 0L || lastSeen <= 0L) {
              continue;
            }
            endMs = lastSeen + gap;
            if (endMs >= now) {
              continue;
            }
            reason = CLOSE_QUIET_GAP;
          }
        } else if (configs != null) {
          // The config version is gone: the id was either changed or removed.
          endMs = Math.max(now, asLong(data.get("endTime")));
          reason = configuredIds.contains(incidentConfigId) ? CLOSE_CONFIG_CHANGED : CLOSE_CONFIG_REMOVED;
        } else {
          // Without the config list a missing config proves nothing.
          continue;
        }
        markClosed(data, endMs, reason);
        saveToDatabase(data, identifier, (String) row.get("id"));
        log.info("incident: episode {} closed by the agent ({})", row.get("id"), reason);
      } catch (Exception ex) {
        // Continue with the rest. The episode is checked again in the next pass.
        log.warn("incident: closing ended episode {} failed (swallowed)", row.get("id"), ex);
      }
    }
    // Runs after the close pass, so the maps already marked closed above count as ended there.
    closeSupersededDuplicates(rows, byIdentifier, handlers, now);
  }

  /** Closes every open row of an episode identity except its newest row. */
  private void closeSupersededDuplicates(
      List<HashMap<String, Object>> rows,
      Map<String, IncidentConfig> byIdentifier,
      Map<String, MonitorEventHandler> handlers,
      long now) {
    // The identity is the config version, and also the eventId when the handler scopes episodes
    // by it or is unknown.
    Map<String, List<HashMap<String, Object>>> openRows = new HashMap<>();
    for (HashMap<String, Object> row : rows) {
      try {
        if (!(row.get("data") instanceof HashMap) || !(row.get("id") instanceof String)) {
          continue;
        }
        HashMap<String, Object> data = (HashMap<String, Object>) row.get("data");
        if (!(data.get("incidentConfigId") instanceof String) || asLong(data.get("startTime")) <= 0L) {
          continue;
        }
        String identity = configIdentifierOf(data);
        IncidentConfig identityConfig = byIdentifier.get(identity);
        if (identityConfig == null) {
          continue;
        }
        MonitorEventHandler identityHandler = handlers != null
            ? handlers.get(identityConfig.getEventType()) : null;
        if (identityHandler == null || identityHandler.episodePerEventId()) {
          // If the handler is unknown, rows are also split by eventId, so rows with different
          // eventIds are not closed against each other.
          identity = identity + "|" + data.get("eventId");
        }
        List<HashMap<String, Object>> episodes = openRows.get(identity);
        if (episodes == null) {
          episodes = new ArrayList<>();
          openRows.put(identity, episodes);
        }
        episodes.add(row);
      } catch (Exception ex) {
        log.warn("incident: duplicate check of row {} failed (swallowed)", row.get("id"), ex);
      }
    }
    for (List<HashMap<String, Object>> episodes : openRows.values()) {
      if (episodes.size() < 2) {
        continue;
      }
      HashMap<String, Object> newest = null;
      for (HashMap<String, Object> row : episodes) {
        if (newest == null || isNewerEpisodeRow(row, newest)) {
          newest = row;
        }
      }
      for (HashMap<String, Object> row : episodes) {
        // Groups also hold closed rows. When the newest row of an identity is closed, every older
        // open row is still closed as superseded.
        if (row == newest || endedAt((Map<String, Object>) row.get("data")) > 0L) {
          continue;
        }
        try {
          HashMap<String, Object> data = (HashMap<String, Object>) row.get("data");
          String rowId = (String) row.get("id");
          long endMs = Math.max(now, asLong(data.get("endTime")));
          markClosed(data, endMs, CLOSE_SUPERSEDED);
          saveToDatabase(data, configIdentifierOf(data), rowId);
          log.info("incident: episode {} closed by the agent ({}; newer open row {})",
              rowId, CLOSE_SUPERSEDED, newest.get("id"));
        } catch (Exception ex) {
          log.warn("incident: closing duplicate {} failed (swallowed)", row.get("id"), ex);
        }
      }
    }
  }

  /** Whether row {@code a} is newer than row {@code b}: later start, then greater row id. */
  private static boolean isNewerEpisodeRow(
      HashMap<String, Object> a, HashMap<String, Object> b) {
    long startA = asLong(((Map<String, Object>) a.get("data")).get("startTime"));
    long startB = asLong(((Map<String, Object>) b.get("data")).get("startTime"));
    return startA > startB
        || (startA == startB && String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id"))) > 0);
  }

  /**
   * A bad reading outside the schedule raises nothing, but it moves {@code lastBadAt} of the open
   * episode forward so its quiet gap does not pass.
   */
  void recordOffHoursBadReading(
      MonitorEventHandler event,
      IncidentConfig config,
      HashMap<String, Object> oldIncident,
      HashMap<String, Object> incidentData,
      HashMap<String, Object> incidentDetails) {
    if (oldIncident == null
        || oldIncident.isEmpty()
        || endedAt(incidentData) > 0L
        || event.episodeQuietGapMs(config) < 0L) {
      return;
    }
    long reportedEnd = asLong(incidentDetails.getOrDefault("endTime", now()));
    if (reportedEnd > asLong(incidentData.get(KEY_LAST_BAD_AT))) {
      incidentData.put(KEY_LAST_BAD_AT, reportedEnd);
      saveToDatabase(incidentData, getConfigIdentifier(config), getRowId(incidentData));
    }
  }

  long now() {
    return System.currentTimeMillis();
  }

  /** The zone in which the schedule is judged. */
  ZoneId deviceZone() {
    return ZoneId.systemDefault();
  }

  /** The attempt budget for an episode; 0 means no limit. */
  static int maxRemediationAttempts(IncidentConfig config) {
    Integer max = config != null ? config.getRemediation() != null
        ? config.getRemediation().getMaxAttempts() : null : null;
    // A missing, zero or negative budget means no limit.
    return max != null && max > 0 ? max : 0;
  }

  static int fixAttempts(HashMap<String, Object> incidentData) {
    Object value = incidentData != null ? incidentData.get(KEY_FIX_ATTEMPTS) : null;
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  /** Whether the episode already spent every allowed remediation attempt. */
  boolean remediationAttemptsExhausted(
      IncidentConfig config, HashMap<String, Object> incidentData) {
    int max = maxRemediationAttempts(config);
    // The budget applies only when the workflow has entries.
    return max > 0
        && MonitorEventHandler.hasWorkflowEntries(config.getWorkFlowItem())
        && fixAttempts(incidentData) >= max;
  }

  // ---- Episode lifecycle ----

  /** Marks the episode closed with the given time and reason, and resolved at the same time. */
  static void markClosed(HashMap<String, Object> data, long closedAt, String reason) {
    data.put(KEY_CLOSED_AT, closedAt);
    data.put(KEY_CLOSE_REASON, reason);
    data.put(KEY_RESOLVED, true);
    data.put(KEY_RESOLVED_AT, closedAt);
  }

  /** Closing time of the episode. 0 means the episode accepts new events. */
  static long endedAt(Map<String, Object> data) {
    if (data == null) {
      return 0L;
    }
    long closedAt = asLong(data.get(KEY_CLOSED_AT));
    if (closedAt > 0L) {
      return closedAt;
    }
    if (Boolean.TRUE.equals(data.get(KEY_RESOLVED))) {
      // Resolved without a close time: ended at the resolve time, not before its start.
      return Math.max(asLong(data.get(KEY_RESOLVED_AT)),
          Math.max(asLong(data.get("startTime")), 1L));
    }
    return 0L;
  }

  private static long asLong(Object value) {
    return value instanceof Number ? ((Number) value).longValue() : 0L;
  }

  /** The agent-private fields that carry over from an ended episode into the new one. */
  static HashMap<String, Object> newEpisodeData(HashMap<String, Object> endedEpisode) {
    HashMap<String, Object> data = new HashMap<>();
    Object pendingFix = endedEpisode.get(KEY_FIX_DISPATCHED_AT);
    if (pendingFix != null) {
      // Only the fix stamp and the last reboot time carry over. The non-reboot throttle and the
      // reboot throttle span episodes, while attempts and activations start at zero.
      data.put(KEY_FIX_DISPATCHED_AT, pendingFix);
    }
    // The last reboot is kept so the reboot throttle holds across episodes.
    long lastReboot = Math.max(asLong(endedEpisode.get(KEY_LAST_REBOOT_FIX_AT)),
        asLong(endedEpisode.get(KEY_REBOOT_FIX_DISPATCHED_AT)));
    if (lastReboot > 0L) {
      data.put(KEY_LAST_REBOOT_FIX_AT, lastReboot);
    }
    return data;
  }

  /** When the last reboot or shutdown fix was dispatched for the episode. 0 = never. */
  long lastRebootFixAt(HashMap<String, Object> incidentData) {
    return incidentData == null ? 0L : asLong(incidentData.get(KEY_LAST_REBOOT_FIX_AT));
  }

  /**
   * The span within which a reboot fix is not dispatched again. It is not shorter than
   * {@link #MIN_REBOOT_REDISPATCH_MS}.
   */
  static long rebootWindowMs(IncidentConfig config) {
    // Example: cooldown 10 minutes gives 1 hour, and cooldown 2 hours gives 2 hours.
    return Math.max(boundedCooldownMs(config), MIN_REBOOT_REDISPATCH_MS);
  }

  /** Whether the device booted less than {@link #MIN_REBOOT_REDISPATCH_MS} ago. */
  boolean rebootHeldAfterBoot() {
    return uptimeMs() < MIN_REBOOT_REDISPATCH_MS;
  }

  /**
   * Whether a reboot fix of the episode or of the saved watchdog time lies within the reboot
   * window. An unset clock throttles nothing.
   */
  boolean rebootFixThrottled(IncidentConfig config, HashMap<String, Object> incidentData) {
    long now = now();
    // Before CLOCK_FLOOR_MS the clock is taken as unset, and no reboot is throttled.
    if (now < CLOCK_FLOOR_MS) {
      return false;
    }
    long last = lastRealRebootAt(config, incidentData, now);
    // Example: cooldown 10 minutes with a reboot 30 minutes ago gives a one-hour window, so the
    // fix is throttled.
    return last > 0L && (now - last) < rebootWindowMs(config);
  }

  private long lastRealRebootAt(
      IncidentConfig config, HashMap<String, Object> incidentData, long now) {
    long episode = realStamp(lastRebootFixAt(incidentData), now);
    long saved = realStamp(watchdogLastRebootAt(config), now);
    return Math.max(episode, saved);
  }

  /** Puts the previous value back, or removes the key when there was none. */
  private static void restore(HashMap<String, Object> data, String key, Object previous) {
    if (previous == null) {
      data.remove(key);
      return;
    }
    data.put(key, previous);
  }

  /** Time since boot. */
  long uptimeMs() {
    return SystemClock.elapsedRealtime();
  }

  long watchdogLastRebootAt(IncidentConfig config) {
    try {
      if (config == null || config.getId() == null) {
        return 0L;
      }
      return Manager.get().appContext
          .getSharedPreferences(REBOOT_PREFS, Context.MODE_PRIVATE)
          .getLong(config.getId(), 0L);
    } catch (Throwable ex) {
      return 0L;
    }
  }

  void saveWatchdogRebootAt(IncidentConfig config, long now) {
    try {
      if (config == null || config.getId() == null) {
        return;
      }
      Manager.get().appContext
          .getSharedPreferences(REBOOT_PREFS, Context.MODE_PRIVATE)
          .edit().putLong(config.getId(), now).commit();
    } catch (Throwable ex) {
      log.warn("incident: could not save the reboot time of watchdog {}", config.getId(), ex);
    }
  }

  private static volatile Object appliedStoreContext;

  private static final Object APPLIED_LOCK = new Object();

  /** The apply-time store. */
  interface AppliedVersions {
    Long get(String configIdentifier);

    void put(String configIdentifier, long appliedAt);

    /** Removes every stored identifier not in the set. */
    void retainOnly(Set<String> configIdentifiers);

    boolean initialized();

    void markInitialized();
  }

  /** The prefs-backed store. */
  static final class PrefsAppliedVersions implements AppliedVersions {
    private final SharedPreferences prefs;

    PrefsAppliedVersions(SharedPreferences prefs) {
      this.prefs = prefs;
    }

    @Override
    public Long get(String identifier) {
      synchronized (APPLIED_LOCK) {
        return prefs.contains(identifier) ? prefs.getLong(identifier, 0L) : null;
      }
    }

    @Override
    public void put(String identifier, long appliedAt) {
      synchronized (APPLIED_LOCK) {
        prefs.edit().putLong(identifier, appliedAt).apply();
      }
    }

    @Override
    public void retainOnly(Set<String> identifiers) {
      synchronized (APPLIED_LOCK) {
        SharedPreferences.Editor edit = prefs.edit();
        boolean dirty = false;
        // The keys are copied before the removals are queued on the editor.
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
          if (!APPLIED_INITIALIZED_KEY.equals(key) && !identifiers.contains(key)) {
            edit.remove(key);
            dirty = true;
          }
        }
        if (dirty) {
          edit.apply();
        }
      }
    }

    @Override
    public boolean initialized() {
      synchronized (APPLIED_LOCK) {
        return prefs.getBoolean(APPLIED_INITIALIZED_KEY, false);
      }
    }

    @Override
    public void markInitialized() {
      synchronized (APPLIED_LOCK) {
        if (!prefs.getBoolean(APPLIED_INITIALIZED_KEY, false)) {
          prefs.edit().putBoolean(APPLIED_INITIALIZED_KEY, true).apply();
        }
      }
    }
  }

  AppliedVersions appliedVersions() {
    return prefsAppliedVersions();
  }

  private static AppliedVersions prefsAppliedVersions() {
    try {
      Context ctx = Manager.get().appContext;
      AppliedVersions store = appliedStore;
      // The store is reused only for the same context object. A new context builds a new store.
      if (store != null && appliedStoreContext == ctx) {
        // Cached store of the current context.
        return store;
      }
      SharedPreferences prefs =
          ctx.getSharedPreferences(APPLIED_PREFS, Context.MODE_PRIVATE);
      if (prefs == null) {
        return null;
      }
      synchronized (APPLIED_LOCK) {
        store = new PrefsAppliedVersions(prefs);
        appliedStore = store;
        appliedStoreContext = ctx;
        return store;
      }
    } catch (Throwable ex) {
      // No context: no apply-time store.
      return null;
    }
  }

  /** Forgets all recorded apply times and marks the store initialized. */
  public static void forgetAppliedVersions() {

    try {
      AppliedVersions store = prefsAppliedVersions();
      if (store != null) {
        synchronized (APPLIED_LOCK) {
          // An empty set clears every apply time. Marking the store initialized means the next
          // unknown version is stamped with now.
          store.retainOnly(new HashSet<>());
          store.markInitialized();
        }
      }
    } catch (Exception ex) {
      log.warn("incident: apply times not cleared (swallowed)", ex);
    }
  }

  /**
   * Apply time of the config version, recorded on first sight. Returns {@code 0} when there is
   * no store or the time cannot be read.
   */
  long versionAppliedAt(String configIdentifier, TimeSortedEventCache cache) {
    try {
      AppliedVersions store = appliedVersions();
      if (store == null) {
        return 0L;
      }
      long now = now();
      synchronized (APPLIED_LOCK) {
        Long stamped = store.get(configIdentifier);
        // An unset clock neither stores nor corrects a time.
        if (now < CLOCK_FLOOR_MS) {
          // With the clock before CLOCK_FLOOR_MS, nothing is stored or lowered. A stored time is
          // returned as it is, and a missing one gives 0.
          return stamped != null ? stamped : 0L;
        }
        if (stamped == null) {
          // Before the store is initialized an unknown version gets no floor.
          stamped = store.initialized() ? Long.valueOf(now) : Long.valueOf(0L);
          store.put(configIdentifier, stamped);
        } else if (stamped > now) {
          // A stored time in the future is lowered to now.
          stamped = now;
          store.put(configIdentifier, stamped);
        }
        return stamped;
      }
    } catch (Exception ex) {
      log.warn("incident: apply time of {} not read (no floor)", configIdentifier, ex);
      return 0L;
    }
  }

  /**
   * The floor of the start time of a new episode of this config version: the apply time, and
   * after the close of every ended episode of another version of the same config (and the same
   * eventId when episodes are per eventId), bounded by now.
   */
  long versionStartFloor(
      IncidentConfig config, String configIdentifier, long appliedAt, boolean perEventId, String eventId,
      TimeSortedEventCache cache) {
    long floor = Math.max(appliedAt, 0L);
    try {
      String configId = config != null ? config.getId() : null;
      if (configId == null || cache == null) {
        return floor;
      }
      for (HashMap<String, Object> row : cache.getAllByRowId()) {
        if (!(row.get("data") instanceof HashMap)) {
          continue;
        }
        HashMap<String, Object> data = (HashMap<String, Object>) row.get("data");
        // Only rows of the same config id under another version count. Rows of this version, of
        // other configs, or of another eventId in per-eventId mode are skipped.
        if (!configId.equals(data.get("incidentConfigId"))
            || configIdentifier.equals(configIdentifierOf(data))
            || (perEventId && !Objects.equals(eventId, data.get("eventId")))) {
          continue;
        }
        long ended = endedAt(data);
        if (ended > 0L) {
          // The floor is one past the close of the other version's episode, capped at now.
          // Example: closed at 20_000 with now at 30_000 gives 20_001. Closed at 40_000 gives
          // 30_000.
          floor = Math.max(floor, Math.min(ended + 1L, now()));
        }
      }
    } catch (Exception ex) {
      log.warn("incident: close floor of {} not read (swallowed)", configIdentifier, ex);
    }
    return floor;
  }

  /** Records the apply time of every configured version and drops the versions no longer listed. */
  void recordAppliedVersions(List<IncidentConfig> configs, TimeSortedEventCache cache) {
    try {
      AppliedVersions store = appliedVersions();
      // With no store or an unset clock, nothing is recorded or pruned, and the store is not
      // marked initialized.
      if (store == null || now() < CLOCK_FLOOR_MS) {
        return;
      }
      synchronized (APPLIED_LOCK) {
        if (configs != null) {
          Set<String> identifiers = new HashSet<>();
          for (IncidentConfig config : configs) {
            if (config == null || config.getId() == null) {
              continue;
            }
            String id = getConfigIdentifier(config);
            identifiers.add(id);
            // Java monitors are reentrant, so taking APPLIED_LOCK again inside this call does not
            // block.
            versionAppliedAt(id, cache);
          }
          // Identifiers of versions no longer listed are dropped. The initialized marker always
          // stays.
          store.retainOnly(identifiers);
        }
        // Runs even when configs is null, so versions seen from then on get a floor.
        store.markInitialized();
        return;
      }
    } catch (Exception ex) {
      log.warn("incident: apply times not recorded (swallowed)", ex);
    }
  }

  /** Whether a reboot fix was already dispatched for this episode. */
  boolean rebootFixAlreadyDispatched(HashMap<String, Object> incidentData) {
    Object dispatchedAt = incidentData == null ? null
        : incidentData.getOrDefault(KEY_REBOOT_FIX_DISPATCHED_AT, 0L);
    return (dispatchedAt instanceof Number ? ((Number) dispatchedAt).longValue() : 0L) > 0L;
  }

  /** The time the non-reboot fix was last dispatched for this episode, or 0 if never. */
  long fixDispatchedAt(HashMap<String, Object> incidentData) {
    Object dispatchedAt = incidentData == null ? null
        : incidentData.getOrDefault(KEY_FIX_DISPATCHED_AT, 0L);
    return dispatchedAt instanceof Number ? ((Number) dispatchedAt).longValue() : 0L;
  }

  /** Whether this episode's non-reboot fix is still in its throttle window. */
  boolean fixDispatchThrottled(IncidentConfig config, HashMap<String, Object> incidentData) {
    long dispatched = fixDispatchedAt(incidentData);
    if (dispatched <= 0L) {
      return false;
    }
    long windowMs = Math.max(boundedCooldownMs(config), MIN_FIX_REDISPATCH_MS);
    long now = now();
    // A stamp in the future does not throttle.
    return dispatched <= now && (now - dispatched) < windowMs;
  }

  /**
   * Stores the incident data before a reboot fix: queues the write, writes synchronously when the
   * queue does not drain in time, and checkpoints the WAL.
   */
  void saveIncidentDurable(
      HashMap<String, Object> incidentData, String metricValue, String rowId) {
    saveToDatabase(incidentData, metricValue, rowId);
    // If the queue did not drain in time, the row is also written on this thread so it is in the
    // DB before the fix runs.
    if (!awaitPendingWrites(DURABLE_WRITE_WAIT_MS)) {
      try {
        long startTime = (long) incidentData.getOrDefault("startTime", now());
        writeRow(incidentRow(rowId, incidentData,
            StringUtils.isNotEmpty(metricValue) ? metricValue : getLatestValue(), startTime));
      } catch (Exception ex) {
        log.warn("incident: durable synchronous save failed before reboot rowId={}", rowId, ex);
      }
    }
    try {
      // A FULL checkpoint moves committed WAL frames into the main file. A failure is only logged,
      // and the fix still runs.
      checkpointMonitorDb();
    } catch (Exception ex) {
      log.warn("incident: WAL checkpoint before reboot failed; marker may not survive", ex);
    }
  }

  /** Raises {@link #KEY_UPLOAD_END} past {@code endTime} and its previous value on every save. */
  @Override
  public synchronized void saveToDatabase(HashMap<String, Object> eventData, String metricValue,
      String rowId) {
    long endTime = asLong(eventData.get("endTime"));
    // The upload end always rises by at least 1 on each save. Example: endTime 5000 with no
    // previous value gives 5001, and the next save with the same endTime gives 5002. The stored
    // JSON therefore differs after every save, which is what makes the unchanged check in
    // markReported fail for a row saved after the report read it.
    eventData.put(KEY_UPLOAD_END,
        Math.max(endTime, asLong(eventData.get(KEY_UPLOAD_END))) + 1L);
    super.saveToDatabase(eventData, metricValue, rowId);
  }

  @Override
  protected void persist(String rowId, HashMap<String, Object> eventData,
      String metricValue, long startTime) {
    Monitor row;
    try {
      row = incidentRow(rowId, eventData, metricValue, startTime);
    } catch (Exception ex) {
      log.warn("incident: row {} not saved to the DB", rowId, ex);
      return;
    }
    DB_WRITER.execute(() -> {
      try {
        writeRow(row);
        log.debug("incident: saved row {}", rowId);
      } catch (Exception ex) {
        log.warn("incident: DB write of row {} failed", rowId, ex);
      }
    });
  }

  /** Episode as a DB row; a closed episode carries {@link #CLOSED_ROW_MARK}. */
  private Monitor incidentRow(String rowId, HashMap<String, Object> eventData,
      String metricValue, long startTime) throws Exception {
    // The closed mark is what the DB queries use to tell open rows from closed ones. Only a
    // positive closedAt sets it.
    String extraData = asLong(eventData.get(KEY_CLOSED_AT)) > 0L ? CLOSED_ROW_MARK : null;
    return new Monitor(rowId, JsonTools.get().toPrityJson(eventData), getEventType(),
        metricValue, 0L, false, extraData, startTime);
  }

  /** Inserts a row and trims the table; open episodes are never deleted. */
  void writeRow(Monitor row) {
    // Insert and trim share DB_LOCK with the purge, so a trim never runs in the middle of a purge.
    synchronized (DB_LOCK) {
      MonitorDao db = getLocalDB();
      db.insert(row);
      // With the backlog kept, sent rows are trimmed to 500 and unsent rows to 5000. Otherwise
      // only sent, closed rows above 500 go. Open rows are kept in both cases.
      if (MonitorManager.get().keepsUnsentBacklog(getEventType())) {
        // Sent rows are trimmed to the cap, unsent rows to the hard cap.
        db.deleteOldestSentKeepingOpen(getEventType(), CLOSED_ROW_MARK, INCIDENT_MAX_ENTRIES);
        db.deleteOldestUnsentAboveHardCapKeepingOpen(
            getEventType(), CLOSED_ROW_MARK, ROUTED_UNSENT_HARD_CAP);
      } else {
        db.deleteOldestKeepingUnsentAndOpen(getEventType(), CLOSED_ROW_MARK, INCIDENT_MAX_ENTRIES);
      }
    }
  }

  /**
   * Waits until the writes queued so far have been handled.
   *
   * @return {@code true} if the queue was drained in time.
   */
  public static boolean awaitPendingWrites(long maxWaitMs) {
    try {
      // The writer runs one task at a time in submit order. The empty task therefore finishes only
      // after every write queued before it.
      DB_WRITER.submit(() -> { }).get(maxWaitMs, TimeUnit.MILLISECONDS);
      return true;
    } catch (InterruptedException ex) {
      // The interrupt flag is set again so the caller still sees the interrupt. The method returns
      // false.
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      log.warn("incident: DB writes still queued after {}ms; they go in the next report", maxWaitMs);
    }
    return false;
  }

  /**
   * Deletes the sent, closed incident rows of the time range whose episode closed before the end
   * of the range. Open and unsent rows are kept.
   */
  @Override
  public void deleteEventsButLatest(long start, long end) {
    synchronized (DB_LOCK) {
      List<String> rowIds = new ArrayList<>();
      for (Monitor row : getLocalDB().getByTypeAndTimeRange(getEventType(), start, end, false)) {
        if (!row.isSent || !CLOSED_ROW_MARK.equals(row.extraData)) {
          continue;
        }
        try {
          HashMap<String, Object> data =
              (HashMap<String, Object>) JsonTools.get().StrToObj(row.eventData, HashMap.class);
          long closedAt = data != null ? asLong(data.get(KEY_CLOSED_AT)) : 0L;
          // Only rows whose episode closed before the range end are deleted. A closedAt of 0 keeps
          // the row.
          if (closedAt > 0L && closedAt < end) {
            rowIds.add(row.rowId);
          }
        } catch (Exception ex) {
          log.warn("incident: purge could not read row {}", row.rowId, ex);
        }
      }
      // Example: 1200 ids give batches of 500, 500 and 200. A failing batch does not stop the
      // later ones.
      for (int i = 0; i < rowIds.size(); i += PURGE_BATCH) {
        try {
          getLocalDB().deleteByRowIds(rowIds.subList(i, Math.min(i + PURGE_BATCH, rowIds.size())));
        } catch (Exception ex) {
          log.warn("incident: purge batch failed (swallowed)", ex);
        }
      }
    }
  }

  /** Pushes the committed WAL frames into the db file before a reboot is asked for. */
  void checkpointMonitorDb() {
    try (Cursor cursor = MonitorManager.get().getMonitorDb().getOpenHelper().getWritableDatabase()
        .query("PRAGMA wal_checkpoint(FULL)")) {
      cursor.moveToFirst();
    }
  }

  /** The cache holds at least {@link #INCIDENT_MAX_ENTRIES} rows. */
  @Override
  protected int getCacheMaxSize() {
    // Never below 500, so the cache can hold as many rows as the table keeps.
    return Math.max(super.getCacheMaxSize(), INCIDENT_MAX_ENTRIES);
  }

  @Override
  protected void loadToCache() {
    super.loadToCache();
    TimeSortedEventCache cache = this.cache;
    if (cache == null) {
      return;
    }
    // Open episodes are never evicted from the cache.
    cache.setEvictionGuard(IncidentHandler::isOpenEpisode);
    // Load the newest open episode of each identity from the DB into the cache.
    try {
      java.util.Map<String, HashMap<String, Object>> openEpisodes = new java.util.HashMap<>();
      for (Monitor row : getLocalDB().getOpenByType(getEventType(), CLOSED_ROW_MARK)) {
        HashMap<String, Object> event = cache.containsRowId(row.rowId)
            ? cache.get(row.rowId) : toCacheEvent(row);
        if (event == null || !isOpenEpisode(event)) {
          continue;
        }
        HashMap<String, Object> data = (HashMap<String, Object>) event.get("data");
        // Here the key always includes the eventId, whatever the handler's scoping. One open row
        // is loaded per config version and eventId.
        String identifier = configIdentifierOf(data) + "|" + data.get("eventId");
        HashMap<String, Object> kept = openEpisodes.get(identifier);
        if (kept == null || isNewerEpisodeRow(event, kept)) {
          openEpisodes.put(identifier, event);
        }
      }
      for (HashMap<String, Object> event : openEpisodes.values()) {
        String id = (String) event.get("id");
        // A row already in the cache is kept as it is.
        if (!cache.containsRowId(id)) {
          cache.put(id, event);
        }
      }
    } catch (Exception ex) {
      log.warn("incident: open episodes not loaded into the cache (swallowed)", ex);
    }
  }

  /** An open episode has a start time and is not ended. */
  static boolean isOpenEpisode(HashMap<String, Object> event) {
    Object data = event == null ? null : event.get("data");
    if (!(data instanceof Map)) {
      return false;
    }
    Map<String, Object> episode = (Map<String, Object>) data;
    return asLong(episode.get("startTime")) > 0L && endedAt(episode) == 0L;
  }

  /**
   * Returns the unsent episode rows by row id and keeps their event data for
   * {@link #markReported}.
   */
  @Override
  public HashMap<String, Object> preReportProcess(long originalStartTime, long originalEndTime) {
    return readUnsentForReport(true);
  }

  /**
   * Same rows as in preReportProcess, with the agent state in {@code endTime},
   * {@code agentStateAt}, {@code agentClosedAt} and optional {@code agentCloseReason}.
   */
  @Override
  public HashMap<String, Object> preReportProcessForSqs(long originalStartTime, long originalEndTime) {
    return readUnsentForReport(false);
  }

  /** Bounded read: the oldest unsent rows first. */
  @Override
  public HashMap<String, Object> preReportProcessForSqs(long originalStartTime, long originalEndTime,
                                                        int maxRows) {
    return readUnsentForReport(false, maxRows);
  }

  /**
   * @param forS3Report {@code true} records the rows read for the acknowledgement in
   *     {@link #markReported}.
   */
  private HashMap<String, Object> readUnsentForReport(boolean forS3Report) {
    return readUnsentForReport(forS3Report, -1);
  }

  /** Reads the unsent rows; with a positive limit, the oldest ones up to the limit. */
  private HashMap<String, Object> readUnsentForReport(boolean forS3Report, int limit) {
    HashMap<String, Object> rows = new HashMap<>();
    if (forS3Report) {
      // Only the S3 read replaces the snapshot, so only rows from the last S3 read can be
      // acknowledged. The SQS reads leave it as it is.
      reportedRows().clear();
    }
    if (!isReportEvent()) {
      return rows;
    }
    List<Monitor> unsentRows =
        limit > 0
            ? getLocalDB().getOldestUnsentByType(getEventType(), limit)
            : getLocalDB().getUnsentByType(getEventType());
    for (Monitor row : unsentRows) {
      try {
        HashMap<String, Object> data =
            (HashMap<String, Object>) JsonTools.get().StrToObj(row.eventData, HashMap.class);
        if (data == null || data.isEmpty()) {
          continue;
        }
        // Keep the event data exactly as read, to detect a later change.
        if (forS3Report) {
          reportedRows().put(row.rowId, row.eventData);
        }
        long upload = asLong(data.get(KEY_UPLOAD_END));
        long agentClosedAt = asLong(data.get(KEY_CLOSED_AT));
        Object agentCloseReason = data.get(KEY_CLOSE_REASON);
        // The close time and reason are read before the local keys are stripped. They are sent
        // under the platform names below.
        for (String key : LOCAL_ONLY_KEYS) {
          data.remove(key);
        }
        // Rows saved without an upload end keep their own endTime and get no agent state fields.
        if (upload > 0L) {
          data.put("endTime", upload);
          data.put("duration", upload - asLong(data.get("startTime")));
          data.put(UPLOAD_STATE_AT, upload);
          // An open episode is sent with agentClosedAt 0.
          data.put(UPLOAD_CLOSED_AT, agentClosedAt > 0L ? agentClosedAt : 0L);
          // The reason is sent only for a closed episode.
          if (agentClosedAt > 0L && agentCloseReason != null) {
            data.put(UPLOAD_CLOSE_REASON, agentCloseReason);
          }
        }
        rows.put(row.rowId, data);
      } catch (Exception ex) {
        log.error("Error parsing incident row {}", row.rowId, ex);
      }
    }
    return rows;
  }

  /**
   * Acknowledges the reported rows. A row is marked as sent only if it has not changed since the
   * report read it; a changed row goes in the next report.
   *
   * @return the row ids that had no snapshot from the last report read and were not marked.
   */
  public List<String> markReported(List<String> acknowledgedRowIds) {
    List<String> retained = new ArrayList<>();
    for (String rowId : acknowledgedRowIds) {
      String readValue = reportedRows().remove(rowId);
      // A row with no snapshot from the last S3 read is not marked. It is returned to the caller.
      if (readValue == null) {
        retained.add(rowId);
        continue;
      }
      // The row is marked sent only if its stored event data still equals the snapshot taken by
      // the report read. Any later save changes uploadEndTime, so a row edited after the read
      // stays unsent and goes in the next report.
      if (getLocalDB().markAsSentIfUnchanged(rowId, readValue) == 0) {
        log.debug("incident: row {} changed after the report read it; it goes in the next report",
            rowId);
      }
    }
    return retained;
  }

  private boolean hasRebootOrShutdown(WorkFlowItem workflowItem) {
    if (workflowItem == null || workflowItem.getWorkflowList() == null) {
      return false;
    }
    for (WorkFlowListEntry entry : workflowItem.getWorkflowList()) {
      if (entry.getCommandData() instanceof CommandRestartDevice
          || entry.getCommandData() instanceof CommandShutdownDevice) {
        return true;
      }
    }
    return false;
  }

  private String getConfigIdentifier(IncidentConfig config) {
    if (config == null) {
      // Format is config id, a colon, and lastUpdated in ms, for example "abc:5000". A new version
      // of the same config therefore gets a new identifier.
      return "unknown:0";
    }
    final long lastUpdatedMs = config.getLastUpdated() != null ? config.getLastUpdated().getTime() : 0L;
    return config.getId() + ":" + lastUpdatedMs;
  }

  @Override
  public String generateEventId(HashMap<String, Object> eventData) {
    if (eventData == null || eventData.isEmpty()) {
      log.error("Event data is null or empty, cannot generate event ID.");
      return "unknown_event";
    }
    return configIdentifierOf(eventData) + "_" + eventData.get("eventId");
  }

  /** Rebuilds the config identifier from the fields stored with the incident data. */
  private String configIdentifierOf(HashMap<String, Object> incidentData) {
    IncidentConfig config = new IncidentConfig();
    config.setId((String) incidentData.getOrDefault("incidentConfigId", "unknown"));

    // The stored version may be a Date or, after JSON parsing, a number.
    Object lastUpdatedValue = incidentData.getOrDefault("incidentLastUpdated", new Date(0L));
    if (lastUpdatedValue instanceof java.util.Date) {
      config.setLastUpdated((Date) lastUpdatedValue);
    } else if (lastUpdatedValue instanceof Number) {
      config.setLastUpdated(new Date(((Number) lastUpdatedValue).longValue()));
    } else {
      config.setLastUpdated(new Date(0L));
    }
    return getConfigIdentifier(config);
  }

  @Override
  public void createAggregatedData(HashMap<String, Object> eventData) {
    if (eventData == null || eventData.isEmpty()) {
      return;
    }

    String key = "agg_" + getRowId(eventData);

    saveAggregatedData("1", 0L, null, key);
  }

  @Override
  public void getAggregated(Monitor row, MonitorAggregate aggregated) {
    aggregated.incidentCount++;
  }

  @Override
  public void collectMetadata(HashMap<String, Object> eventData) {
    log.debug("IncidentHandler adding metadata");
    addFleetMetadata(eventData);
    addDeviceMetadata(eventData);
  }

  /** A stored timestamp counts only when it is set and not in the future. */
  private static long realStamp(long stamp, long now) {
    // A stamp later than now counts as 0, so a clock moved backwards does not throttle forever.
    return stamp > 0L && stamp <= now ? stamp : 0L;
  }

  /** Incidents are not evaluated against a threshold. */
  @Override
  protected int evaluateEvent(HashMap<String, Object> eventData, Object workflowItem,
      HashMap<String, List<Object>> eventText) {
    return 0;
  }

  /** This handler reads its rows for the report itself. */
  @Override
  protected boolean hasOwnReportRead() {
    return true;
  }

  /** Every episode record is meaningful. */
  @Override
  protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
    return true;
  }
}
