/*
 * A two-valued monitor state in which each constant carries a fixed integer code. A static map
 * built at class load turns codes back into constants, and getByAssignedValue returns null for any
 * code not in the map.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MetricMonitorState {
    Stable(1),

    Unstable(2);

    private static final Map<Integer, MetricMonitorState> lookup = new HashMap<Integer, MetricMonitorState>();

    static {
        for (MetricMonitorState t : EnumSet.allOf(MetricMonitorState.class)) {
            lookup.put(t.getAssignedValue(), t);
        }
    }

    private final int value;

    MetricMonitorState(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    public static MetricMonitorState getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
