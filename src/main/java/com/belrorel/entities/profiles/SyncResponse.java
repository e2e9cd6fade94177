/*
 * Plain holder grouping what a sync returns: the full profile list, separate lists of profiles to
 * add and remove, pending tasks, tags, a monitor configuration, untyped props and a map of trigger
 * sets. Unlike SyncData it has no @JsonInclude, so null fields follow the JSON mapper's default
 * rather than being dropped by this class.
 */
package com.belrorel.entities.profiles;

import com.belrorel.entities.monitor.MonitorConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncResponse {
    List<Profile> allProfilesWithIndex;
    MonitorConfig monitorConfig;
    List<SyncPendingTask> pendingTasks;
    HashMap props;
    List<String> tags;
    List<Profile> toAddProfiles;
    /**
     * Nothing here keeps a profile out of both toAddProfiles and toRemoveProfiles; the two lists
     * are set independently.
     */
    List<Profile> toRemoveProfiles;
    /**
     * Each key maps to a Set, so repeated trigger strings under one key collapse to a single
     * entry.
     */
    Map<String, Set<String>> triggersSync;

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(MonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
    }

    public List<Profile> getToRemoveProfiles() {
        return toRemoveProfiles;
    }

    public void setToRemoveProfiles(List<Profile> toRemoveProfiles) {
        this.toRemoveProfiles = toRemoveProfiles;
    }

    public List<Profile> getToAddProfiles() {
        return toAddProfiles;
    }

    public void setToAddProfiles(List<Profile> toAddProfiles) {
        this.toAddProfiles = toAddProfiles;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Profile> getAllProfilesWithIndex() {
        return allProfilesWithIndex;
    }

    public void setAllProfilesWithIndex(List<Profile> allProfilesWithIndex) {
        this.allProfilesWithIndex = allProfilesWithIndex;
    }

    public HashMap getProps() {
        return props;
    }

    public void setProps(HashMap props) {
        this.props = props;
    }

    public List<SyncPendingTask> getPendingTasks() {
        return pendingTasks;
    }

    public void setPendingTasks(List<SyncPendingTask> pendingTasks) {
        this.pendingTasks = pendingTasks;
    }

    public Map<String, Set<String>> getTriggersSync() {
        return triggersSync;
    }

    public void setTriggersSync(Map<String, Set<String>> triggersSync) {
        this.triggersSync = triggersSync;
    }
}
