/*
 * Defines the platform kinds, each tied to a fixed integer code from 1 to 14, and maps codes back
 * to constants through a static table filled once when the enum class initialises.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlatformType {
    Unknown(1),

    Windows(2),

    Android(3),

    MacOS(4),

    IOs(5),

    Linux(6),

    Maui(7),

    Unity(8),

    Chrome(9),

    Safari(10),

    Firefox(11),

    Edge(12),

    Opera(13),

    Ie(14);

    private int value;

    private static Map<Integer, PlatformType> lookup = new HashMap<Integer, PlatformType>();

    static {
        for (PlatformType platformType : EnumSet.allOf(PlatformType.class)) {
            lookup.put(platformType.getAssignedValue(), platformType);
        }
    }

    private PlatformType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Returns null for any code without a constant, such as 0 or 15.
     */
    public static PlatformType getByAssignedValue(int assignedValue) {
        return lookup.get(assignedValue);
    }
}
