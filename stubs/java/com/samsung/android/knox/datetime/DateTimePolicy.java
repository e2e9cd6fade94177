// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the date, time zone, format and automatic-time values set are kept.
package com.samsung.android.knox.datetime;

import java.util.Date;

public class DateTimePolicy {
    private boolean automaticTime;
    private Date dateTime;
    private String timeZone;
    private String timeFormat;

    public boolean setAutomaticTime(boolean enable) {
        automaticTime = enable;
        return true;
    }

    public boolean setDateTime(Date date) {
        dateTime = date;
        return true;
    }

    public boolean setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return true;
    }

    public boolean setTimeFormat(String format) {
        timeFormat = format;
        return true;
    }
}
