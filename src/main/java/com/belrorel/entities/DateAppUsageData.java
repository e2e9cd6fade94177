/*
 * Pairs a date with a list of per-app usage items. The no-arg constructor fills in the current
 * time and an empty list, while the two-argument one stores its arguments as given, nulls
 * included.
 */
package com.belrorel.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class DateAppUsageData implements Serializable {
    /**
     * A fixed serialVersionUID, so Java deserialization checks against this value rather than one
     * computed from the class structure.
     */
    private static final long serialVersionUID = -1996502544333647394L;
    Date date;
    ArrayList<AppUsageDataItem> appUsages;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ArrayList<AppUsageDataItem> getAppUsages() {
        return appUsages;
    }

    public void setAppUsages(ArrayList<AppUsageDataItem> appUsages) {
        this.appUsages = appUsages;
    }

    public DateAppUsageData(Date date, ArrayList<AppUsageDataItem> appUsages) {
        this.date = date;
        this.appUsages = appUsages;
    }

    public DateAppUsageData() {
        this.date = new Date();
        this.appUsages = new ArrayList<>();
    }
}
