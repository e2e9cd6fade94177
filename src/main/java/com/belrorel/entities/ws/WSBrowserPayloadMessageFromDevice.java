package com.belrorel.entities.ws;

/**
 * WebSocket payload sent to the browser when a device sends a message.
 * This class extends the WSBrowserPayload and encapsulates the message
 * received from a device along with its unique identifier.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadMessageFromDevice extends WSBrowserPayload{

    /**
     * The unique identifier of the device that sent the message.
     */
    String deviceID;

    /**
     * The message received from the device.
     */
    WSPayload wsPayload;

    /**
     * Gets the device ID associated with the message.
     *
     * @return The ID of the device that sent the message.
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the device ID for the message.
     *
     * @param deviceID The device ID to set.
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the message received from the device.
     *
     * @return The WSPayload containing the message data.
     */
    public WSPayload getMessage() {
        return wsPayload;
    }

    /**
     * Sets the message received from the device.
     *
     * @param wsPayload The WSPayload containing the message data to set.
     */
    public void setMessage(WSPayload wsPayload) {
        this.wsPayload = wsPayload;
    }

    public WSBrowserPayloadMessageFromDevice(String deviceID, WSPayload wsPayload) {
        this.deviceID = deviceID;
        this.wsPayload = wsPayload;
    }
    public WSBrowserPayloadMessageFromDevice() {
    }
}
