/*
 * Carries one entry of the JSON report: the state label, its ISO 8601 timestamp text and two
 * millisecond durations, all filled in by the ledger.
 */
package fm.liveswitch;

class ClientStateTransition {

    public ClientStateTransition() {

    }

    public long getIncrementalTime() { return _incrementalTime; }
    public void setIncrementalTime(long value) { _incrementalTime = value; }
    /**
     * Milliseconds since the previous record, zero for the first one.
     */
    private long _incrementalTime;

    public String getState() { return _state; }
    public void setState(String value) { _state = value; }
    private String _state;

    public String getTimestamp() { return _timestamp; }
    public void setTimestamp(String value) { _timestamp = value; }
    private String _timestamp;

    public long getTotalElapsedTime() { return _totalElapsedTime; }
    public void setTotalElapsedTime(long value) { _totalElapsedTime = value; }
    /**
     * Sum of all incremental times since the first record.
     */
    private long _totalElapsedTime;
}
