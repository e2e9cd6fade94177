package com.belrorel.entities.ws;

/**
 * WebSocket payload sent to the browser when an error occurs related to a specific device.
 * This class extends the WSBrowserPayload and is used to communicate error messages
 * associated with a device ID.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadDeviceError extends WSBrowserPayload{
    /**
     * The unique identifier of the device that encountered the error.
     */
    private String deviceid;

    /**
     * The error message describing the issue.
     */
    String error;

    /**
     * Gets the device ID associated with the error.
     *
     * @return The ID of the device experiencing the error.
     */
    public String getDeviceid() {
        return deviceid;
    }

    /**
     * Sets the device ID for the error.
     *
     * @param deviceid The device ID to set.
     */
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    /**
     * Gets the error message.
     *
     * @return The error message describing the issue.
     */
    public String getError() {
        return error;
    }

    /**
     * Sets the error message.
     *
     * @param error The error message to set.
     */
    public void setError(String error) {
        this.error = error;
    }

    public WSBrowserPayloadDeviceError(String deviceid, String error) {
        this.deviceid = deviceid;
        this.error = error;
    }

    public WSBrowserPayloadDeviceError() {
    }
}
