/*
 * Wraps a list of radiation history entries with no device id. It has an empty constructor and one
 * that takes the list.
 */
package com.belrorel.entities;

import java.util.ArrayList;

public class DeviceRadiationHistory {
    ArrayList<RadiationHistoryEntry> radiationHistoryEntries;

    public DeviceRadiationHistory() {}

    public ArrayList<RadiationHistoryEntry> getRadiationHistoryEntries() {
        return radiationHistoryEntries;
    }

    public void setRadiationHistoryEntries(ArrayList<RadiationHistoryEntry> radiationHistoryEntries) {
        this.radiationHistoryEntries = radiationHistoryEntries;
    }

    public DeviceRadiationHistory(ArrayList<RadiationHistoryEntry> radiationHistoryEntries) {
        // Keeps the caller's list object itself; nothing is copied.
        this.radiationHistoryEntries = radiationHistoryEntries;
    }
}
