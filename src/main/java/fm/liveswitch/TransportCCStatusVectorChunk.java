/*
 * Encodes a status-vector chunk that holds either 14 one-bit or 7 two-bit packet status symbols in
 * its data buffer. Bit 1 selects the width, and the symbol bits follow from bit 2. Getters decode
 * them through TransportCCUtility. The constructor writes the width bit before the symbols,
 * because setSymbols reads it back to choose the layout.
 */
package fm.liveswitch;

public class TransportCCStatusVectorChunk extends TransportCCPacketStatusChunk {
    private TransportCCPacketStatusSymbol[] get14Symbols() {
        TransportCCPacketStatusSymbol[] symbols = new TransportCCPacketStatusSymbol[14];

        int bitIndex = 0;
        // Reads positions 2 through 15, one bit per symbol.
        for (int i = 0; i < 14; i++) {
            symbols[i] = TransportCCUtility.deserialize1BitStatusSymbol(super.getDataBuffer().read1(0, bitIndex + 2));
            bitIndex++;
        }

        return symbols;
    }

    private TransportCCPacketStatusSymbol[] get7Symbols() {
        TransportCCPacketStatusSymbol[] symbols = new TransportCCPacketStatusSymbol[7];

        int bitIndex = 0;
        for (int i = 0; i < 7; i++) {
            // bitIndex is raised before each read, so the reads land at 2, 4, ..., 14 and cover
            // bits 2 to 15.
            symbols[i] = TransportCCUtility.deserialize2BitStatusSymbol(super.getDataBuffer().read2(0, (bitIndex += 2)));
        }

        return symbols;
    }

    public int getSymbolCount() {
        // The width bit set means 7 two-bit symbols; clear means 14 one-bit ones.
        return getSymbolSize() ? 7 : 14;
    }

    public int getSymbolList() {
        // Raw 14-bit symbol field starting at bit 2, returned without decoding.
        return super.getDataBuffer().read14(0, 2);
    }

    public TransportCCPacketStatusSymbol[] getSymbols() {
        return getSymbolSize() ? get7Symbols() : get14Symbols();
    }

    public boolean getSymbolSize() {
        return super.getDataBuffer().read1(0, 1);
    }

    private void set14Symbols(TransportCCPacketStatusSymbol[] symbols) {
        int bitIndex = 0;
        for (int i = 0; i < 14; i++) {
            // Past the array's end the bit is written as 0. In the one-bit form only
            // PacketReceivedSmallDelta becomes 1, so a large-delta status reads back as not
            // received.
            boolean symbolValue = (i < ArrayExtensions.getLength(symbols)) ? TransportCCUtility.serialize1BitStatusSymbol(symbols[i]) : false;
            super.getDataBuffer().write1(symbolValue, 0, bitIndex + 2);
            bitIndex++;
        }
    }

    private void set7Symbols(TransportCCPacketStatusSymbol[] symbols) {
        int bitIndex = 0;
        for (int i = 0; i < 7; i++) {
            int symbolValue = (i < ArrayExtensions.getLength(symbols)) ? TransportCCUtility.serialize2BitStatusSymbol(symbols[i]) : 0;
            super.getDataBuffer().write2(symbolValue, 0, (bitIndex += 2));
        }
    }

    private void setSymbolList(int value) {
        super.getDataBuffer().write14(value, 0, 2);
    }

    private void setSymbols(TransportCCPacketStatusSymbol[] value) {
        if (getSymbolSize()) {
            set7Symbols(value);
        }
        else {
            set14Symbols(value);
        }
    }

    private void setSymbolSize(boolean value) {
        super.getDataBuffer().write1(value, 0, 1);
    }

    public TransportCCStatusVectorChunk(DataBuffer dataBuffer) {
        // Wraps an existing buffer; symbols are decoded only when asked for.
        super(getRegisteredType(), dataBuffer);
    }

    public TransportCCStatusVectorChunk(boolean isSymbolCount, TransportCCPacketStatusSymbol[] symbols) {
        super(getRegisteredType());

        // Must come before setSymbols, which reads this bit back to pick the layout.
        setSymbolSize(isSymbolCount);

        // set symbols - 1 for 7, 0 for 14 - but verify size
        if (isSymbolCount) {
            if (ArrayExtensions.getLength(symbols) != 7) {
                int length = ArrayExtensions.getLength(symbols);
                throw new RuntimeException(new Exception(StringExtensions.format("Expected 7 symbols but only received {0}", IntegerExtensions.toString(length))));
            }
        }
        else {
            if (ArrayExtensions.getLength(symbols) != 14) {
                int length = ArrayExtensions.getLength(symbols);
                throw new RuntimeException(new Exception(StringExtensions.format("Expected 14 symbols but only received {0}", IntegerExtensions.toString(length))));
            }
        }

        setSymbols(symbols);
    }

    public static boolean getRegisteredType() {
        // Constant passed as the chunk type to the base constructor.
        return true;
    }
}
