package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * WebSocket payload containing monitored data for a group of devices.
 *
 * @see WSPayload
 */
public class WSPayloadGroupMonitorDataResponse extends WSPayload{

    /**
     * Map containing the monitored data for group devices.
     */
    HashMap data;

    /**
     * Gets the monitored data for the group.
     *
     * @return HashMap containing the group's monitored data
     */
    public HashMap getData() {
        return data;
    }

    /**
     * Sets the monitored data for the group.
     *
     * @param data HashMap containing the group's monitored data to set
     */
    public void setData(HashMap data) {
        this.data = data;
    }
}
