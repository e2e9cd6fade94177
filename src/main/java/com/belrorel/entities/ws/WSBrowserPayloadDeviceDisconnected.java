package com.belrorel.entities.ws;

/**
 * WebSocket payload sent to the browser when a device has disconnected.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadDeviceDisconnected extends WSBrowserPayload {

    /**
     * The unique identifier of the disconnected device.
     */
    private String deviceid;

    /**
     * Constructor to create a new WSBrowserPayloadDeviceDisconnected instance
     * with the specified device ID.
     *
     * @param deviceid The unique identifier of the disconnected device
     */
    public WSBrowserPayloadDeviceDisconnected(String deviceid) {
        this.deviceid = deviceid;
    }
    /**
     * Default constructor for WSBrowserPayloadDeviceDisconnected.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadDeviceDisconnected() {
    }

    /**
     * Gets the unique identifier of the disconnected device.
     *
     * @return The device ID as specified in this disconnect payload
     */
    public String getDeviceid() {
        return deviceid;
    }

    /**
     * Sets the unique identifier of the disconnected device.
     *
     * @param deviceid The device ID to set
     */
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }
}
