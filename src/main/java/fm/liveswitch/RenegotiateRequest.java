/*
 * Holds one queued renegotiation: the promise its requester waits on and the config to apply.
 * RenegotiationManager creates one for each push, and destroy rejects the promise if it is still
 * queued.
 */
package fm.liveswitch;

/*package-private*/ class RenegotiateRequest {

    public RenegotiateRequest() {

    }

    private fm.liveswitch.Promise<java.lang.Object> _fulfillmentPromise;

    public fm.liveswitch.Promise<java.lang.Object> getFulfillmentPromise() {
        return _fulfillmentPromise;
    }

    public void setFulfillmentPromise(fm.liveswitch.Promise<java.lang.Object> value) {
        _fulfillmentPromise = value;
    }

    private ConnectionConfig _requestedConfig;
    public ConnectionConfig getRequestedConfig() { return _requestedConfig; }
    public void setRequestedConfig(ConnectionConfig value) { _requestedConfig = value; }

}
