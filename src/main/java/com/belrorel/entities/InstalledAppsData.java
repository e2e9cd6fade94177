/*
 * Per-device installed-app blob stored through DeviceData. It holds the installed app items plus a
 * string-keyed map of PackageMetaData. missingData() tells whether any item lacks a package label.
 */
package com.belrorel.entities;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InstalledAppsData extends DeviceData {

    HashMap<String,PackageMetaData> accountMainApps;

    List<InstalledAppDataItem> installedAppDataItems;

    public HashMap<String, PackageMetaData> getAccountMainApps() {
        return accountMainApps;
    }

    public void setAccountMainApps(HashMap<String, PackageMetaData> accountMainApps) {
        this.accountMainApps = accountMainApps;
    }

    public List<InstalledAppDataItem> getInstalledAppDataItems() {
        return installedAppDataItems;
    }

    public void setInstalledAppDataItems(List<InstalledAppDataItem> installedAppDataItems) {
        this.installedAppDataItems = installedAppDataItems;
    }

    public boolean missingData () {
        // checks if any app is missing data

        for (InstalledAppDataItem item : installedAppDataItems) {
            // Stops at the first item whose label is null or empty. A null list, or an item with
            // null packageMetaData, throws NullPointerException. An empty list returns false.
            if (StringUtils.isEmpty(item.packageMetaData.packageLabel))
                return true;
        }

        return false;

    }

}
