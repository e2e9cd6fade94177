package com.belrorel.entities.ws;

/**
 * Class to represent a WebSocket payload from the browser intended for a device.
 * This class carries the deviceID to identify the target device in the system.
 */
public class WSBrowserToDevicePayload extends WSBrowserPayload {
    /** The unique identifier of the target device. */
    String deviceID;

    /**
     * Retrieves the target device ID.
     * @return The device ID.
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the target device ID.
     * @param deviceID The device ID to be set.
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
