package com.belrorel.entities.ws;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebSocket payload for starting a Janus media session with a remote device.
 * Carries the Janus gateway address, endpoint, session and device identifiers
 * and ICE configuration.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadStartJanusSession extends WSBrowserPayload{

    /**
     * The base address of the Janus WebRTC gateway server.
     */
    String janusBaseAddr;

    /**
     * The endpoint ID.
     */
    int endpointID;

    /**
     * The session ID.
     */
    String sessionID;

    /**
     * The ID of the target device for the media session.
     */
    String deviceID;

    /**
     * Additional properties for the session configuration.
     */
    HashMap props;

    /**
     * ICE server configurations.
     */
    ArrayList<HashMap> iceServers;

    /**
     * ICE configuration object used for WebRTC connection.
     */
    HashMap ice;

    /**
     * Default constructor for WSBrowserPayloadStartJanusSession.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadStartJanusSession() {
    }

    /**
     * Constructor to create a new WSBrowserPayloadStartJanusSession instance
     * with the specified Janus configuration parameters.
     *
     * @param janusBaseAddr The base address of the Janus WebRTC gateway server
     * @param endpointID The endpoint ID
     * @param sessionID The session ID
     * @param deviceID The ID of the target device
     */
    public WSBrowserPayloadStartJanusSession(String janusBaseAddr, int endpointID, String sessionID, String deviceID) {
        this.janusBaseAddr = janusBaseAddr;
        this.endpointID = endpointID;
        this.sessionID = sessionID;
        this.deviceID = deviceID;
    }

    /**
     * Gets the additional properties for the session configuration.
     *
     * @return HashMap containing the session configuration properties
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the additional properties for the session configuration.
     *
     * @param props HashMap containing session configuration properties to set
     */
    public void setProps(HashMap props) {
        this.props = props;
    }

    /**
     * Gets the ID of the target device.
     *
     * @return The device ID
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the ID of the target device.
     *
     * @param deviceID The device ID to set
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the base address of the Janus WebRTC gateway server.
     *
     * @return The Janus base address
     */
    public String getJanusBaseAddr() {
        return janusBaseAddr;
    }

    /**
     * Sets the base address of the Janus WebRTC gateway server.
     *
     * @param janusBaseAddr The Janus base address to set
     */
    public void setJanusBaseAddr(String janusBaseAddr) {
        this.janusBaseAddr = janusBaseAddr;
    }

    /**
     * Gets the endpoint ID.
     *
     * @return The endpoint ID
     */
    public int getEndpointID() {
        return endpointID;
    }

    /**
     * Sets the endpoint ID.
     *
     * @param endpointID The endpoint ID to set
     */
    public void setEndpointID(int endpointID) {
        this.endpointID = endpointID;
    }

    /**
     * Gets the session ID.
     *
     * @return The session ID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Sets the session ID.
     *
     * @param sessionID The session ID to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Gets the ICE server configurations.
     *
     * @return List of ICE server configurations
     */
    public ArrayList<HashMap> getIceServers() {
        return iceServers;
    }

    /**
     * Sets the ICE server configurations.
     *
     * @param iceServers List of ICE server configurations to set
     */
    public void setIceServers(ArrayList<HashMap> iceServers) {
        this.iceServers = iceServers;
    }

    /**
     * Gets the ICE configuration object.
     *
     * @return ICE configuration object for WebRTC
     */
    public HashMap getIce() {
        return ice;
    }

    /**
     * Sets the ICE configuration object.
     *
     * @param ice ICE configuration object to set
     */
    public void setIce(HashMap ice) {
        this.ice = ice;
    }
}
