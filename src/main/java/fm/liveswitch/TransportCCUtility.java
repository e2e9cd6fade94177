/*
 * Converts packet status symbols to and from the one-bit and two-bit codes used in status chunks.
 * The one-bit form only tells a small-delta receipt apart from everything else. The two-bit form
 * maps codes 0 to 3 to the four statuses in declaration order.
 */
package fm.liveswitch;

abstract class TransportCCUtility {
    public static TransportCCPacketStatusSymbol deserialize1BitStatusSymbol(boolean symbolValue) {
        if (symbolValue) {
            return TransportCCPacketStatusSymbol.PacketReceivedSmallDelta;
        }
        return TransportCCPacketStatusSymbol.PacketNotReceived;
    }

    public static TransportCCPacketStatusSymbol deserialize2BitStatusSymbol(int symbolValue) {
        TransportCCPacketStatusSymbol result = TransportCCPacketStatusSymbol.PacketNotReceived;

        if (symbolValue == 0) {
            result = TransportCCPacketStatusSymbol.PacketNotReceived;
        }
        else if (symbolValue == 1) {
            result = TransportCCPacketStatusSymbol.PacketReceivedSmallDelta;
        }
        else if (symbolValue == 2) {
            result = TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta;
        }
        else if (symbolValue == 3) {
            result = TransportCCPacketStatusSymbol.PacketReceivedWithoutTimestamp;
        }
        else {
            // Any other code asks the enum for assigned value 0, which no constant has, so the
            // result is null.
            result = TransportCCPacketStatusSymbol.getByAssignedValue(0);
        }

        return result;
    }

    public static boolean serialize1BitStatusSymbol(TransportCCPacketStatusSymbol symbol) {
        // Any status except a small-delta receipt, including a large delta, encodes as false.
        return Global.equals(symbol, TransportCCPacketStatusSymbol.PacketReceivedSmallDelta);
    }

    public static int serialize2BitStatusSymbol(TransportCCPacketStatusSymbol symbol) {
        if (Global.equals(symbol, TransportCCPacketStatusSymbol.PacketNotReceived)) {
            return 0;
        }

        if (Global.equals(symbol, TransportCCPacketStatusSymbol.PacketReceivedSmallDelta)) {
            return 1;
        }

        if (Global.equals(symbol, TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta)) {
            return 2;
        }

        if (Global.equals(symbol, TransportCCPacketStatusSymbol.PacketReceivedWithoutTimestamp)) {
            return 3;
        }

        // A symbol matching none of the four yields 4.
        return 4;
    }

    /**
     * Only static members are used; the constructor is package-private.
     */
    TransportCCUtility() {
    }
}
