/*
 * Holds one device's current radiation level entry and its list of past entries. The device id is
 * stored as the @Id. Both constructors store what they receive as is, and the no-argument one
 * leaves every field null.
 */
package com.belrorel.entities;

import java.util.ArrayList;

import org.springframework.data.annotation.Id;

public class DeviceRadiationData {

    /**
     * Primary key for this record when mapped by Spring Data.
     */
    @Id
    String deviceID;

    RadiationLevelEntry radiationLevelEntry;

    ArrayList<RadiationHistoryEntry> radiationHistoryEntries;

    public DeviceRadiationData() {}

    public DeviceRadiationData(String deviceID, RadiationLevelEntry  radiationLevelEntry, ArrayList<RadiationHistoryEntry> radiationHistoryEntries) {
        this.deviceID = deviceID;
        this.radiationLevelEntry = radiationLevelEntry;
        // Stores the caller's list object, not a copy, so changes to that list show up here.
        this.radiationHistoryEntries = radiationHistoryEntries;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public RadiationLevelEntry getRadiationLevelEntry() {
        return radiationLevelEntry;
    }

    public void setRadiationLevelEntry(RadiationLevelEntry radiationLevelEntry) {
        this.radiationLevelEntry = radiationLevelEntry;
    }

    public ArrayList<RadiationHistoryEntry> getRadiationHistoryEntries() {
        return radiationHistoryEntries;
    }

    public void setRadiationHistoryEntries(ArrayList<RadiationHistoryEntry> radiationHistoryEntries) {
        this.radiationHistoryEntries = radiationHistoryEntries;
    }
}
