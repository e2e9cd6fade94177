/*
 * Plain holder for one event within a state transition: a type, a timestamp string, and
 * incremental and total elapsed times, each with a getter and setter. Unlike StateTransition, it
 * has no JSON reading of its own.
 */
package fm.liveswitch;

class StateTransitionEvent
{
    private long _incrementalTime;
    private String _timestamp;
    private long _totalElapsedTime;
    private String _type;

    public long getIncrementalTime() {
        return _incrementalTime;
    }

    public String getTimestamp() {
        return _timestamp;
    }

    public long getTotalElapsedTime() {
        return _totalElapsedTime;
    }

    public String getType() {
        return _type;
    }

    public void setIncrementalTime(long value) {
        _incrementalTime = value;
    }

    public void setTimestamp(String value) {
        _timestamp = value;
    }

    public void setTotalElapsedTime(long value) {
        _totalElapsedTime = value;
    }

    public void setType(String value) {
        _type = value;
    }

    /**
     * Strings start null and both times start at zero until set.
     */
    public StateTransitionEvent() {
    }
}
