/*
 * Holds one ledger entry: a client state, a wall-clock date and a millisecond stopwatch reading,
 * plus a fixed text label for the state.
 */
package fm.liveswitch;

public class ClientStateRecord {

    public ClientStateRecord() {
        // Defaults to construction time; the ledger overwrites it with the current UTC time.
        _dateTime = new java.util.Date();
    }

    public ClientState getState() { return _state; }
    public void setState(ClientState value) { _state = value; }
    private ClientState _state;

    /**
     * Maps the five known states to fixed labels; any other value yields "Unknown".
     */
    public String getClientStateString() {
        if (Global.equals(getState(), ClientState.New))
            return "New";
        else if (Global.equals(getState(), ClientState.Registering))
            return "Registering";
        else if (Global.equals(getState(), ClientState.Registered))
            return "Registered";
        else if (Global.equals(getState(), ClientState.Unregistering))
            return "Unregistering";
        else if (Global.equals(getState(), ClientState.Unregistered))
            return "Unregistered";
        return "Unknown";
    }

    public java.util.Date getDateTime() { return _dateTime; }
    public void setDateTime(java.util.Date value) { _dateTime = value; }
    private java.util.Date _dateTime;

    public long getTimeStamp() { return _timeStamp; }
    public void setTimeStamp(long value) { _timeStamp = value; }
    /**
     * Milliseconds, only meaningful as a difference from another record's value.
     */
    private long _timeStamp;
}
