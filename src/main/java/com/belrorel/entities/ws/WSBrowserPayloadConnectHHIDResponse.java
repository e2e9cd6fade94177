package com.belrorel.entities.ws;

/**
 * WebSocket payload answering an HHID connection request.
 * This class encapsulates the HHID and the unique connection ID of the connection.
 *
 * @see WSBrowserPayload
 */
public class WSBrowserPayloadConnectHHIDResponse extends WSBrowserPayload{

    /**
     * The HHID of the connection.
     */
    String hhid;

    /**
     * The unique connection ID for this specific connection.
     */
    String hhidConnectionID; //Each connection must be treated unique, even for the same HHID

    public WSBrowserPayloadConnectHHIDResponse() {
    }

    public WSBrowserPayloadConnectHHIDResponse(String hhid, String hhidConnectionID) {
        this.hhid = hhid;
        this.hhidConnectionID = hhidConnectionID;
    }

    /**
     * Gets the HHID associated with this connection response.
     *
     * @return The HHID string.
     */
    public String getHhid() {
        return hhid;
    }

    /**
     * Sets the HHID for this connection response.
     *
     * @param hhid The HHID to set.
     */
    public void setHhid(String hhid) {
        this.hhid = hhid;
    }

    /**
     * Gets the unique connection ID for this HHID connection.
     *
     * @return The connection ID.
     */
    public String getHhidConnectionID() {
        return hhidConnectionID;
    }

    /**
     * Sets the unique connection ID for this HHID connection.
     *
     * @param hhidConnectionID The connection ID to set.
     */
    public void setHhidConnectionID(String hhidConnectionID) {
        this.hhidConnectionID = hhidConnectionID;
    }
}
