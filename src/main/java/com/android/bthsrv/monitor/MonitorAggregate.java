package com.android.bthsrv.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregated device monitoring bucket.
 *
 * <p>{@code startTime} is the start of the bucket's time window and
 * {@code reportTime} is the wall-clock time when the bucket was created.
 */
public class MonitorAggregate {

    /** Unique device identifier. */
    public String deviceId;

    /** Bucket start time (epoch ms). */
    public long startTime;

    /** Bytes received during the window. */
    public long sumDownloadBytes;

    /** Bytes sent during the window. */
    public long sumUploadBytes;

    /** Count of incidents during the window. */
    public int incidentCount;

    /** Count of crashes during the window. */
    public int crashCount;

    /** Minimum battery level reported during the window; starts at Integer.MAX_VALUE. */
    public int minBattery;

    /** Bucket emit time (epoch ms) — wall clock when this aggregate was created. */
    public long reportTime;

    /** Connectivity losses observed during the window. */
    public int disconnectionCount;

    /** Latitude. */
    public Double lat;

    /** Longitude. */
    public Double lon;

    public String userId;

    public String accountId;

    /** Configured monitor profile. */
    public String profile;



    /** Free storage at the report tick. */
    public int freeStorage;

    /** Total storage at the report tick. */
    public int totalStorage;

    /** Average RSSI during the window. */
    public int avgRssi;

    /** Firmware version string. */
    public String firmwareVersion;

    /** Battery replacements. */
    public long batteryReplaced;

    /** Device model. */
    public String deviceModel;

    /** OS version. */
    public String osVersion;

    /** Original equipment manufacturer. */
    public String oem;

    // === device assets ===

    /** Tags. */
    public Object deviceTags;

    // === Local plumbing (not serialized) ===

    /** Row ids contributing to this aggregate. Not serialized. */
    @JsonIgnore
    public List<String> rowIds = new ArrayList<>();

    /**
     * reportTime is stamped at construction. minBattery stays Integer.MAX_VALUE until a reading
     * lowers it.
     */
    public MonitorAggregate(long startTime) {
        this.startTime = startTime;
        this.reportTime = System.currentTimeMillis();
        this.minBattery = Integer.MAX_VALUE;
    }

    /**
     * Null or empty ids are dropped so they never reach rowId IN (...) queries.
     */
    public void addRowId(String rowId) {
        if (rowId != null && !rowId.isEmpty()) {
            rowIds.add(rowId);
        }
    }
}
