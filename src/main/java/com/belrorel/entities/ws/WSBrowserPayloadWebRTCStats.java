package com.belrorel.entities.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * WebSocket payload sent from the browser containing WebRTC statistics
 * for a WebRTC session.
 *
 */
public class WSBrowserPayloadWebRTCStats extends WSBrowserPayload{

    /**
     * The unique identifier of the WebRTC session.
     */
    private String sessionId;

    /**
     * The ID of the device involved in the WebRTC session.
     */
    private String deviceId;

    /**
     * A measure of the media quality.
     */
    private double mediaQuality;

    /**
     * A measure of the network quality.
     */
    private double networkQuality;

    /**
     * The ICE server used.
     */
    private String iceServer;

    /**
     * value indicating if the media was relayed through a server (e.g., TURN server).
     * true if relayed, false otherwise.
     */
    @JsonProperty("isRelayed")
    private Boolean isRelayed;

    /**
     * Default constructor for WSBrowserPayloadWebRTCStats.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadWebRTCStats() {
    }

    /**
     * Gets the session ID.
     *
     * @return The session ID.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session ID.
     *
     * @param sessionId The session ID to set.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets the device ID.
     *
     * @return The device ID.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the device ID.
     *
     * @param deviceId The device ID to set.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Gets the media quality.
     *
     * @return The media quality.
     */
    public double getMediaQuality() {
        return mediaQuality;
    }

    /**
     * Sets the media quality.
     *
     * @param mediaQuality The media quality to set.
     */
    public void setMediaQuality(double mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    /**
     * Gets the network quality.
     *
     * @return The network quality.
     */
    public double getNetworkQuality() {
        return networkQuality;
    }

    /**
     * Sets the network quality.
     *
     * @param networkQuality The network quality to set.
     */
    public void setNetworkQuality(double networkQuality) {
        this.networkQuality = networkQuality;
    }

    /**
     * Checks if the WebRTC session is relayed.
     *
     * @return true if the session is relayed, false otherwise.
     */
    @JsonProperty("isRelayed")
    public Boolean isRelayed() {
        return isRelayed;
    }

    /**
     * Sets whether the WebRTC session is relayed.
     *
     * @param relayed The relayed status to set.
     */
    @JsonProperty("isRelayed")
    public void setRelayed(Boolean relayed) {
        isRelayed = relayed;
    }

    /**
     * Gets the ICE server.
     *
     * @return The ICE server.
     */
    public String getIceServer() {
        return iceServer;
    }

    /**
     * Sets the ICE server.
     *
     * @param iceServer The ICE server to set.
     */
    public void setIceServer(String iceServer) {
        this.iceServer = iceServer;
    }
}
