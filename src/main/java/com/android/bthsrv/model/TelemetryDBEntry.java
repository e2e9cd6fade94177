package com.android.bthsrv.model;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * One row of the telemetry store: a typed record with up to five data columns.
 */
public class TelemetryDBEntry {
    String id;
    String type;
    long time;
    String data;
    String data2;
    String data3;
    String data4;
    String data5;

    public TelemetryDBEntry(String id, String type, long time, String data, String data2, String data3, String data4, String data5) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.data = data;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4;
        this.data5 = data5;
    }

    public String getId() { return id; }
    public long getTime() { return time; }
    public String getData() { return data; }
    public String getData2() { return data2; }
    public String getData3() { return data3; }
    public String getData4() { return data4; }
    public String getData5() { return data5; }

    // Numeric views of the data columns; a missing or non-numeric value reads as 0.
    public int getDataInt() { return NumberUtils.toInt(data); }
    public int getData2Int() { return NumberUtils.toInt(data2); }
    public int getData3Int() { return NumberUtils.toInt(data3); }
}
