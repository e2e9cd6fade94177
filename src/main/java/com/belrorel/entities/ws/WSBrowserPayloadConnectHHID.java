package com.belrorel.entities.ws;

import java.util.HashMap;
import java.util.List;

/**
 * WebSocket payload sent from the browser to connect to devices by HHID.
 * A single request can target multiple devices.
 *
 * @see WSBrowserPayload
 * @see WSBrowserPayloadConnect
 */

public class WSBrowserPayloadConnectHHID extends WSBrowserPayload{

    /**
     * List of device IDs to be connected.
     */
    List<String> devices;

    /**
     * The HHID to connect with.
     */
    String hhid;
    /**
     * Properties associated with the connection request.
     */
    HashMap props;

    /**
     * Gets the list of device IDs to connect.
     *
     * @return List of device IDs to be connected
     */
    public List<String> getDevices() {
        return devices;
    }

    /**
     * Sets the list of device IDs to connect.
     *
     * @param devices List of device IDs to set
     */
    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    /**
     * Gets the HHID.
     *
     * @return The HHID as specified in this connect payload
     */
    public String getHhid() {
        return hhid;
    }

    /**
     * Sets the HHID.
     *
     * @param hhid The HHID to set
     */
    public void setHhid(String hhid) {
        this.hhid = hhid;
    }

    /**
     * Gets the properties associated with the connection request.
     *
     * @return HashMap containing the connection properties
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the properties associated with the connection request.
     *
     * @param props HashMap containing connection properties to set
     */
    public void setProps(HashMap props) {
        this.props = props;
    }
}
