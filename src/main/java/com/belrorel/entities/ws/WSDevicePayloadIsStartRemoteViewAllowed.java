package com.belrorel.entities.ws;

/**
 * WebSocket device payload asking whether starting a remote view session is allowed.
 *
 * @see WSDevicePayload
 */

public class WSDevicePayloadIsStartRemoteViewAllowed extends WSDevicePayload{

    /**
     * Default constructor for WSDevicePayloadIsStartRemoteViewAllowed.
     */
    public WSDevicePayloadIsStartRemoteViewAllowed() {
    }
}
