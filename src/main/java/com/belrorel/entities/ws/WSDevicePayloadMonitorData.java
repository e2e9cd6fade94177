package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * WebSocket payload sent from the device containing monitored data.
 * This class extends WSDevicePayload and is used to transmit monitoring data
 * collected from a specific device.
 *
 * @see WSDevicePayload
 */
public class WSDevicePayloadMonitorData extends WSDevicePayload{
    /**
     * Map containing the monitored metrics or measurements.
     * Keys are string identifiers for each metric and values can be of any object type.
     */
    public HashMap<String,Object> data = new HashMap<String,Object>();
}
