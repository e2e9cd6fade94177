package com.android.bthsrv.monitor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public interface MonitorDao {
    int ROUTED_UNSENT_HARD_CAP_FACTOR = 10;   // unsent-row cap as a multiple of maxEntries
    int ROUTED_UNSENT_HARD_CAP_MAX = 10000;   // upper bound for that cap

    /**
     * BETWEEN is inclusive at both ends.
     */
    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType AND event_time BETWEEN :startTime AND :endTime AND is_sent = :isSent")
    List<Monitor> getByTypeAndTimeRange(String eventType, long startTime, long endTime, boolean isSent);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Monitor event);

    @Query("DELETE FROM monitor_table WHERE event_type = :eventType")
    void deleteAllByType(String eventType);

    /**
     * Unconditional, unlike markAsSentIfUnchanged; rows edited since the upload are marked too.
     */
    @Query("UPDATE monitor_table SET is_sent = 1 WHERE rowId IN (:rowIds)")
    void markAsSent(List<String> rowIds);

    /** Mark a row as sent ONLY if it is still in the state we uploaded (CAS). Returns 1 if
     *  this call performed the transition, 0 if the row no longer matches (changed by
     *  another writer, or already sent). */
    @Query("UPDATE monitor_table SET is_sent = 1 WHERE rowId = :rowId AND event_value = :expectedValue AND is_sent = 0")
    int markAsSentIfUnchanged(String rowId, String expectedValue);

    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType " +
            "ORDER BY activation_time DESC LIMIT :limit")
    List<Monitor> getRecentEntries(String eventType, int limit);

    @Query("SELECT * FROM monitor_table WHERE rowId IN (:rowIds)")
    List<Monitor> getByRowIds(List<String> rowIds);

    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType AND is_sent = 0")
    List<Monitor> getUnsentByType(String eventType);

    // Oldest unsent rows first, at most :limit.
    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType AND is_sent = 0 " +
            "ORDER BY event_time ASC LIMIT :limit")
    List<Monitor> getOldestUnsentByType(String eventType, int limit);

    /** Oldest unsent rows with event time in [from, to], at most {@code limit}. */
    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType AND is_sent = 0 "
            + "AND event_time BETWEEN :from AND :to ORDER BY event_time ASC LIMIT :limit")
    List<Monitor> getOldestUnsentInRange(String eventType, long from, long to, int limit);

    /** Unsent-row cap for routed rings: maxEntries (at least 1) times the factor, at most the maximum. */
    default int routedUnsentHardCap(int maxEntries) {
        // Worked values: maxEntries 0 gives 10, 500 gives 5000, 2000 is capped at 10000. The long
        // product avoids int overflow.
        return (int) Math.min(
                Math.max(maxEntries, 1) * (long) ROUTED_UNSENT_HARD_CAP_FACTOR,
                ROUTED_UNSENT_HARD_CAP_MAX);
    }

    /** Rows whose event value marks them as still open. */
    @Query("SELECT * FROM monitor_table WHERE event_type = :eventType AND event_value = :openValue")
    List<Monitor> getOpenByType(String eventType, String openValue);

    /**
     * Keeps the newest keepLatest rows of the type regardless of is_sent, so unsent rows can be
     * deleted.
     */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND rowId NOT IN " +
            "(SELECT rowId FROM monitor_table WHERE event_type = :eventType ORDER BY activation_time DESC LIMIT :keepLatest)")
    void deleteOldestEntriesKeepLatest(String eventType, int keepLatest);

    /**
     * Only sent rows are deleted; unsent rows are untouched.
     */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND is_sent = 1 AND rowId NOT IN " +
            "(SELECT rowId FROM monitor_table WHERE event_type = :eventType AND is_sent = 1 " +
            "ORDER BY activation_time DESC LIMIT :keepLatest)")
    void deleteOldestSentKeepingUnsent(String eventType, int keepLatest);

    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND is_sent = 1 AND rowId NOT IN " +
            "(SELECT rowId FROM monitor_table WHERE event_type = :eventType AND is_sent = 1 " +
            "AND event_value != :openValue ORDER BY activation_time DESC LIMIT :keepLatest)")
    void deleteOldestSentKeepingOpen(String eventType, String openValue, int keepLatest);

    /** Hard ceiling on the unsent rows of an event type. */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND is_sent = 0 AND rowId NOT IN " +
            "(SELECT rowId FROM monitor_table WHERE event_type = :eventType AND is_sent = 0 " +
            "ORDER BY activation_time ASC LIMIT :unsentHardCap)")
    void deleteOldestUnsentAboveHardCap(String eventType, int unsentHardCap);

    /**
     * Open rows and rows with NULL event_value fail the != test and are never deleted here.
     */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND is_sent = 0 "
            + "AND event_value != :openValue AND rowId NOT IN (SELECT rowId FROM monitor_table "
            + "WHERE event_type = :eventType AND is_sent = 0 AND event_value != :openValue "
            + "ORDER BY activation_time ASC LIMIT :unsentHardCap)")
    void deleteOldestUnsentAboveHardCapKeepingOpen(String eventType, String openValue, int unsentHardCap);

    /** Sent rows are pruned down to {@code keepLatest}, unsent ones only down to the hard cap. */
    default void deleteOldestKeepingUnsent(String eventType, int keepLatest, int unsentHardCap) {
        // The unsent cap keeps the oldest rows by activation_time, so the newest unsent rows
        // beyond it are the ones dropped.
        deleteOldestSentKeepingUnsent(eventType, keepLatest);
        deleteOldestUnsentAboveHardCap(eventType, unsentHardCap);
    }

    /** Local-only incident ring: only sent, non-open rows above {@code keepLatest} go. */
    default void deleteOldestKeepingUnsentAndOpen(String eventType, String openValue, int keepLatest) {
        deleteOldestSentKeepingOpen(eventType, openValue, keepLatest);
    }

    /** Routed-to-SQS rings insert through the unsent hard cap, local-only rings through
     *  the strict oldest-first ring. */
    default void insertWithCap(Monitor monitor, int maxEntries, boolean routedToSqs) {
        // Routed rings keep unsent rows up to the hard cap; local-only rings trim strictly to
        // maxEntries.
        if (routedToSqs) {
            insertAndCleanupKeepingUnsent(monitor, maxEntries, routedUnsentHardCap(maxEntries));
        } else {
            insertAndCleanup(monitor, maxEntries);
        }
    }

    @Query("DELETE FROM monitor_table WHERE rowId IN (:rowIds)")
    void deleteByRowIds(List<String> rowIds);

    /**
     * Within [start, end], keeps only the row with the latest activation_time, sent or not.
     */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND event_time BETWEEN :start AND :end AND rowId NOT IN (" +
            "SELECT rowId FROM monitor_table WHERE event_type = :eventType AND event_time BETWEEN :start AND :end ORDER BY activation_time DESC LIMIT 1)")
    void deleteOldEntriesExceptLatest(String eventType, long start, long end);

    /**
     * Same rule, applied only to sent rows.
     */
    @Query("DELETE FROM monitor_table WHERE event_type = :eventType AND event_time BETWEEN :start AND :end AND is_sent = 1 AND rowId NOT IN (" +
            "SELECT rowId FROM monitor_table WHERE event_type = :eventType AND event_time BETWEEN :start AND :end AND is_sent = 1 ORDER BY activation_time DESC LIMIT 1)")
    void deleteOldSentEntriesExceptLatest(String eventType, long start, long end);

    // Atomic insert + cleanup
    @Transaction
    default void insertAndCleanup(Monitor monitor, int maxEntries) {
        // Insert runs first so the new row is ranked with the rest. With maxEntries 0 every row of
        // the type is deleted, including the new one.
        insert(monitor);
        deleteOldestEntriesKeepLatest(monitor.eventType, maxEntries);
    }

    /** Atomic insert + bounded cleanup: deletes sent rows down to the ring size, unsent
     *  rows only down to {@code unsentHardCap}. */
    @Transaction
    default void insertAndCleanupKeepingUnsent(Monitor monitor, int maxEntries, int unsentHardCap) {
        // Runs in one transaction, so no reader sees the ring above its bounds.
        insert(monitor);
        deleteOldestKeepingUnsent(monitor.eventType, maxEntries, unsentHardCap);
    }
}
