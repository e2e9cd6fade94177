package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * WebSocket payload sent from the browser to establish a connection with a device.
 * Contains the device identifier and additional connection properties.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadConnect extends WSBrowserPayload {
    /**
     * The unique identifier of the device to connect to.
     */
    String deviceID;

    /**
     * Additional properties for the connection.
     */
    HashMap props;

    /**
     * Gets the additional properties for the connection.
     *
     * @return HashMap containing the connection properties
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the additional properties for the connection.
     *
     * @param props HashMap containing connection properties to set
     */
    public void setProps(HashMap props) {
        this.props = props;
    }

    /**
     * Sets the unique identifier of the device to connect to.
     *
     * @param deviceID The device ID to set
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the unique identifier of the device to connect to.
     *
     * @return The device ID as specified in this connect payload
     */
    public String getDeviceID() {
        return deviceID;
    }

}
