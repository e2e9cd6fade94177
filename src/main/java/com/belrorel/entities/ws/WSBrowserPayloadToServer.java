package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * Class to represent a WebSocket payload sent from the browser to the server.
 * The browser can send additional properties stored in the props field.
 */
public class WSBrowserPayloadToServer extends WSBrowserPayload{
    /** A map for storing arbitrary properties sent from the browser to the server. */
    HashMap props;

    /**
     * Retrieves the properties map.
     * @return The properties map.
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the properties map.
     * @param props The properties map to be considered.
     */
    public void setProps(HashMap props) {
        this.props = props;
    }
}
