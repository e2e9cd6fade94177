/*
 * MongoDB document in the "appusagedatas" collection that holds per-app usage items and an
 * optional start date, on top of the DeviceData fields.
 */
package com.belrorel.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "appusagedatas")
public class AppUsageData extends DeviceData {

    ArrayList<AppUsageDataItem> appUsages;
    Date startDate;

    public AppUsageData() {
    }

    public AppUsageData(ArrayList<AppUsageDataItem> appUsages, Date startDate) {
        this.appUsages = appUsages;
        this.startDate = startDate;
    }

    public AppUsageData(ArrayList<AppUsageDataItem> appUsages) {
        this.appUsages = appUsages;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<AppUsageDataItem> getAppUsages() {
        return appUsages;
    }

    public void setAppUsages(ArrayList<AppUsageDataItem> appUsages) {
        this.appUsages = appUsages;
    }

    /**
     * Returns true as soon as an item has a packageVersion above zero but a null or empty label.
     * For example, version 3 with label "" returns true, while items at version 0 are never
     * flagged. Requires appUsages and each item's packageMetaData to be non-null; the no-arg
     * constructor leaves appUsages null, so set it before calling.
     */
    public boolean missingData() {
        for (AppUsageDataItem appUsageDataItem : appUsages) {
            if (appUsageDataItem.packageMetaData.packageVersion>0 && StringUtils.isEmpty(appUsageDataItem.packageMetaData.packageLabel)) {
                return true;
            }
        }
        return false;
    }
}
