/*
 * Tracks congestion control for one SCTP transmission control block, keeping bytes in flight and
 * fast-recovery state here and the congestion window, slow-start threshold, peer window credit and
 * partial bytes acked on the block. Senders add sent bytes through updateBytesInFlight and ask
 * canSendData before sending. Each new SACK goes to updateCongestionControlParameters, which
 * credits acknowledged bytes, leaves fast recovery and then shrinks or grows the window. A
 * fast-recovery entry is recorded at once but the window is only cut on the next new SACK.
 */
package fm.liveswitch;

class SctpCongestionControlManager
{
    public static final long DefaultCongestionWindowSize = 4380L;

    public void allDataAcknowledged()
    {
        getRelatedTransmissionControlBlock().setPartialBytesAcked(0);
    }

    private long _bytesInFlight;

    public long getBytesInFlight()
    {
        return _bytesInFlight;
    }

    private void setBytesInFlight(long value)
    {
        _bytesInFlight = value;
    }

    public boolean canSendData()
    {
        // Both limits must exceed bytes in flight, so with the initial window of 4380 and 4380
        // bytes in flight sending stops even if the peer still offers more room.
        return getBytesInFlight() < getRelatedTransmissionControlBlock().getPeerReceiverWindowCredit() && getBytesInFlight() < getRelatedTransmissionControlBlock().getCongestionWindow();
    }

    private boolean __enteredFastRecovery;

    public void enterFastRecovery(long highestAckedTSN)
    {
        // The flag is raised only when recovery is not already active, so the window is cut once
        // per recovery episode.
        if (getFastRecoveryExitTsn() == -1)
        {
            __enteredFastRecovery = true;
        }

        // An existing exit TSN is replaced only when compareTsns of it against highestAckedTSN
        // returns 2.
        if (getFastRecoveryExitTsn() == -1 || SctpDataChunk.compareTsns(getFastRecoveryExitTsn(), highestAckedTSN) == 2)
        {
            setFastRecoveryExitTsn(highestAckedTSN);
        }
    }

    private long _fastRecoveryExitTsn;

    public long getFastRecoveryExitTsn()
    {
        return _fastRecoveryExitTsn;
    }

    private void setFastRecoveryExitTsn(long value)
    {
        _fastRecoveryExitTsn = value;
    }

    public SctpCongestionControlPhase getPhase()
    {
        // A window exactly equal to the threshold still counts as slow start.
        return getRelatedTransmissionControlBlock().getCongestionWindow() <= getRelatedTransmissionControlBlock().getSsThresh() ? SctpCongestionControlPhase.SlowStart : SctpCongestionControlPhase.CongestionAvoidance;
    }

    private SctpTransmissionControlBlock _relatedTransmissionControlBlock;

    public SctpTransmissionControlBlock getRelatedTransmissionControlBlock()
    {
        return _relatedTransmissionControlBlock;
    }

    public void setRelatedTransmissionControlBlock(SctpTransmissionControlBlock value)
    {
        _relatedTransmissionControlBlock = value;
    }

    public void initialize()
    {
        getRelatedTransmissionControlBlock().setCongestionWindow(DefaultCongestionWindowSize);
        getRelatedTransmissionControlBlock().setSsThresh(10000);
        getRelatedTransmissionControlBlock().setPartialBytesAcked(0);
    }

    public boolean isInFastRecoveryMode()
    {
        return getFastRecoveryExitTsn() != -1;
    }

    public void retransmissionTimerHasExpired()
    {
        // Example: with a window of 6000, the threshold becomes max(3000, 5200) = 5200 and the
        // window drops to one MTU of 1300.
        getRelatedTransmissionControlBlock().setSsThresh(MathAssistant.max(getRelatedTransmissionControlBlock().getCongestionWindow() / 2, (4 * __mtu)));
        getRelatedTransmissionControlBlock().setCongestionWindow(__mtu);
    }

    public SctpCongestionControlManager(SctpTransmissionControlBlock block)
    {
        setRelatedTransmissionControlBlock(block);
        // -1 means no fast recovery is active; isInFastRecoveryMode and both update paths test for
        // it.
        setFastRecoveryExitTsn(-1);
    }

    private long __mtu = 1300;
    private SctpSackChunk __previousSack;
    /**
     * Set when bytes in flight exceeded the window; slow-start growth only happens while it is
     * set.
     */
    private boolean __maxedCwnd;

    public void updateBytesInFlight(long bytesInFlight)
    {
        setBytesInFlight(getBytesInFlight() + bytesInFlight);
        if (getBytesInFlight() > getRelatedTransmissionControlBlock().getCongestionWindow())
        {
            __maxedCwnd = true;
        }
    }

    public void updateCongestionControlParameters(SctpSackChunk sack, long bytesAcked)
    {
        // A SACK equal to the previous one is skipped, so its acknowledged bytes are not
        // subtracted twice.
        if (sack != null && !Global.equals(__previousSack, sack))
        {
            getRelatedTransmissionControlBlock().setPeerReceiverWindowCredit(sack.getAdvertisedReceiverWindowCredit());
            setBytesInFlight(getBytesInFlight() - bytesAcked);

            // Recovery ends once the cumulative TSN ack no longer compares as 2 against the exit
            // TSN.
            if (getFastRecoveryExitTsn() != -1 && SctpDataChunk.compareTsns(sack.getCumulativeTsnAck(), getFastRecoveryExitTsn()) != 2)
            {
                setFastRecoveryExitTsn(-1);
            }

            if (__enteredFastRecovery)
            {
                __enteredFastRecovery = false;
                // Example: a window of 4380 gives max(2190, 5200) = 5200, which becomes both the
                // threshold and the window.
                getRelatedTransmissionControlBlock().setSsThresh(MathAssistant.max(getRelatedTransmissionControlBlock().getCongestionWindow() / 2, (4 * __mtu)));
                getRelatedTransmissionControlBlock().setCongestionWindow(getRelatedTransmissionControlBlock().getSsThresh());
                getRelatedTransmissionControlBlock().setPartialBytesAcked(0);
            }
            else if (Global.equals(getPhase(), SctpCongestionControlPhase.SlowStart))
            {
                // Grows by one MTU only when the cumulative ack advanced, the window had been
                // filled and no recovery is active.
                if (__maxedCwnd && (__previousSack == null || sack.getCumulativeTsnAck() > __previousSack.getCumulativeTsnAck()) && getFastRecoveryExitTsn() == -1)
                {
                    getRelatedTransmissionControlBlock().setCongestionWindow(getRelatedTransmissionControlBlock().getCongestionWindow() + __mtu);
                }
            }
            else if (Global.equals(getPhase(), SctpCongestionControlPhase.CongestionAvoidance) && getFastRecoveryExitTsn() == -1)
            {
                getRelatedTransmissionControlBlock().setPartialBytesAcked(getRelatedTransmissionControlBlock().getPartialBytesAcked() + bytesAcked);

                if (getRelatedTransmissionControlBlock().getPartialBytesAcked() >= getRelatedTransmissionControlBlock().getCongestionWindow())
                {
                    getRelatedTransmissionControlBlock().setPartialBytesAcked(getRelatedTransmissionControlBlock().getPartialBytesAcked() - getRelatedTransmissionControlBlock().getCongestionWindow());
                    // Example: window 10400, partial 9000 plus 2000 acked gives 11000, leaving 600
                    // partial and a window of 16900.
                    getRelatedTransmissionControlBlock().setCongestionWindow(getRelatedTransmissionControlBlock().getCongestionWindow() + (__mtu * 5));
                }
            }

            if (getBytesInFlight() < getRelatedTransmissionControlBlock().getCongestionWindow())
            {
                // The flag clears only once in-flight bytes fall below the window, which limits
                // slow-start growth to a window that was actually filled.
                __maxedCwnd = false;
            }

            // Kept for the duplicate check and the cumulative-ack comparison on the next SACK.
            __previousSack = sack;
        }
    }
}
