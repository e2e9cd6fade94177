/*
 * Plain holder for sync state: an agent version number, the list of profiles currently held, a
 * string-to-string map of current trigger IDs and free-form properties, with accessors only and no
 * logic.
 */
package com.belrorel.entities.profiles;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields left null are omitted from the JSON entirely, so a reader sees a missing key rather than
 * an explicit null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncData {
    Integer agentVersion;
    List<Profile> currentProfiles;
    Map<String,String> currentTriggerIDs;
    HashMap<String,Object> properties;

    public Integer getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(Integer agentVersion) {
        this.agentVersion = agentVersion;
    }

    public List<Profile> getCurrentProfiles() {
        return currentProfiles;
    }

    public void setCurrentProfiles(List<Profile> currentProfiles) {
        this.currentProfiles = currentProfiles;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, String> getCurrentTriggerIDs() {
        return currentTriggerIDs;
    }

    public void setCurrentTriggerIDs(Map<String, String> currentTriggerIDs) { this.currentTriggerIDs = currentTriggerIDs; }
}
