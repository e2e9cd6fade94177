package fm.liveswitch;

/**
 * Payload Examiner Class
 */
class PayloadExaminer {
    /**
     * Determines type of payload stored in data.
     * 
     * @param data
     *            The data.
     * @return The payload type.
     */
    public static PayloadType obtainPayloadType(DataBuffer data) {
        // A null buffer is reported as Unknown rather than failing.
        if (data != null) {
            // Only the first byte decides the type; the comments below give hex ranges that the
            // checks write in decimal, e.g. 0x14..0x3f is 20..63.
            int value = data.read8(0);

            // Starts with 00 to 03 => Stun
            if (value <= 3) {
                return PayloadType.Stun;
            }

            // Starts with 10 to 13 => ZRTP
            if (value >= 16 && value <= 19) {
                return PayloadType.ZRtp;
            }

            // Starts with 14 to 3f => DTLS
            if (value >= 20 && value <= 63) {
                return PayloadType.Dtls;
            }

            // Starts with 40 to 4f => TURN
            if (value >= 64 && value <= 79) {
                return PayloadType.Turn;
            }

            // Starts with 80 to bf => RTP / RTCP
            if (value >= 128 && value <= 191) {
                // RTCP falls in the same first-byte range, so it is also reported as Rtp.
                return PayloadType.Rtp;
            }

            // First bytes 4..15, 80..127 and 192 upward match no range.
            return PayloadType.Unknown;
        }
        return PayloadType.Unknown;
    }

    public PayloadExaminer() {
    }
}
