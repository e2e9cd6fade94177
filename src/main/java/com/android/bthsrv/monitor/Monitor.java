/*
 * Room entity for monitor_table, storing one event per row keyed by rowId. MonitorDao filters on
 * is_sent and flips it to track uploads, prunes rings by activation_time, and selects time ranges
 * by event_time, so the two timestamps serve different queries.
 */
package com.android.bthsrv.monitor;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "monitor_table")
public class Monitor {
    @PrimaryKey
    @NonNull
    public String rowId;


    @ColumnInfo(name = "event_data")
    public String eventData;

    @ColumnInfo(name = "event_type")
    public String eventType;

    // Optional string representation of the event value
    @ColumnInfo(name = "event_value")
    public String eventValue;

    @ColumnInfo(name = "activation_time")
    public long activationTime;

    @ColumnInfo(name = "is_sent")
    public boolean isSent;

    // Optional free-form metadata
    @ColumnInfo(name = "extra_data")
    public String extraData;

    @ColumnInfo(name = "event_time")
    public long time;

    /**
     * The parameters match the fields one to one, so Room can build rows through this constructor.
     */
    public Monitor(String rowId, String eventData, String eventType, String eventValue, long activationTime, boolean isSent, String extraData, long time) {
        this.rowId = rowId;
        this.eventData = eventData;
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.activationTime = activationTime;
        this.isSent = isSent;
        this.extraData = extraData;
        this.time = time;
    }
}
