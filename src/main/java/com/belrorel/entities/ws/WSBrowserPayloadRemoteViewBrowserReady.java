package com.belrorel.entities.ws;

/**
 * WebSocket payload sent from the browser to indicate that the browser is ready for a remote view session.
 * Carries the stream session ID of the remote view session for the target device.
 *
 * @see WSBrowserToDevicePayload
 * @see WSDevicePayloadIsStartRemoteViewAllowed
 */

public class WSBrowserPayloadRemoteViewBrowserReady extends WSBrowserToDevicePayload{

    /**
     * The unique identifier for the remote view stream session.
     */
    String streamSessionId;

    /**
     * Gets the unique identifier for the remote view stream session.
     *
     * @return The remote view stream session ID
     */
    public String getStreamSessionId() {
        return streamSessionId;
    }

    /**
     * Sets the unique identifier for the remote view stream session.
     *
     * @param streamSessionId The remote view stream session ID to set
     */
    public void setStreamSessionId(String streamSessionId) {
        this.streamSessionId = streamSessionId;
    }
}
