/*
 * Represents a feedback control frame whose feedback control information is a sequence of
 * fixed-length TmmbrEntry records. The frame is either parsed from an existing buffer or laid out
 * in a newly allocated one. Parsing derives the entry count from the feedback control information
 * length. Building sizes the buffer from the number of entries and copies each entry's bytes into
 * its slot. The entries array is held apart from the buffer, and reads and writes both replace
 * null with an empty array; the static helpers and the single-entry and bitrate constructors all
 * lead into the array constructor.
 */
package fm.liveswitch;

public class TmmbrControlFrame extends RtpControlFrame {
    private TmmbrEntry[] __entries;

    /**
     * Returns the list of entries in the TMMBR data.
     */
    public TmmbrEntry[] getEntries() {
        // Callers never see null, even before any entries are set.
        if (__entries != null) {
            return __entries;
        } else {
            return new TmmbrEntry[0];
        }
    }

    /**
     * Returns the first entry in the TMMBR data.
     */
    public TmmbrEntry getEntry() {
        return Utility.firstOrDefault(getEntries());
    }

    public static TmmbrControlFrame normalized(int exponent, long mantissa) {
        return new TmmbrControlFrame(
            TmmbrEntry.normalized(exponent, mantissa));
    }

    public static TmmbrControlFrame normalized(int exponent, long mantissa, long packetSenderSynchronizationSource) {
        TmmbrControlFrame controlFrame = new TmmbrControlFrame(
            TmmbrEntry.normalized(exponent, mantissa));
        controlFrame.setPacketSenderSynchronizationSource(packetSenderSynchronizationSource);
        return controlFrame;
    }

    /**
     * Sets the list of entries in the TMMBR data.
     */
    public void setEntries(TmmbrEntry[] value) {
        // A null value is stored as an empty array, so getEntries and getEntry keep working.
        __entries = value == null ? new TmmbrEntry[0] : value;
    }

    /**
     * Sets the single entry in the TMMBR data.
     */
    public void setEntry(TmmbrEntry value) {
        setEntries(value == null ? null : new TmmbrEntry[] { value });
    }

    public TmmbrControlFrame(DataBuffer dataBuffer) {
        super(getRegisteredFeedbackMessageType(), dataBuffer);

        // initialize entries
        int pliCount = super.getFeedbackControlInformation().getLength() / TmmbrEntry.getFixedPayloadLength();
        // Integer division drops any remainder shorter than one fixed entry length, so a partial
        // trailing record is ignored.
        setEntries(new TmmbrEntry[pliCount]);
        // initialize records
        int sourceIndex = MediaControlFrame.getFixedHeaderLength() + FeedbackControlFrame.getFixedPayloadHeaderLength();
        // Records start right after the fixed header and payload header; each entry wraps its own
        // fixed-length slice of the given buffer, and the offset advances by that length.
        for (int i = 0; i < pliCount; i++) {
            getEntries()[i] = new TmmbrEntry(dataBuffer.subset(sourceIndex, TmmbrEntry.getFixedPayloadLength()));
            sourceIndex += TmmbrEntry.getFixedPayloadLength();
        }
    }

    public TmmbrControlFrame(TmmbrEntry[] entries) {
        // The buffer is sized for one fixed-length slot per entry after the two headers.
        super(getRegisteredFeedbackMessageType(), DataBuffer.allocate(MediaControlFrame.getFixedHeaderLength() + FeedbackControlFrame.getFixedPayloadHeaderLength() + (ArrayExtensions.getLength(entries) * TmmbrEntry.getFixedPayloadLength())));

        setEntries(new TmmbrEntry[ArrayExtensions.getLength(entries)]);

        // initialize records
        int recordSourceIndex = 0;
        for (int i = 0; i < ArrayExtensions.getLength(entries); i++) {

            int recordLength = entries[i].getDataBuffer().getLength();
            // Each new entry is built over the frame's own feedback control information at the
            // running offset and then filled by copying the source entry's bytes, so the stored
            // entries are new objects rather than the caller's.
            getEntries()[i] = new TmmbrEntry(super.getFeedbackControlInformation().subset(recordSourceIndex, recordLength));
            // write data
            getEntries()[i].getDataBuffer().write(entries[i].getDataBuffer(), 0);

            recordSourceIndex += recordLength;
        }
    }

    public TmmbrControlFrame(TmmbrEntry entry) {
        // A null entry becomes a null array, which the array constructor receives as is.
        this(entry == null ? null : new TmmbrEntry[] { entry });
    }

    public TmmbrControlFrame(long mediaSourceSynchronizationSource, long bitrate) {
        this(new TmmbrEntry(mediaSourceSynchronizationSource, bitrate));
    }

    public static int getRegisteredFeedbackMessageType() {
        // Type value handed to the base constructor for this frame kind.
        return 3;
    }
}
