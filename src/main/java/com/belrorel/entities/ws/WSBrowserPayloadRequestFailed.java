package com.belrorel.entities.ws;

/**
 * WebSocket payload sent to the browser to indicate that a request has failed.
 *
 * @see WSBrowserPayload
 */
public class WSBrowserPayloadRequestFailed extends WSBrowserPayload{

    /**
     * Creates a payload for the given failed request and failure reason.
     *
     * @param request The request that failed
     * @param failReason The reason for the failure
     */
    public WSBrowserPayloadRequestFailed(String request, String failReason) {
        this.request = request;
        this.failReason = failReason;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    /** The request that failed. */
    String request;
    /** The reason for the failure. */
    String failReason;

    /**
     * Default constructor for WSBrowserPayloadRequestFailed.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadRequestFailed() {
    }
}
