/*
 * Describes one installed app: its package metadata and whether it is running now.
 * InstalledAppsData.missingData() reads packageMetaData directly.
 */
package com.belrorel.entities;

public class InstalledAppDataItem {

    Boolean runningNow;
    PackageMetaData packageMetaData;

    public PackageMetaData getPackageMetaData() {
        return packageMetaData;
    }

    public void setPackageMetaData(PackageMetaData packageMetaData) {
        this.packageMetaData = packageMetaData;
    }

    public Boolean getRunningNow() {
        return runningNow;
    }

    public void setRunningNow(Boolean runningNow) {
        this.runningNow = runningNow;
    }

    public InstalledAppDataItem() {
    }

    public InstalledAppDataItem(boolean runningNow, PackageMetaData packageMetaData) {
        // The primitive argument is boxed, so this constructor never leaves runningNow null; the
        // empty constructor does.
        this.runningNow = runningNow;
        this.packageMetaData = packageMetaData;
    }

}
