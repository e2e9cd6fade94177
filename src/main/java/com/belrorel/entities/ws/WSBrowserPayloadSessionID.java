package com.belrorel.entities.ws;

/**
 * WebSocket payload identifying a browser client session.
 * Contains a unique session identifier and the WebSocket server's address.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadSessionID extends WSBrowserPayload {

    /**
     * The address of the WebSocket server.
     */
    String wsAddress;

    /**
     * The unique identifier of the browser session.
     */
    String browserSessionID;

    /**
     * Gets the address of the WebSocket server.
     *
     * @return The WebSocket server address as specified in this session payload
     */
    public String getWsAddress() {
        return wsAddress;
    }

    /**
     * Sets the address of the WebSocket server.
     *
     * @param wsAddress The WebSocket server address to set
     */
    public void setWsAddress(String wsAddress) {
        this.wsAddress = wsAddress;
    }

    /**
     * Gets the unique identifier of the browser session.
     *
     * @return The browser session ID as specified in this session payload
     */
    public String getBrowserSessionID() {
        return browserSessionID;
    }

    /**
     * Sets the unique identifier of the browser session.
     *
     * @param browserSessionID The browser session ID to set
     */
    public void setBrowserSessionID(String browserSessionID) {
        this.browserSessionID = browserSessionID;
    }

    /**
     * Constructor to create a new WSBrowserPayloadSessionID instance
     * with the specified browser session ID.
     *
     * @param browserSessionID The unique identifier of the browser session
     */
    public WSBrowserPayloadSessionID(String browserSessionID) {
        this.browserSessionID = browserSessionID;
    }
}
