/*
 * Enumerates the four per-packet statuses in a feedback frame, each with an assigned value from 1
 * to 4. These are not the 0 to 3 wire codes used in TransportCCUtility.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TransportCCPacketStatusSymbol {
    PacketNotReceived(1),

    PacketReceivedSmallDelta(2),

    PacketReceivedLargeOrNegativeDelta(3),

    PacketReceivedWithoutTimestamp(4);

    private final int value;

    TransportCCPacketStatusSymbol(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, TransportCCPacketStatusSymbol> lookup = new HashMap<Integer, TransportCCPacketStatusSymbol>();

    public static TransportCCPacketStatusSymbol getByAssignedValue(int value) {
        // Returns null for any value other than 1 to 4, because the map has no such key.
        return lookup.get(value);
    }

    static {
        for (TransportCCPacketStatusSymbol t : EnumSet.allOf(TransportCCPacketStatusSymbol.class))
        {
            lookup.put(t.getAssignedValue(), t);
        }
    }
}
