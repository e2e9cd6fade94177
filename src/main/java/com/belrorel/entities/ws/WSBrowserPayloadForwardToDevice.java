package com.belrorel.entities.ws;

/**
 * WebSocket payload sent from the browser to forward a message to a device.
 * Contains the unique device identifier and the message to be forwarded to the device.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadForwardToDevice extends WSBrowserPayload {

    /**
     * The unique identifier of the device to forward the message to.
     */
    String deviceID;

    /**
     * The message to be forwarded to the device.
     */
    WSPayload wsPayload;

    /**
     * Gets the unique identifier of the device to forward the message to.
     *
     * @return The device ID as specified in this forward payload
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the unique identifier of the device to forward the message to.
     *
     * @param deviceID The device ID to set
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the message to be forwarded to the device.
     *
     * @return The WSPayload containing the message to forward
     */
    public WSPayload getWsPayload() {
        return wsPayload;
    }

    /**
     * Sets the message to be forwarded to the device.
     *
     * @param wsPayload The WSPayload containing the message to set
     */
    public void setWsPayload(WSPayload wsPayload) {
        this.wsPayload = wsPayload;
    }
}
