/*
 * Holds one client registration's channel promise, token, timestamp and media intent as plain
 * mutable fields, filled by the constructor and changeable later through the setters with no
 * validation or copying.
 */
package fm.liveswitch;

class ClientRegistrationInfo {
    private MediaIntent _mediaIntent;
    private Promise<Channel[]> _promise;
    private long _timestamp;
    private String _token;

    /**
     * Assigns through the setters rather than the fields, so null arguments are stored exactly as
     * given.
     */
    public ClientRegistrationInfo(Promise<Channel[]> promise, String token, long timestamp, MediaIntent mediaIntent) {
        setPromise(promise);
        setToken(token);
        setTimestamp(timestamp);
        setMediaIntent(mediaIntent);
    }

    public MediaIntent getMediaIntent() {
        return _mediaIntent;
    }

    public Promise<Channel[]> getPromise() {
        return _promise;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public String getToken() {
        return _token;
    }

    public void setMediaIntent(MediaIntent value) {
        _mediaIntent = value;
    }

    public void setPromise(Promise<Channel[]> value) {
        _promise = value;
    }

    public void setTimestamp(long value) {
        _timestamp = value;
    }

    public void setToken(String value) {
        _token = value;
    }
}
