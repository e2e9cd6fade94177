package com.belrorel.entities.ws;

/**
 * Device answer to a remote view request: whether the user allowed it.
 */
public class WSDevicePayloadIsRemoteAllowedResponse extends WSDevicePayload {

    private boolean allowed;

    public WSDevicePayloadIsRemoteAllowedResponse() {
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
