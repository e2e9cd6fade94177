package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * WebSocket payload sent from the browser to start monitoring a group of devices.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadStartGroupMonitor extends WSBrowserPayload{

    /**
     * The unique identifier of the group to monitor.
     */
    String groupID;

    /**
     * Session data for the monitoring session.
     */
    HashMap sessionData;

    /**
     * Gets the session data.
     *
     * @return HashMap containing the session data
     */
    public HashMap getSessionData() {
        return sessionData;
    }

    /**
     * Sets the session data.
     *
     * @param sessionData HashMap containing session data to set
     */
    public void setSessionData(HashMap sessionData) {
        this.sessionData = sessionData;
    }

    /**
     * Gets the unique identifier of the group to monitor.
     *
     * @return The group ID as specified in this monitor payload
     */
    public String getGroupID() {
        return groupID;
    }

    /**
     * Sets the unique identifier of the group to monitor.
     *
     * @param groupID The group ID to set
     */
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }
}
