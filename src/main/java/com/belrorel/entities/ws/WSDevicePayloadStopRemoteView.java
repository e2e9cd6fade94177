package com.belrorel.entities.ws;

/**
 * WebSocket device payload signalling that a remote viewing session is to stop or has stopped.
 *
 * @see WSDevicePayload
 * @see WSDevicePayloadIsStartRemoteViewAllowed
 */

public class WSDevicePayloadStopRemoteView extends WSDevicePayload{

    /**
     * Default constructor for WSDevicePayloadStopRemoteView.
     */
    public WSDevicePayloadStopRemoteView() {
    }
}
