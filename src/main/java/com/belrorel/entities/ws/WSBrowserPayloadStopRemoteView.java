package com.belrorel.entities.ws;

/**
 * WebSocket payload sent from the browser to request stopping a remote viewing session.
 * The target device is identified by the inherited device ID.
 *
 * @see WSBrowserToDevicePayload
 */

public class WSBrowserPayloadStopRemoteView extends WSBrowserToDevicePayload{

    /**
     * Default constructor for WSBrowserPayloadStopRemoteView.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadStopRemoteView() {
    }

}
