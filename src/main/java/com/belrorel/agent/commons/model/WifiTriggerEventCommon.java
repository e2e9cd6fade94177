/*
 * Mutable record of a Wi-Fi trigger event: the trigger ID and a connected flag.
 */
package com.belrorel.agent.commons.model;

public class WifiTriggerEventCommon {
    String triggerID;
    /**
     * A Boolean object, so it may be null; getIsConnected then returns null, and unboxing that
     * value throws NullPointerException.
     */
    Boolean isConnected;

    public WifiTriggerEventCommon(String triggerID, Boolean isConnected) {
        this.triggerID = triggerID;
        this.isConnected = isConnected;
    }

    public String getTriggerID() {
        return triggerID;
    }

    public void setTriggerID(String triggerID) {
        this.triggerID = triggerID;
    }

    public Boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(Boolean isConnected) {
        this.isConnected = isConnected;
    }
}
