/*
 * Lists three simulcast stream utilization states, each tied to a fixed integer from 1 to 3, and
 * keeps a static table for looking up a constant by its integer.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SimulcastStreamState
{
    Underutilized(1),

    Normal(2),

    Overutilized(3);

    private SimulcastStreamState(int value)
    {
        this.value = value;
    }

    private final int value;

    public int getAssignedValue()
    {
        return this.value;
    }

    /**
     * Filled once by the static initializer below; getByAssignedValue returns null for integers
     * outside 1–3, for example 0.
     */
    private static final Map<Integer, SimulcastStreamState> lookup = new HashMap<Integer, SimulcastStreamState>();

    static
    {
        for (SimulcastStreamState s : EnumSet.allOf(SimulcastStreamState.class))
        {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    public static SimulcastStreamState getByAssignedValue(int value)
    {
        return lookup.get(value);
    }
}
