package org.bellalia.common.tools.android;

import java.util.Date;

/**
 * Mobile data used in one time slice of the network statistics.
 */
public class NetworkBucket {
    public Date bucketStart;
    public Date bucketEnd;
    public long rxBytes;
    public long txBytes;

    public NetworkBucket(Date bucketStart, Date bucketEnd, long rxBytes, long txBytes) {
        this.bucketStart = bucketStart;
        this.bucketEnd = bucketEnd;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getUsedBytes() {
        return rxBytes + txBytes;
    }

    @Override
    public String toString() {
        return "NetworkBucket{start=" + bucketStart + ", end=" + bucketEnd + ", rx=" + rxBytes + ", tx=" + txBytes + "}";
    }
}
