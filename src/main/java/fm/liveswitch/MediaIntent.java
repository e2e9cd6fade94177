package fm.liveswitch;

/**
 * Describes the media type, local direction and bitrate of a stream.
 */
public abstract class MediaIntent {
    private static ILog log = Log.getLogger(MediaIntent.class);

    // Properties

    private long _bitrate;

    /**
     * Gets or sets the stream's bitrate.
     */
    public long getBitrate() {
        return _bitrate;
    }

    private boolean _isVideo;

    /**
     * Gets a value indicating if the media intent is for video (true), or audio (false).
     */
    public boolean getIsVideo() {
        return _isVideo;
    }

    private StreamDirection _localDirection;

    /**
     * Gets or sets the relative direction of the local or client endpoint.
     */
    public StreamDirection getLocalDirection() {
        return _localDirection;
    }

    // Serialization

    private static String sendToken = "send";
    private static String recvToken = "recv";
    private static String bitrateToken = "";

    // Methods

    static void deserialize(String[] lines, MediaIntent intent) {
        boolean send = false;
        boolean recv = false;
        for (String s : lines) {

            // get tokens
            String[] tokens = StringExtensions.split(s, new char[] {});
            if (ArrayExtensions.getLength(tokens) > 0) {

                // check for send/recv attributes
                String token = tokens[0];
                if (Global.equals(token, sendToken)) {
                    send = true;
                } else if (Global.equals(token, recvToken)) {
                    recv = true;
                } else if (Global.equals(token, CommonConstants.obtainAudioString())) {
                    // check for media type
                    intent.setIsVideo(false);
                } else if (Global.equals(token, CommonConstants.obtainVideoString())) {
                    intent.setIsVideo(true);
                } else if (Global.equals(token, bitrateToken)) {
                    // check for bitrate
                    intent.setBitrate(ParseAssistant.parseLongValue(tokens[1]));
                }
            }
        }

        // set direction
        if (send && recv) {
            intent.setLocalDirection(StreamDirection.SendReceive);
        } else if (send) {
            intent.setLocalDirection(StreamDirection.SendOnly);
        } else if (recv) {
            intent.setLocalDirection(StreamDirection.ReceiveOnly);
        } else {
            intent.setLocalDirection(StreamDirection.Inactive);
        }
    }

    /**
     * Creates a new instance of MediaIntent.
     */
    protected MediaIntent() {
        // unset values
        setBitrate(-1);
        setLocalDirection(StreamDirection.Unset);
    }

    /**
     * Parses an audio or video intent from the specified string.
     *
     * @param sdp           The serialized intent.
     * @return Returns a MediaIntent instance, or null.
     */
    public static MediaIntent parse(String sdp) {
        if (sdp != null) {
            // split out tokens
            String[] tokens = StringExtensions.split(sdp, new char[] {});

            // check tokens
            if (ArrayExtensions.getLength(tokens) > 0) {
                if (Global.equals(tokens[0], CommonConstants.obtainVideoString())) {
                    return VideoIntent.parseVideo(tokens);
                } else if (Global.equals(tokens[0], CommonConstants.obtainAudioString())) {
                    return AudioIntent.parseAudio(tokens);
                }
            }
        }
        return null;
    }

    /**
     * Generates a string description of the media intent.
     *
     * @return Returns the serialized intent.
     */
    public String serialize() {
        String sdp;

        // media type attribute
        if (getIsVideo()) {
            sdp = CommonConstants.obtainVideoString();
        } else {
            sdp = CommonConstants.obtainAudioString();
        }

        // direction attributes
        if (Global.equals(getLocalDirection(), StreamDirection.SendReceive) || Global.equals(getLocalDirection(), StreamDirection.Unset)) {
            if (Global.equals(getLocalDirection(), StreamDirection.Unset)) {
                log.warn("Stream has local direction unset, assuming send/recv.");
            }
            sdp = StringExtensions.concat(new String[] {sdp, ";", sendToken, ";", recvToken});
        } else if (Global.equals(getLocalDirection(), StreamDirection.SendOnly)) {
            sdp = StringExtensions.concat(sdp, ";", sendToken);
        } else if (Global.equals(getLocalDirection(), StreamDirection.ReceiveOnly)) {
            sdp = StringExtensions.concat(sdp, ";", recvToken);
        }

        if (getBitrate() > 0) {
            sdp = StringExtensions.concat(new String[] {sdp, ";", bitrateToken, "=", LongExtensions.toString(getBitrate())});
        }

        return sdp;
    }

    public void setBitrate(long value) {
        _bitrate = value;
    }

    protected void setIsVideo(boolean value) {
        _isVideo = value;
    }

    public void setLocalDirection(StreamDirection value) {
        _localDirection = value;
    }

}
