package com.belrorel.entities.ws;

/**
 * WebSocket payload sent from the browser to disconnect from a device.
 * Contains the unique identifier of the device to disconnect from.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadDisconnect extends WSBrowserPayload {

    /**
     * The unique identifier of the device to disconnect from.
     */
    String deviceID;

    /**
     * Sets the unique identifier of the device to disconnect from.
     *
     * @param deviceID The device ID to set
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the unique identifier of the device to disconnect from.
     *
     * @return The device ID as specified in this disconnect payload
     */
    public String getDeviceID() {
        return deviceID;
    }
}
