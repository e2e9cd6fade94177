/*
 * Accumulates a usage count and a total usage time for one package, merging values parsed from
 * strings or taken from another item.
 */
package com.belrorel.entities;

public class AppUsageDataItem {
    public AppUsageDataItem() {
        numberOfUsages = 0;
        timeUsage = 0;
    }

    int numberOfUsages;
    long timeUsage;

    public int getNumberOfUsages() {
        return numberOfUsages;
    }

    public void setNumberOfUsages(int numberOfUsages) {
        this.numberOfUsages = numberOfUsages;
    }

    public long getTimeUsage() {
        return timeUsage;
    }

    public void setTimeUsage(long timeUsage) {
        this.timeUsage = timeUsage;
    }

    public PackageMetaData getPackageMetaData() {
        return packageMetaData;
    }

    public void setPackageMetaData(PackageMetaData packageMetaData) {
        this.packageMetaData = packageMetaData;
    }

    /**
     * Parses both strings and adds them, so counts of 2 and 500 become 5 and 600 after update("3",
     * "100"). A null or non-numeric string throws NumberFormatException. If only the time fails to
     * parse, numberOfUsages has already grown.
     */
    public void update(String usages, String time) {
        numberOfUsages += Integer.parseInt(usages);
        timeUsage += Long.parseLong(time);
    }

    /**
     * Adds the other item's two counters only; packageMetaData stays as it was.
     */
    public void add(AppUsageDataItem appUsageDataItem) {
        numberOfUsages += appUsageDataItem.getNumberOfUsages();
        timeUsage +=  appUsageDataItem.getTimeUsage();
    }

    PackageMetaData packageMetaData;


    public AppUsageDataItem(int numberOfUsages, long timeUsage, PackageMetaData packageMetaData) {
        this.numberOfUsages = numberOfUsages;
        this.timeUsage = timeUsage;
        this.packageMetaData = packageMetaData;
    }
}
