package com.android.bthsrv.monitor;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe cache for time-sorted events with oldest-first eviction.
 * Maintains both time-based ordering (oldest to newest) and ID-based lookup
 * capabilities.
 */
public class TimeSortedEventCache {

	/**
	 * Pinned events are normally exempt from cap eviction; however if the pin set
	 * itself grows past this bound, the oldest pinned entry is evicted instead
	 * of letting the cache grow without limit.
	 */
	static final int MAX_PINNED = 500;
    private static final Logger log = LoggerFactory.getLogger(TimeSortedEventCache.class);
    // Configuration
    private final int maxSize;
    /**
     * ttlDays and enableAutoCleanup appear only in getStats().
     */
    private final long ttlDays;
    private final boolean enableAutoCleanup;
    /**
     * Volatile, so a guard set on another thread is seen by the next eviction pass.
     */
    private volatile Predicate<HashMap<String, Object>> evictionGuard;
    // Thread-safe storage
    private final ConcurrentHashMap<String, HashMap<String, Object>> idBasedCache;
    private final ConcurrentSkipListMap<Long, HashMap<String, Object>> timeBasedCache;
    private final ConcurrentSkipListMap<String, Long> rowIdToTimestamp;
    // Cleanup configuration
    private ScheduledExecutorService cleanupExecutor;
	private static final long CLEANUP_INTERVAL_HOURS = 1;

    /**
     * Creates a new TimeSortedEventCache
     *
     * @param maxSize           Maximum number of events to cache
     * @param ttlDays           Time to live in days (reported in the stats)
     * @param enableAutoCleanup Automatic cleanup flag (reported in the stats)
     */
    public TimeSortedEventCache(int maxSize, long ttlDays, boolean enableAutoCleanup) {
        this.maxSize = maxSize;
        this.ttlDays = ttlDays;
        this.enableAutoCleanup = enableAutoCleanup;

        // Initialize thread-safe storage
        this.idBasedCache = new ConcurrentHashMap<>();
        this.timeBasedCache = new ConcurrentSkipListMap<>();
        this.rowIdToTimestamp = new ConcurrentSkipListMap<>();
    }

    /**
     * Marks cached events that must survive cap eviction. The predicate is
     * evaluated on cached maps only; such entries are skipped during oldest-first
     * eviction unless the pinned set itself exceeds {@link #MAX_PINNED}.
     */
    public void setEvictionGuard(Predicate<HashMap<String, Object>> guard) {
        this.evictionGuard = guard;
    }

    /**
     * Add or update an event in the cache
     *
     * @param rowId Unique identifier for the event
     * @param event The event data
     * @throws IllegalArgumentException if event doesn't contain required fields
     */
    public void put(String rowId, HashMap<String, Object> event) {
        // Validate event has required fields
        Object timeObj = event.get("time");
        // Checked before any map is touched, so a rejected event leaves the cache unchanged.
        if (!(timeObj instanceof Number)) {
            throw new IllegalArgumentException("Event must contain 'time' field as Number");
        }

        long timestamp = ((Number) timeObj).longValue();

        // Remove old entry if exists
        Long oldTimestamp = rowIdToTimestamp.get(rowId);
        // With an unchanged timestamp, the put below replaces the time entry. remove(key, value)
        // drops the old entry only while it still maps to the old event object.
        if (oldTimestamp != null && !oldTimestamp.equals(timestamp)) {
            HashMap<String, Object> oldEvent = idBasedCache.get(rowId);
            if (oldEvent != null) {
                timeBasedCache.remove(oldTimestamp, oldEvent);
            }
        }

        // Add new entry
        idBasedCache.put(rowId, event);
        timeBasedCache.put(timestamp, event);
        rowIdToTimestamp.put(rowId, timestamp);

        // Check size limit
        maintainSizeLimit();
    }

    /**
     * Add multiple events at once (useful for bulk loading from DB)
     *
     * @param events Map of rowId to event data
     */
    public void putAll(Map<String, HashMap<String, Object>> events) {
        // Unlike put, an event with a bad time is logged and skipped instead of thrown. The size
        // limit runs once after the batch, so the cache can exceed maxSize while loading.
        for (Map.Entry<String, HashMap<String, Object>> entry : events.entrySet()) {
            String rowId = entry.getKey();
            HashMap<String, Object> event = entry.getValue();

            Object timeObj = event.get("time");
            if (timeObj instanceof Number) {
                long timestamp = ((Number) timeObj).longValue();
                idBasedCache.put(rowId, event);
                timeBasedCache.put(timestamp, event);
                rowIdToTimestamp.put(rowId, timestamp);
            } else {
                log.warn("Skipping event with invalid time field: {}", rowId);
            }
        }

        // Maintain size after bulk load
        maintainSizeLimit();
    }

    /**
     * Get event by row ID
     *
     * @param rowId The row ID
     * @return The event or null if not found
     */
    public HashMap<String, Object> get(String rowId) {
        return idBasedCache.get(rowId);
    }

    /**
     * Get latest event (most recent by timestamp)
     *
     * @return The latest event or null if cache is empty
     */
    public HashMap<String, Object> getLatest() {
        Map.Entry<Long, HashMap<String, Object>> entry = timeBasedCache.lastEntry();
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Get oldest event (earliest by timestamp)
     *
     * @return The oldest event or null if cache is empty
     */
    public HashMap<String, Object> getOldest() {
        Map.Entry<Long, HashMap<String, Object>> entry = timeBasedCache.firstEntry();
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Get events between two timestamps (inclusive)
     *
     * @param startTime Start timestamp
     * @param endTime   End timestamp
     * @return NavigableMap of events in the time range
     */
    public NavigableMap<Long, HashMap<String, Object>> getTimeRange(long startTime, long endTime) {
        // A live view backed by the cache, not a copy; later puts and evictions show through. The
        // same holds for getFromTime and getUntilTime.
        return timeBasedCache.subMap(startTime, true, endTime, true);
    }

    /**
     * Get all events from a certain timestamp on (inclusive)
     *
     * @param timestamp The timestamp
     * @return NavigableMap of events from the timestamp on
     */
    public NavigableMap<Long, HashMap<String, Object>> getFromTime(long timestamp) {
        return timeBasedCache.tailMap(timestamp, true);
    }

    /**
     * Get all events before a certain timestamp (inclusive)
     *
     * @param timestamp The timestamp
     * @return NavigableMap of events before the timestamp
     */
    public NavigableMap<Long, HashMap<String, Object>> getUntilTime(long timestamp) {
        return timeBasedCache.headMap(timestamp, true);
    }

    /**
     * Get all events sorted by time (oldest to newest)
     *
     * @return NavigableMap containing all events
     */
    public NavigableMap<Long, HashMap<String, Object>> getAllSorted() {
        // A shallow copy: the event maps inside are still the cached objects.
        return new TreeMap<>(timeBasedCache); // Return copy to prevent modification
    }

    /**
     * Get all events in time-sorted order
     *
     * @return Collection of events sorted by time
     */
    public Collection<HashMap<String, Object>> getAllEvents() {
        // A live view in time order.
        return timeBasedCache.values();
    }

    /**
     * Get all events as List with row IDs
     *
     * @return List of all events currently in cache
     */
    public List<HashMap<String, Object>> getAllByRowId() {
        // A new list, but it holds the cached event maps in no set order.
        return new ArrayList<>(idBasedCache.values());
    }

    /**
     * Remove event from cache
     *
     * @param rowId The row ID to remove
     * @return The removed event or null if not found
     */
    public HashMap<String, Object> remove(String rowId) {
        HashMap<String, Object> event = idBasedCache.remove(rowId);
        Long timestamp = rowIdToTimestamp.remove(rowId);

        // remove(key, value) leaves a time entry alone if it now maps to another event.
        if (timestamp != null && event != null) {
            timeBasedCache.remove(timestamp, event);
        }

        return event;
    }

    /**
     * Check if row ID exists
     *
     * @param rowId The row ID to check
     * @return true if exists, false otherwise
     */
    public boolean containsRowId(String rowId) {
        return idBasedCache.containsKey(rowId);
    }

    /**
     * Get current cache size
     *
     * @return Number of events in cache
     */
    public int size() {
        return idBasedCache.size();
    }

    /**
     * Check if cache is empty
     *
     * @return true if empty, false otherwise
     */
    public boolean isEmpty() {
        return idBasedCache.isEmpty();
    }

    /**
     * Clear all events from cache
     */
    public void clear() {
        idBasedCache.clear();
        timeBasedCache.clear();
        rowIdToTimestamp.clear();
        log.debug("Cache cleared");
    }

	/**
	 * Over the cap, evicts the oldest unpinned entry; pinned (guarded) entries are
	 * skipped so they survive. Only if the pinned set itself outgrows
	 * {@link #MAX_PINNED} is its oldest entry evicted (with a warning), bounding
	 * memory against a misbehaving pinner.
	 */
	private void maintainSizeLimit() {
		// Read once, so the whole pass uses one guard even if it is replaced meanwhile.
		Predicate<HashMap<String, Object>> guard = evictionGuard;
		// Each round scans every entry to evict one, so trimming k entries costs k full scans.
		while (idBasedCache.size() > maxSize) {
			long oldestUnpinned = Long.MAX_VALUE, oldestPinned = Long.MAX_VALUE;
			String victim = null, pinnedVictim = null;
			HashMap<String, Object> victimEvent = null, pinnedVictimEvent = null;
			int pinnedCount = 0, prunableCount = 0;
			for (java.util.Map.Entry<String, HashMap<String, Object>> e : idBasedCache.entrySet()) {
				// An event without a numeric time counts as Long.MIN_VALUE and goes first.
				long t = timeOf(e.getValue());
				if (guard != null && isPinned(guard, e.getValue())) {
					pinnedCount++;
					if (t < oldestPinned) {
						oldestPinned = t;
						pinnedVictim = e.getKey();
						pinnedVictimEvent = e.getValue();
					}
				} else {
					prunableCount++;
					if (t < oldestUnpinned) {
						oldestUnpinned = t;
						victim = e.getKey();
						victimEvent = e.getValue();
					}
				}
			}
			// Unpinned entries are evicted only while they alone exceed maxSize, so the total can
			// reach maxSize + MAX_PINNED. With maxSize 100, 100 unpinned and 30 pinned entries
			// stop the loop at 130.
			if (victim != null && prunableCount > maxSize) {
				// over the cap with unpinned entries to spare, evict the oldest unpinned one
				evict(victim, victimEvent);
			} else if (pinnedVictim != null && pinnedCount > MAX_PINNED) {
				// the pinned bound is exceeded, evict the oldest pinned
				// entry with a warning (naming the row id) so the condition stays visible
				log.warn("cache: {} pinned entries, over the cap of {}; the oldest pinned one ({}) is evicted",
						pinnedCount, MAX_PINNED, pinnedVictim);
				evict(pinnedVictim, pinnedVictimEvent);
			} else {
				// nothing left to evict; further iterations would spin without removing anything
				break;
			}
		}
	}

	private void evict(String rowId, HashMap<String, Object> event) {
		idBasedCache.remove(rowId);
		Long timestamp = rowIdToTimestamp.remove(rowId);
		if (timestamp != null && event != null) {
			timeBasedCache.remove(timestamp, event);
		}
	}

	/**
	 * A throwing guard makes the entry evictable instead of breaking put().
	 */
	private static boolean isPinned(Predicate<HashMap<String, Object>> guard, HashMap<String, Object> event) {
		try {
			return guard.test(event);
		} catch (RuntimeException e) {
			return false; // a failing guard counts as not pinned
		}
	}

	private static long timeOf(HashMap<String, Object> event) {
		Object time = event != null ? event.get("time") : null;
		return time instanceof Number ? ((Number) time).longValue() : Long.MIN_VALUE;
	}

	/**
	 * Finds the most recent event whose id contains the tag, ignoring case.
	 *
	 * @param tag Search tag
	 * @return The event (or an empty map if not found)
	 */
	public HashMap<String, Object> findByPartialId(String tag) {
		// Accepts every candidate.
		return findByPartialId(tag, e -> true);
	}

	/**
	 * Filtered lookup: candidates failing {@code filter} are skipped, and the
	 * freshest (time, then id) match is kept.
	 *
	 * @param tag    Search tag
	 * @param filter Candidate predicate
	 * @return The best matching event (or an empty map if none)
	 */
	public HashMap<String, Object> findByPartialId(String tag, Predicate<HashMap<String, Object>> filter) {
		HashMap<String, Object> best = null;
		long bestTime = Long.MIN_VALUE;
		String bestId = null;
		for (HashMap<String, Object> ev : idBasedCache.values()) {
			Object idObj = ev.get("id");
			// Entries without a String id never match.
			if (!(idObj instanceof String)) continue;
			String id = (String) idObj;
			// containsIgnoreCase returns false for a null tag, so a null tag finds nothing.
			if (!StringUtils.containsIgnoreCase(id, tag) || !filter.test(ev)) continue;
			// A missing time reads as Long.MIN_VALUE and wins only when nothing newer matches.
			// Equal times go to the higher id, so rssi_b beats rssi_a.
			long time = timeOf(ev);
			// freshest wins; exact time ties resolve to the higher id
			if (time > bestTime || (time == bestTime && (bestId == null || id.compareTo(bestId) > 0))) {
				best = ev;
				bestId = id;
				bestTime = time;
			}
		}
		// Never null: no match yields a new empty map, so callers test isEmpty(), and writes to it
		// do not reach the cache.
		return best != null ? best : new HashMap<>();
	}

    /**
     * Force the size limit to be applied
     */
    public void forceCleanup() {
        maintainSizeLimit();
    }
    /**
     * Shutdown cleanup scheduler (call when done with cache)
     */
    public void shutdown() {
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdown();
            try {
                // Waits up to 5 s for running tasks before forcing a stop.
                if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    cleanupExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                cleanupExecutor.shutdownNow();
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            log.debug("Cleanup scheduler shut down");
        }
        // Runs whether or not an executor was set.
        clear();
    }

    /**
     * Get cache statistics
     *
     * @return Map containing cache statistics
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("size", size());
        stats.put("maxSize", maxSize);
        stats.put("ttlDays", ttlDays);
        stats.put("autoCleanupEnabled", enableAutoCleanup);

        // isEmpty() checks the id map; entries can go between this check and the reads below,
        // hence the null checks.
        if (!isEmpty()) {
            Map.Entry<Long, HashMap<String, Object>> oldest = timeBasedCache.firstEntry();
            Map.Entry<Long, HashMap<String, Object>> newest = timeBasedCache.lastEntry();

            if (oldest != null) {
                stats.put("oldestTimestamp", oldest.getKey());
            }
            if (newest != null) {
                stats.put("newestTimestamp", newest.getKey());
            }
        }

        return stats;
    }
}
