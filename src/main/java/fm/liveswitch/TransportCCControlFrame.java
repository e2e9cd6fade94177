/*
 * Reads and builds a feedback frame whose feedback control information holds a 16-bit base
 * sequence number, a 16-bit packet status count, a 24-bit reference time, an 8-bit feedback packet
 * count, a run of 2-byte packet status chunks and then the receive deltas. Parsing is lazy:
 * getPacketStatusChunks decodes the chunks once and caches them. getReceiveDeltas then uses the
 * cached chunks to find where the deltas start and how many bytes each takes, and caches its own
 * result. The millisecond, tick, unpack and toString views all build on these two caches. The
 * field constructor sizes the buffer with getRequiredBufferSize, then writes the fields, the
 * chunks and the clamped deltas in that order.
 */
package fm.liveswitch;

import java.util.ArrayList;

public class TransportCCControlFrame extends RtpControlFrame {
    /**
     * Set on first request; once set, later changes to the buffer are not reflected here.
     */
    private TransportCCPacketStatusChunk[] __packetStatusChunks;
    /**
     * Raw deltas in 250-microsecond units, decoded on first request and cached like the chunks.
     */
    private int[] __receiveDeltas;
    /**
     * True when the builder already holds text that does not end in a newline, so a separator goes
     * only between entries and never at the very start.
     */
    private static boolean addNewLine(StringBuilder sb) {
        return StringBuilderExtensions.getLength(sb) > 0 && !StringUtility.stringBuilderEndsWithNewline(sb);
    }

    /**
     * Keeps a value inside the signed 16-bit range its two-byte slot can hold, e.g. 40000 becomes
     * 32767 and -40000 becomes -32768.
     */
    private static int clampLargeOrNegativeDelta(int d) {
        return MathAssistant.max(Short.MIN_VALUE, MathAssistant.min(Short.MAX_VALUE, d));
    }

    /**
     * Keeps a value inside the single unsigned byte a small delta occupies, e.g. -3 becomes 0 and
     * 300 becomes 255.
     */
    private static int clampSmallDelta(int d) {
        return MathAssistant.max(0, MathAssistant.min(255, d));
    }

    public int getBaseSequenceNumber() {
        return super.getDataBuffer().read16(super.getFeedbackControlInformationOffset());
    }

    public int getFeedbackPacketCount() {
        // The single byte at offset 7, directly after the 24-bit reference time.
        return super.getDataBuffer().read8(super.getFeedbackControlInformationOffset() + 7);
    }

    public TransportCCPacketStatusChunk[] getPacketStatusChunks() {
        // Decoding stops when the declared packet count is used up or when fewer than two bytes
        // remain, so a truncated buffer yields fewer chunks.
        if (__packetStatusChunks == null) {
            int packetStatusCount = getPacketStatusCount();
            int dataBufferIndex = super.getFeedbackControlInformationOffset() + 8;
            int dataBufferLength = super.getDataBuffer().getLength();
            ArrayList<TransportCCPacketStatusChunk> packetStatusChunkBuilder = new ArrayList<TransportCCPacketStatusChunk>();
            while (packetStatusCount > 0 && dataBufferIndex + 2 <= dataBufferLength) {
                // The first bit of each two-byte chunk selects its kind. A vector chunk subtracts
                // its symbol count from the remaining count, and a run-length chunk subtracts its
                // run length. E.g. with a count of 20, a run of 14 leaves 6, and a following
                // vector chunk of 7 symbols drives it to -1 and ends the loop.
                boolean type = super.getDataBuffer().read1(dataBufferIndex, 0);
                if (Global.equals(type, TransportCCStatusVectorChunk.getRegisteredType())) {
                    TransportCCStatusVectorChunk vectorChunk = new TransportCCStatusVectorChunk(super.getDataBuffer().subset(dataBufferIndex, 2));
                    dataBufferIndex += 2;
                    packetStatusCount -= vectorChunk.getSymbolCount();
                    packetStatusChunkBuilder.add(vectorChunk);
                }
                else if (Global.equals(type, TransportCCRunLengthChunk.getRegisteredType())) {
                    TransportCCRunLengthChunk runLengthChunk = new TransportCCRunLengthChunk(super.getDataBuffer().subset(dataBufferIndex, 2));
                    dataBufferIndex += 2;
                    packetStatusCount -= runLengthChunk.getRunLength();
                    packetStatusChunkBuilder.add(runLengthChunk);
                }
            }
            __packetStatusChunks = packetStatusChunkBuilder.toArray(new TransportCCPacketStatusChunk[0]);
        }

        return __packetStatusChunks;
    }

    public int getPacketStatusCount() {
        return super.getDataBuffer().read16(super.getFeedbackControlInformationOffset() + 2);
    }

    public int[] getReceiveDeltas() {
        if (__receiveDeltas == null) {
            TransportCCPacketStatusChunk[] packetStatusChunks = getPacketStatusChunks();
            // Deltas begin right after the last chunk, at 8 fixed bytes plus two bytes per chunk.
            int receiveDeltas_DataBufferIndex = super.getFeedbackControlInformationOffset() + 8 + (ArrayExtensions.getLength(packetStatusChunks) * 2);
            int dataBufferLength = super.getDataBuffer().getLength();
            ArrayList<Integer> receiveDeltas_Builder = new ArrayList<Integer>();
            for (TransportCCPacketStatusChunk chunk : packetStatusChunks) {
                // A true type marks a vector chunk here, matching the cast; every symbol in it is
                // examined, including any past the declared packet count.
                if (chunk.getType()) {
                    TransportCCStatusVectorChunk vectorChunk = (TransportCCStatusVectorChunk)chunk;
                    for (TransportCCPacketStatusSymbol symbol : vectorChunk.getSymbols()) {
                        // Small deltas are one unsigned byte, and large or negative ones are a
                        // signed 16-bit value. Not-received symbols take no bytes and add no
                        // entry. A delta that would run past the buffer end is skipped, so the
                        // result can hold fewer values than there are received symbols.
                        if (symbol == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta && receiveDeltas_DataBufferIndex + 1 <= dataBufferLength) {
                            receiveDeltas_Builder.add(super.getDataBuffer().read8(receiveDeltas_DataBufferIndex));
                            receiveDeltas_DataBufferIndex++;
                        }
                        else if (symbol == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta && receiveDeltas_DataBufferIndex + 2 <= dataBufferLength) {
                            receiveDeltas_Builder.add(super.getDataBuffer().read16Signed(receiveDeltas_DataBufferIndex));
                            receiveDeltas_DataBufferIndex += 2;
                        }
                    }
                }
                else {
                    TransportCCRunLengthChunk runLengthChunk = (TransportCCRunLengthChunk)chunk;
                    TransportCCPacketStatusSymbol symbol = runLengthChunk.getSymbol();
                    // A run-length chunk reads one delta per repetition of its symbol, stopping
                    // early at the buffer end.
                    if (symbol == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta) {
                        for (int i = 0; i < runLengthChunk.getRunLength() && receiveDeltas_DataBufferIndex + 1 <= dataBufferLength; i++) {
                            receiveDeltas_Builder.add(super.getDataBuffer().read8(receiveDeltas_DataBufferIndex));
                            receiveDeltas_DataBufferIndex++;
                        }
                    }
                    else if (symbol == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta) {
                        for (int i = 0; i < runLengthChunk.getRunLength() && receiveDeltas_DataBufferIndex + 2 <= dataBufferLength; i++) {
                            receiveDeltas_Builder.add(super.getDataBuffer().read16Signed(receiveDeltas_DataBufferIndex));
                            receiveDeltas_DataBufferIndex += 2;
                        }
                    }
                }
            }
            __receiveDeltas = Utility.toIntArray(receiveDeltas_Builder);
        }

        return __receiveDeltas;
    }

    /**
     * Converts the encoded received delta values to millis
     */
    public double[] getReceiveDeltasInMillis() {
        // Each raw value goes through receiveDeltaInMillis, e.g. 6 becomes 1.5 and -4 becomes
        // -1.0.
        int[] receiveDeltas = getReceiveDeltas();
        double[] receiveDeltasInMillis = new double[ArrayExtensions.getLength(receiveDeltas)];
        for (int i = 0; i < ArrayExtensions.getLength(receiveDeltasInMillis); i++) {
            receiveDeltasInMillis[i] = receiveDeltaInMillis(receiveDeltas[i]);
        }
        return receiveDeltasInMillis;
    }

    /**
     * Converts the encoded received delta values to ticks
     */
    public int[] getReceiveDeltasInTicks() {
        // Each raw value goes through receiveDeltaInTicks; length and order match
        // getReceiveDeltas.
        int[] receiveDeltas = getReceiveDeltas();
        int[] receiveDeltasInTicks = new int[ArrayExtensions.getLength(receiveDeltas)];
        for (int i = 0; i < ArrayExtensions.getLength(receiveDeltasInTicks); i++) {
            receiveDeltasInTicks[i] = receiveDeltaInTicks(receiveDeltas[i]);
        }
        return receiveDeltasInTicks;
    }

    public int getReferenceTime() {
        return super.getDataBuffer().read24(super.getFeedbackControlInformationOffset() + 4);
    }

    public int getReferenceTimeInMillis() {
        // The stored value counts 64 ms steps, e.g. 1000 gives 64000; the largest 24-bit value,
        // 16777215, gives 1073741760, which still fits in an int.
        return getReferenceTime() * 64;
    }

    public int getReferenceTimeInTicks() {
        return getReferenceTimeInMillis() * Constants.getTicksPerMillisecond();
    }

    private static int getRequiredBufferSize(TransportCCPacketStatusChunk[] packetStatusChunks) {
        // common header, rtcp payload header, base sequence number, packet status count, reference time, feedback packet count, packet status chunks, fci data
        int requiredBufferSize = MediaControlFrame.getFixedHeaderLength() + FeedbackControlFrame.getFixedPayloadHeaderLength() + 8 + (ArrayExtensions.getLength(packetStatusChunks) * 2);
        // Adds the delta bytes each chunk implies: one per small delta, two per large or negative
        // one, none for not-received. E.g. a run-length chunk of 3 small deltas plus a vector
        // chunk holding 2 large ones adds 3 + 4 on top of the 8 fixed bytes and 4 chunk bytes. The
        // array must not be null, or the for-each throws.
        for (TransportCCPacketStatusChunk transportCCPacketStatusChunk : packetStatusChunks) {
            if (transportCCPacketStatusChunk.getType()) {
                TransportCCStatusVectorChunk vectorChunk = (TransportCCStatusVectorChunk)transportCCPacketStatusChunk;
                for (TransportCCPacketStatusSymbol symbol : vectorChunk.getSymbols()) {
                    if (symbol == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta) {
                        requiredBufferSize++;
                    }
                    else if (symbol == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta) {
                        requiredBufferSize += 2;
                    }
                }
            }
            else {
                TransportCCRunLengthChunk runLengthChunk = (TransportCCRunLengthChunk)transportCCPacketStatusChunk;
                TransportCCPacketStatusSymbol symbol = runLengthChunk.getSymbol();
                if (symbol == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta) {
                    requiredBufferSize += runLengthChunk.getRunLength();
                }
                else if (symbol == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta) {
                    requiredBufferSize += 2 * runLengthChunk.getRunLength();
                }
            }
        }

        return requiredBufferSize;
    }

    public static int receiveDeltaInTicks(int delta) {
        // Converts 250 microseconds per unit into ticks, e.g. a delta of 4 is 1000 microseconds
        // times the ticks per microsecond; negative deltas give negative ticks.
        return delta * 250 * Constants.getTicksPerMicrosecond();
    }

    private void setBaseSequenceNumber(int value) {
        super.getDataBuffer().write16(value, super.getFeedbackControlInformationOffset());
    }

    private void setFeedbackPacketCount(int value) {
        super.getDataBuffer().write8(value, super.getFeedbackControlInformationOffset() + 7);
    }

    private void setPacketStatusCount(int value) {
        super.getDataBuffer().write16(value, super.getFeedbackControlInformationOffset() + 2);
    }

    private void setReferenceTime(int value) {
        super.getDataBuffer().write24(value, super.getFeedbackControlInformationOffset() + 4);
    }

    @Override
    public String toString() {
        // Builds a multi-line diagnostic dump. Frame and length fields come first, then one line
        // per sequence number counting up from the base. Received packets are shown at a running
        // time that starts at the reference time and adds each delta in ticks. The whole buffer
        // follows last, as hex.
        StringBuilder sb = new StringBuilder();
        StringBuilderExtensions.append(sb, "Transport CC Control Frame\n");
    
        int packetStatusCount = getPacketStatusCount();
    
        int[] receiveDeltas = getReceiveDeltasInTicks();
        TransportCCPacketStatusChunk[] chunks = getPacketStatusChunks();
        int sequenceNumber = getBaseSequenceNumber();
        // Same value as getReferenceTimeInTicks; each delta consumed below advances it.
        int receiveTimeInTicks = getReferenceTimeInMillis() * Constants.getTicksPerMillisecond();
    
        // first, output Padding
        StringBuilderExtensions.append(sb, StringExtensions.format("  Padding: {0}\n", BooleanExtensions.toString(super.getPadding())));
    
        // this isn't part of the spec, but it is useful for validating that a message didn't have invalid data
        // negative lengths or ones that are too long will show in this value
        StringBuilderExtensions.append(sb, StringExtensions.format("  Header Length Value: {0}\n", IntegerExtensions.toString(super.getLengthValueFromHeader())));
    
        // this is also not part of the spec, but it is useful for validating that a message has valid length and data.
        // this number should equal the value of the actual header length, if not, there is a problem with the header length
        // this problem is when the value specified in the header length does not equal the actual total message length
        // this might be due to an incorrectly created message, data dropped from a message, etc.
        StringBuilderExtensions.append(sb, StringExtensions.format("  Calculated Total Length From Header Value: {0}\n", IntegerExtensions.toString(super.getCalculatedLengthFromHeader())));
    
        // This isn't part of the spec either, but it's also helpful. This is the actual (theoretical) length of the message, based
        // on the length of the buffer. If this number doesn't match the Calculate Total Length, then there is an incorrect value
        // in the message's header.
        StringBuilderExtensions.append(sb, StringExtensions.format("  DataBuffer (Actual) Length: {0}\n", IntegerExtensions.toString(super.getDataBuffer().getLength())));
    
        // You should first check the message lengths to make sure a problem doesn't exist in the payload after the header.
        // Next, output message fields
        StringBuilderExtensions.append(sb, StringExtensions.format("  Base Sequence Number: {0}\n", IntegerExtensions.toString(getBaseSequenceNumber())));
        StringBuilderExtensions.append(sb, StringExtensions.format("  Packet Status Count: {0}\n", IntegerExtensions.toString(getPacketStatusCount())));
        StringBuilderExtensions.append(sb, StringExtensions.format("  Reference Time: {0}\n", IntegerExtensions.toString(getReferenceTime())));
        StringBuilderExtensions.append(sb, StringExtensions.format("  Reference Time Ticks: {0}\n", IntegerExtensions.toString(getReferenceTimeInTicks())));
        StringBuilderExtensions.append(sb, StringExtensions.format("  Feedback Packet Count: {0}\n", IntegerExtensions.toString(getFeedbackPacketCount())));
    
        int currentReceiveDeltaIndex = 0;
        int currentChunkIndex = 0;
    
        // Chunks are walked in order while status count remains. The delta index moves only for
        // received packets, so it stays aligned with getReceiveDeltas, and a delta past the end of
        // that array prints as 0.
        while (packetStatusCount > 0 && currentChunkIndex < ArrayExtensions.getLength(chunks)) {
            // loop until we have run out of packet status
            TransportCCPacketStatusChunk currentChunk = chunks[currentChunkIndex];
            currentChunkIndex++;
    
            if (currentChunk.getType()) {
                // vector chunks
                if (addNewLine(sb)) {
                    StringBuilderExtensions.append(sb, "\n");
                }
                StringBuilderExtensions.append(sb, "Vector Status Chunk:\n");
    
                TransportCCPacketStatusSymbol[] symbols = ((TransportCCStatusVectorChunk)currentChunk).getSymbols();
                //receive deltas and symbols
    
                // min produces the least number of symbols
                // make sure that we don't end up with a packet count of < 0 (can only occur if the packet count is not correct)
                int minSymbolsToCount = MathAssistant.min(packetStatusCount, ArrayExtensions.getLength(symbols));
    
                for (int i = 0; i < minSymbolsToCount; i++) {
                    if (!Global.equals(symbols[i], TransportCCPacketStatusSymbol.PacketNotReceived)) {
                        int delta = currentReceiveDeltaIndex < ArrayExtensions.getLength(receiveDeltas) ? receiveDeltas[currentReceiveDeltaIndex] : 0;
                        currentReceiveDeltaIndex++;
    
                        receiveTimeInTicks += delta;
                        if (addNewLine(sb)) {
                            StringBuilderExtensions.append(sb, "\n");
                        }
                        StringBuilderExtensions.append(sb, StringExtensions.format("  Sequence Number {0} was received at {1}. Delta: {2}.", IntegerExtensions.toString(sequenceNumber), IntegerExtensions.toString(receiveTimeInTicks), IntegerExtensions.toString(delta)));
                    }
                    else {
                        if (addNewLine(sb)) {
                            StringBuilderExtensions.append(sb, "\n");
                        }
                        StringBuilderExtensions.append(sb, StringExtensions.format("  Sequence Number {0} has not been received", IntegerExtensions.toString(sequenceNumber)));
                    }
    
                    sequenceNumber++;
                }
    
                packetStatusCount -= minSymbolsToCount;
            }
            else {
                // run length chunks
                if (addNewLine(sb)) {
                    StringBuilderExtensions.append(sb, "\n");
                }
                StringBuilderExtensions.append(sb, "Run Length Status Chunk:\n");
    
                // Run-length chunks are not capped by the remaining count, so the whole run prints
                // even if it overshoots; any symbol other than not-received consumes one delta per
                // packet.
                TransportCCRunLengthChunk runLengthChunk = (TransportCCRunLengthChunk)currentChunk;
                TransportCCPacketStatusSymbol symbol = runLengthChunk.getSymbol();
                int runLength = runLengthChunk.getRunLength();
    
                if (Global.equals(symbol, TransportCCPacketStatusSymbol.PacketNotReceived)) {
                    for (int i = 0; i < runLength; i++) {
                        if (addNewLine(sb)) {
                            StringBuilderExtensions.append(sb, "\n");
                        }
                        StringBuilderExtensions.append(sb, StringExtensions.format("  Sequence Number {0} has not been received", IntegerExtensions.toString(sequenceNumber)));
                        sequenceNumber++;
                    }
                }
                else {
                    for (int i = 0; i < runLength; i++) {
                        int delta = currentReceiveDeltaIndex < ArrayExtensions.getLength(receiveDeltas) ? receiveDeltas[currentReceiveDeltaIndex] : 0;
                        currentReceiveDeltaIndex++;
    
                        receiveTimeInTicks += delta;
                        if (addNewLine(sb)) {
                            StringBuilderExtensions.append(sb, "\n");
                        }
                        StringBuilderExtensions.append(sb, StringExtensions.format("  Sequence Number {0} was received at {1}. Delta: {2}.", IntegerExtensions.toString(sequenceNumber), IntegerExtensions.toString(receiveTimeInTicks), IntegerExtensions.toString(delta)));
                        sequenceNumber++;
                    }
                }
    
                packetStatusCount -= runLength;
            }
        }
    
        StringBuilderExtensions.append(sb, "\n");
        StringBuilderExtensions.append(sb, StringExtensions.format("Hex Value: {0}", super.getDataBuffer().toHexString()));
        return sb.toString();
    }

    public TransportCCControlFrame(int baseSequenceNumber, int packetStatusCount, int referenceTime, int feedbackPacketCount, TransportCCPacketStatusChunk[] packetStatusChunks, int[] receiveDeltas) {
        // Allocates the exact size the chunks need before any field is written; the packet status
        // count is stored as given, not derived from the chunks.
        this(getRequiredBufferSize(packetStatusChunks));

        // fci is the running write position: it starts at the feedback control information, then
        // moves past the 8 fixed bytes, 2 bytes per chunk and each delta in turn.
        int fci = super.getFeedbackControlInformationOffset();

        // write base fields
        super.getDataBuffer().write16(baseSequenceNumber, fci);
        super.getDataBuffer().write16(packetStatusCount, fci + 2);
        super.getDataBuffer().write24(referenceTime, fci + 4);
        super.getDataBuffer().write8(feedbackPacketCount, fci + 7);

        // write packet status chunks
        fci += 8;
        for (TransportCCPacketStatusChunk chunk : packetStatusChunks) {
            // Chunks are copied at a fixed 2-byte stride, the same per-chunk size the parsers and
            // getRequiredBufferSize use.
            super.getDataBuffer().write(chunk.getDataBuffer(), fci);
            fci += 2;
        }

        // write receive deltas
        int receiveDeltaIndex = 0;
        // Deltas are taken from receiveDeltas in chunk and symbol order, one per received symbol,
        // and clamped to their slot size, e.g. a small delta of 300 is written as 255. The array
        // must hold at least that many values, or indexing throws.
        for (TransportCCPacketStatusChunk chunk : packetStatusChunks) {
            if (chunk.getType()) {
                TransportCCStatusVectorChunk vectorChunk = (TransportCCStatusVectorChunk)chunk;
                for (int j = 0; j < ArrayExtensions.getLength(vectorChunk.getSymbols()); j++) {
                    // Every symbol of a vector chunk is checked, matching the size calculation, so
                    // deltas are written for the chunk's full symbol list.
                    if (vectorChunk.getSymbols()[j] == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta) {
                        super.getDataBuffer().write8(clampSmallDelta(receiveDeltas[receiveDeltaIndex++]), fci);
                        fci++;
                    }
                    else if (vectorChunk.getSymbols()[j] == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta) {
                        super.getDataBuffer().write16Signed(clampLargeOrNegativeDelta(receiveDeltas[receiveDeltaIndex++]), fci);
                        fci += 2;
                    }
                }
            }
            else {
                TransportCCRunLengthChunk runLengthChunk = (TransportCCRunLengthChunk)chunk;
                if (runLengthChunk.getSymbol() == TransportCCPacketStatusSymbol.PacketReceivedSmallDelta) {
                    for (int j = 0; j < runLengthChunk.getRunLength(); j++) {
                        super.getDataBuffer().write8(clampSmallDelta(receiveDeltas[receiveDeltaIndex++]), fci);
                        fci++;
                    }
                }
                else if (runLengthChunk.getSymbol() == TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta) {
                    for (int j = 0; j < runLengthChunk.getRunLength(); j++) {
                        super.getDataBuffer().write16Signed(clampLargeOrNegativeDelta(receiveDeltas[receiveDeltaIndex++]), fci);
                        fci += 2;
                    }
                }
            }
        }
    }

    public TransportCCControlFrame(DataBuffer dataBuffer) {
        // Wraps an existing buffer without parsing; chunks and deltas are decoded on first access.
        super(getRegisteredFeedbackMessageType(), dataBuffer);
    }

    public TransportCCControlFrame(int dataBufferLength) {
        // The field constructor goes through here to get a buffer of the length computed by
        // getRequiredBufferSize.
        super(getRegisteredFeedbackMessageType(), dataBufferLength);
    }

    public ArrayList<TransportCCPacketStatusSymbol> unpack() {
        // Expands the chunks into one symbol per packet: a run-length chunk repeats its symbol
        // run-length times, and a vector chunk adds all its symbols. The list can therefore run
        // past the packet status count when the last chunk reports more symbols than remain.
        ArrayList<TransportCCPacketStatusSymbol> symbolBuilder = new ArrayList<TransportCCPacketStatusSymbol>();

        // unpack the packet status chunks
        TransportCCPacketStatusChunk[] chunks = getPacketStatusChunks();

        for (TransportCCPacketStatusChunk chunk : chunks) {
            // Chunks are told apart by runtime class here, unlike the getType checks elsewhere; a
            // chunk of neither class adds nothing.
            TransportCCRunLengthChunk runLengthChunk = Global.tryCast(chunk, TransportCCRunLengthChunk.class);
            if (runLengthChunk != null) {
                for (int i = 0; i < runLengthChunk.getRunLength(); i++) {
                    symbolBuilder.add(runLengthChunk.getSymbol());
                }
            }
            else {
                TransportCCStatusVectorChunk vectorChunk = Global.tryCast(chunk, TransportCCStatusVectorChunk.class);
                if (vectorChunk != null) {
                    ArrayListExtensions.addRange(symbolBuilder, vectorChunk.getSymbols());
                }
            }
        }

        return symbolBuilder;
    }

    public static int getRegisteredFeedbackMessageType() {
        // Type value handed to the base constructors for this frame kind.
        return 15;
    }

    /**
     * Converts the encoded received delta value to millis
     */
    public static double receiveDeltaInMillis(int delta) {
        // each receive delta (with the exception of leaps in time) is in 250 microseconds (0.25 milliseconds)
        // since there are 1000 microseconds in a millisecond, we need to divide the delta by the 1000.
        return (delta * 250) / 1000d;
    }
}
