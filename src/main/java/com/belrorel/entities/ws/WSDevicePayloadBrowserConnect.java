package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * WebSocket payload sent to the device to notify it about a browser connection.
 * Provides the browser's WebSocket ID and the WebSocket host address the browser connected to.
 *
 * @see WSDevicePayload
 */

public class WSDevicePayloadBrowserConnect extends WSDevicePayload{

    /**
     * The ID of the browser connected.
     */
    String browserWSID;

    /**
     * The WebSocket host address that the browser connected to.
     */
    String wsHostAddress;

    /**
     * Additional properties related to the browser connection.
     */
    HashMap props;

    /**
     * Gets the additional properties related to the browser connection.
     *
     * @return HashMap containing the connection properties
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the additional properties related to the browser connection.
     *
     * @param props HashMap containing connection properties to set
     */
    public void setProps(HashMap props) {
        this.props = props;
    }

    /**
     * Gets the ID of the browser connected.
     *
     * @return The browser WebSocket ID
     */
    public String getBrowserWSID() {
        return browserWSID;
    }

    /**
     * Sets the ID of the browser connected.
     *
     * @param browserWSID The browser WebSocket ID to set
     */
    public void setBrowserWSID(String browserWSID) {
        this.browserWSID = browserWSID;
    }

    /**
     * Gets the WebSocket host address that the browser connected to.
     *
     * @return The WebSocket host address
     */
    public String getWsHostAddress() {
        return wsHostAddress;
    }

    /**
     * Sets the WebSocket host address that the browser connected to.
     *
     * @param wsHostAddress The WebSocket host address to set
     */
    public void setWsHostAddress(String wsHostAddress) {
        this.wsHostAddress = wsHostAddress;
    }

    /**
     * Constructor to create a new WSDevicePayloadBrowserConnect instance with the specified browser
     * WebSocket ID and host address.
     *
     * @param browserWSID The ID of the browser connected
     * @param wsHostAddress The WebSocket host address that the browser connected to
     */
    public WSDevicePayloadBrowserConnect(String browserWSID, String wsHostAddress) {
        this.browserWSID = browserWSID;
        this.wsHostAddress = wsHostAddress;
    }
    /**
     * Default constructor for WSDevicePayloadBrowserConnect.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSDevicePayloadBrowserConnect() {
    }
}
