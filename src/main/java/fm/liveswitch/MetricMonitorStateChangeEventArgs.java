/*
 * Event payload handed to state-change listeners. It holds the new state, the sample value that
 * triggered the change, the threshold in effect and the window's trend slope. Its setters are
 * private, so the values are fixed once constructed.
 */
package fm.liveswitch;

public class MetricMonitorStateChangeEventArgs
{
    private MetricMonitorState _state;
    private int _threshold;
    private float _trend;
    private int _value;

    public MetricMonitorState getState()
    {
        return _state;
    }

    private void setState(MetricMonitorState value)
    {
        _state = value;
    }

    public int getThreshold()
    {
        return _threshold;
    }

    private void setThreshold(int value)
    {
        _threshold = value;
    }

    public float getTrend()
    {
        return _trend;
    }

    private void setTrend(float value)
    {
        _trend = value;
    }

    public int getValue()
    {
        return _value;
    }

    private void setValue(int value)
    {
        _value = value;
    }

    /**
     * The arguments arrive in the order state, value, threshold, trend, which differs from the
     * order of the field declarations.
     */
    public MetricMonitorStateChangeEventArgs(MetricMonitorState state, int value, int threshold, float trend)
    {
        this.setState(state);
        this.setValue(value);
        this.setThreshold(threshold);
        this.setTrend(trend);
    }
}
