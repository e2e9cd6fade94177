/*
 * Records when each inbound packet's transport-wide sequence number arrives, and turns those
 * arrival times into transport-wide congestion control feedback frames. setInboundTimestamp
 * unwraps each 16-bit number to a long and may prune old entries once everything has been
 * reported. It then stores the time in the shared arrival map. getTransportCCControlFrame walks
 * that map from the first unreported sequence, emits one status per sequence and one receive delta
 * per received packet, and advances the start point. The timed overload limits frames to the
 * report interval, and a separate counter hands out outbound sequence numbers.
 */
package fm.liveswitch;

import java.util.ArrayList;

public class TransportCCManager {
    private static ILog __log;

    private static int __defaultReportIntervalMs;

    private static int __defaultReportIntervalTicks;

    private static long __backWindowTicks;

    /**
     * Stamp of the last timed call that passed the interval check; it is set even when that call
     * yields no frame.
     */
    private long __lastReportSentTimestamp;

    public long getArrivalTimesBeginSequenceNumber() {
        return __packetArrivalTimes.getBeginSequenceNumber();
    }

    public long getArrivalTimesEndSequenceNumber() {
        return __packetArrivalTimes.getEndSequenceNumber();
    }

    private String _id;

    public String getId() {
        return _id;
    }

    private LogContext __logContext = null;

    protected LogContext getLogContext() {
        // Built on first use and cached; updateLogContext can replace it.
        if (__logContext == null) {
            LogContext context = new LogContext();
            context.setTransportCCManagerId(getId());
            __logContext = context;
        }
        return __logContext;
    }

    private AtomicInteger __outboundTransportSequenceNumber = new AtomicInteger(-1);

    /**
     * The counter starts at -1, and the value from increment is reduced modulo 65536 so numbers
     * wrap in 16 bits, e.g. 65537 becomes 1.
     */
    public int getNextOutboundTransportSequenceNumber() {
        return getSequenceNumber(__outboundTransportSequenceNumber.increment());
    }

    /**
     * 250 microseconds in ticks; receive deltas are written as whole multiples of this.
     */
    public static int getReceiveDeltaMultipleTicks() {
        return ((int)(Constants.getTicksPerMicrosecond() * 250L));
    }

    /**
     * 64 milliseconds in ticks; reference times are written as whole multiples of this.
     */
    public static int getReferenceTimeMultipleTicks() {
        return ((int)(Constants.getTicksPerMillisecond() * 64L));
    }

    private int getSequenceNumber(long sequenceNumber) {
        return ((int)(sequenceNumber % 65536L));
    }

    /**
     * Starts at -1 so the first frame's feedback count is (-1 + 1) % 256 = 0; it wraps back to 0
     * after 255.
     */
    private long _feedbackPacketCounter = -1;

    /**
     * Reference timestamp of the first frame built; later reference times are measured from it, so
     * the first frame's reference time is 0.
     */
    private long _baseInboundTimestamp = -1;

    private PacketArrivalTimeMap __packetArrivalTimes = new PacketArrivalTimeMap();

    /**
     * First sequence not yet covered by a frame; -1 until a packet arrives.
     */
    private long __feedbackWindowStartSequenceNumber = -1;

    public TransportCCControlFrame getTransportCCControlFrame() {
        // if we have no packets, we have nothing to feedback
        if (!__packetArrivalTimes.getHasSeenPacket()) {
            return null;
        }

        // limit the scope of our feedback frame to the known window
        long sequenceNumberToCheckTimestampFirst = __packetArrivalTimes.clamp(__feedbackWindowStartSequenceNumber);
        // Example for the cap below: 10 packets give max(7, 5) = 7, while 100 packets give max(70,
        // 95) = 95.
        int packetCount = ((int)(__packetArrivalTimes.getEndSequenceNumber() - sequenceNumberToCheckTimestampFirst));

        // if the scope is nothing, we have nothing to feedback
        if (packetCount == 0) {
            return null;
        }

        // maximally, 70% of the participating packets will be received with a short deltas - otherwise run out of buffer space
        int potentialRepresentableReceiveDeltas = ((int)(MathAssistant.max(packetCount * 0.7d, packetCount - 5)));

        // don't limit packetStatuses count at potentialRepresentableReceiveDeltas because many packets could be lost and
        // reported with status PacketNotReceived, which does not use a receive delta
        ArrayList<Integer> receiveDeltas = new ArrayList<Integer>(potentialRepresentableReceiveDeltas);
        ArrayList<TransportCCPacketStatusSymbol> packetStatuses = new ArrayList<TransportCCPacketStatusSymbol>(potentialRepresentableReceiveDeltas);
        long referenceInboundTimestamp = -1;
        long currentInboundTimestamp = -1;

        for (int i = 0; i < packetCount; i++) {
            // A timestamp of -1 from the map marks a sequence with no recorded arrival.
            long inboundTimestamp = __packetArrivalTimes.get(i + sequenceNumberToCheckTimestampFirst);

            if (inboundTimestamp == -1) {
                // if we have an unknown, indicate it -- but only up to the number of representable receive deltas or else length indication won't work
                if (i >= potentialRepresentableReceiveDeltas) {
                    // The start point later advances only by the statuses added, so this lost
                    // packet and everything after it wait for the next frame.
                    break;
                }
                packetStatuses.add(TransportCCPacketStatusSymbol.PacketNotReceived);
                continue;
            }
            else {
                if (referenceInboundTimestamp == -1) {
                    // The first received packet fixes the reference: its timestamp is rounded down
                    // to a multiple of the 64 ms unit, e.g. 3.5 units becomes 3 units.
                    referenceInboundTimestamp = TransportCCManager.getReferenceTimeMultipleTicks() * (inboundTimestamp / TransportCCManager.getReferenceTimeMultipleTicks());
                    currentInboundTimestamp = referenceInboundTimestamp;
                }
            }

            // Deltas chain from the previous received packet, and the first one from the rounded
            // reference, so the first is never negative.
            long delta = inboundTimestamp - currentInboundTimestamp;

            // small deltas are limited to this many ticks
            if (delta < 0 || delta > 637500L) {
                packetStatuses.add(TransportCCPacketStatusSymbol.PacketReceivedLargeOrNegativeDelta);
            }
            else {
                packetStatuses.add(TransportCCPacketStatusSymbol.PacketReceivedSmallDelta);
            }

            // Integer division truncates, so a delta of 2.9 units of 250 microseconds is sent as
            // 2.
            receiveDeltas.add(((int)(delta / TransportCCManager.getReceiveDeltaMultipleTicks())));

            currentInboundTimestamp = inboundTimestamp;
        }

        // determine our next starting point
        long nextStartingPoint = sequenceNumberToCheckTimestampFirst + ArrayListExtensions.getCount(packetStatuses);
        // Only sequences that got a status count as reported, so those cut off by the break stay
        // pending.
        __feedbackWindowStartSequenceNumber = (nextStartingPoint);

        // set base timestamp
        if (_baseInboundTimestamp == -1) {
            _baseInboundTimestamp = referenceInboundTimestamp;
        }

        int baseSequenceNumber = ((int)(sequenceNumberToCheckTimestampFirst));
        int packetStatusCount = ArrayListExtensions.getCount(packetStatuses);
        // Example: if the base is 3 units and this frame's reference is 7 units, the reference
        // time sent is 4.
        int referenceTime = ((int)((referenceInboundTimestamp - _baseInboundTimestamp) / TransportCCManager.getReferenceTimeMultipleTicks()));
        int fbPktCount = ((int)(_feedbackPacketCounter = ((_feedbackPacketCounter + 1) % 256)));
        TransportCCPacketStatusSymbol[] packetStatusesArray = new TransportCCPacketStatusSymbol[packetStatusCount];
        for (int i = 0; i < packetStatusCount; i++) {
            packetStatusesArray[i] = packetStatuses.get(i);
        }
        TransportCCPacketStatusChunk[] packetStatusChunks = TransportCCPacketStatusChunk.pack(packetStatusesArray);
        int[] receiveDeltasArray = Utility.toIntArray(receiveDeltas);

        return new TransportCCControlFrame(baseSequenceNumber, packetStatusCount, referenceTime, fbPktCount, packetStatusChunks, receiveDeltasArray);
    }

    public TransportCCControlFrame getTransportCCControlFrame(long currentTimestamp) {
        // The stamp starts at 0 and is updated before the frame is built, so a call that finds
        // nothing to report still delays the next attempt by a full interval.
        if (currentTimestamp > __lastReportSentTimestamp + __reportIntervalTicks) {
            __lastReportSentTimestamp = currentTimestamp;
            return getTransportCCControlFrame();
        } else {
            return null;
        }
    }

    private void maybeCleanupArrivalTimes(long sequenceNumber, long currentTimestamp) {
        // if there's a gap ahead of us, we can't cleanup since we'll likely cleanup unreceived packets we're still waiting on
        if (__feedbackWindowStartSequenceNumber >= __packetArrivalTimes.getEndSequenceNumber()) {
            long originalBeginSequenceNumber = __packetArrivalTimes.getBeginSequenceNumber();
            // Arrival times older than 500 ms before now become eligible; the map decides which to
            // drop, given the newest sequence.
            long cleanupBeforeTimestamp = currentTimestamp - TransportCCManager.__backWindowTicks;
            __packetArrivalTimes.removeOldPackets(sequenceNumber, cleanupBeforeTimestamp);
            long finalBeginSequenceNumber = __packetArrivalTimes.getBeginSequenceNumber();
            // Logs only when the cleanup actually moved the map's first sequence forward.
            if (finalBeginSequenceNumber > originalBeginSequenceNumber) {
                TransportCCManager.__log.verbose(getLogContext(), StringExtensions.format("Sequence numbers from {0} to {1} were cleaned up", LongExtensions.toString(originalBeginSequenceNumber), LongExtensions.toString(finalBeginSequenceNumber)));
            }
        }
    }

    private void setId(String value) {
        _id = value;
    }

    public void setInboundTimestamp(int sequenceNumber, long currentTimestamp) {
        TransportCCManager.__log.verbose(getLogContext(), StringExtensions.format("Received sequenceNumber {0} at {1}", IntegerExtensions.toString(sequenceNumber), LongExtensions.toString(currentTimestamp)));

        // Unwrapping extends the 16-bit number to a long, so counts keep rising past 65535.
        long longSequenceNumber = __rtcpSequenceNumberUnwrapper.unwrap(sequenceNumber);
        // Cleanup runs before the duplicate check and insert, so it judges the window as it was
        // before this packet.
        maybeCleanupArrivalTimes(longSequenceNumber, currentTimestamp);

        if (__packetArrivalTimes.hasReceived(longSequenceNumber)) {
            TransportCCManager.__log.warn(getLogContext(), StringExtensions.format("Ignoring duplicate sequenceNumber {0} with timestamp {1}", LongExtensions.toString(longSequenceNumber), LongExtensions.toString(currentTimestamp)));
            return;
        }

        // A first packet, or a reordered one older than the start point, pulls the start back so
        // the next frame reports it.
        if (__feedbackWindowStartSequenceNumber == -1 || longSequenceNumber < __feedbackWindowStartSequenceNumber) {
            __feedbackWindowStartSequenceNumber = longSequenceNumber;
        }

        __packetArrivalTimes.addPacket(longSequenceNumber, currentTimestamp);

        // Keeps the start no earlier than the map's first entry.
        if (__feedbackWindowStartSequenceNumber < __packetArrivalTimes.getBeginSequenceNumber()) {
            __feedbackWindowStartSequenceNumber = __packetArrivalTimes.getBeginSequenceNumber();
        }
    }

    private RtpSequenceNumberUnwrapper __rtcpSequenceNumberUnwrapper = new RtpSequenceNumberUnwrapper();

    private long __reportIntervalTicks;

    public TransportCCManager(int reportIntervalMs) {
        setId(Utility.generateId());

        // Zero or negative intervals fall back to the 50 ms default.
        if (reportIntervalMs > 0) {
            __reportIntervalTicks = reportIntervalMs * Constants.getTicksPerMillisecond();
            TransportCCManager.__log.info(getLogContext(), StringExtensions.format("The Transport CC report interval has been set to {0} ms", IntegerExtensions.toString(reportIntervalMs)));
        }
        else {
            __reportIntervalTicks = TransportCCManager.__defaultReportIntervalTicks;
            TransportCCManager.__log.info(getLogContext(), StringExtensions.format("The Transport CC report interval has been set to the default of {0} ms", IntegerExtensions.toString(TransportCCManager.__defaultReportIntervalMs)));
        }
    }

    static {
        TransportCCManager.__log = Log.getLogger(TransportCCManager.class);
        TransportCCManager.__defaultReportIntervalMs = 50;
        TransportCCManager.__defaultReportIntervalTicks = (Constants.getTicksPerMillisecond() * TransportCCManager.__defaultReportIntervalMs);
        // Arrival times are kept for 500 ms after everything has been reported before cleanup may
        // drop them.
        TransportCCManager.__backWindowTicks = (500 * Constants.getTicksPerMillisecond());
    }


    /**
     * Replaces the log context with a copy of the given one, or a fresh one for null, and always
     * stamps this manager's id onto it.
     */
    void updateLogContext(LogContext logContext) {
        if (logContext != null) {
            __logContext = logContext.clone();
        } else {
            __logContext = new LogContext();
        }
        __logContext.setTransportCCManagerId(getId());
    }
}
