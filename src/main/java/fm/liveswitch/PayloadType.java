package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Payload Type Enum
 */
enum PayloadType {
    /**
     * Assigned values must stay distinct, because the reverse lookup keeps only the last constant
     * put under each value.
     */
    Stun(1),
    ZRtp(2),
    Dtls(3),
    Turn(4),
    Rtp(5),
    Unknown(6);

    // <summary>
    // Reverse lookup table.
    // </summary>
    private static final Map<Integer, PayloadType> lookup;
    static {
        lookup = new HashMap<Integer, PayloadType>();
        for (PayloadType type : EnumSet.allOf(PayloadType.class)) {
            // Enum constants are built before this static block runs, so every assigned value is
            // already set here.
            lookup.put(type.getAssignedValue(), type);
        }
    }

    // <summary>
    // The assigned value.
    // </summary>
    private final int value;

    // <summary>
    // Creates a enum variable with assigned value.
    // </summary>
    // <param name="value">Assigned value.</param>
    PayloadType(int value) {
        this.value = value;
    }

    /**
     * Gets the assigned value.
     */
    public int getAssignedValue() {
        return this.value;
    }

    /**
     * Gets the enum given an assigned value.
     */
    public static PayloadType getByAssignedValue(int assignedValue) {
        // Values with no constant, such as 0 or 7, return null.
        return lookup.get(assignedValue);
    }
}
