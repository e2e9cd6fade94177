/*
 * Holds one pending retransmission: the packet bytes, the control-block state, a type byte and a
 * flag a handler can set to cancel it.
 */
package fm.liveswitch;

class SctpResendArgs {
    private boolean _isCancelled;
    private DataBuffer _packetBytes;
    private SctpTcbState _state;
    /**
     * Neither constructor sets this, so it stays 0 until setType is called.
     */
    private byte _type;

    public boolean getIsCancelled() {
        return _isCancelled;
    }

    public DataBuffer getPacketBytes() {
        return _packetBytes;
    }

    public SctpTcbState getState() {
        return _state;
    }

    public byte getType() {
        return _type;
    }

    public SctpResendArgs(DataBuffer packetBytes, SctpTcbState state) {
        setPacketBytes(packetBytes);
        setState(state);
    }

    /**
     * Leaves the packet bytes null until setPacketBytes supplies them.
     */
    public SctpResendArgs(SctpTcbState state) {
        this(null, state);
    }

    public void setIsCancelled(boolean isCancelled) {
        _isCancelled = isCancelled;
    }

    public void setPacketBytes(DataBuffer packetBytes) {
        _packetBytes = packetBytes;
    }

    protected void setState(SctpTcbState state) {
        _state = state;
    }

    public void setType(byte type) {
        _type = type;
    }
}
