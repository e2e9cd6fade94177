package org.bellalia.common.tools.android;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.bellalia.scmanager.SCManagerClient;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimates mobile data used in the current billing cycle. It adds the bucket total taken at init
 * to the counter growth since init.
 */
public class NetworkLimiter {

    static Logger log = LoggerFactory.getLogger(NetworkLimiter.class);

    private NetworkLimiter() {
    }

    private long runTimeBaseLineTotal;

    private Date cycleStartDate;
    private long recordedTotal;



    public static NetworkLimiter get() {
        return NetworkLimiter.Holder.INSTANCE;
    }

    public static class Holder {
        static final NetworkLimiter INSTANCE = new NetworkLimiter();
    }

    /**
     * The cycle starts at midnight on dayOfCycle. That is this month if the day has already
     * been reached, otherwise the previous month. Today 15 with dayOfCycle 10 or 15 gives this
     * month; dayOfCycle 20 gives last month. A lenient Calendar rolls a day past the month's
     * end into the next month.
     */
    public void init(int dayOfCycle, Context context) throws Exception {
        // calculating cycle start
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Calendar calBefore = Calendar.getInstance();
        if (dayOfCycle > day) {
            calBefore.add(Calendar.MONTH, -1);
        }
        calBefore.set(Calendar.DAY_OF_MONTH, dayOfCycle);
        calBefore.set(Calendar.HOUR_OF_DAY, 0);
        calBefore.set(Calendar.MINUTE, 0);
        calBefore.set(Calendar.SECOND, 0);
        calBefore.set(Calendar.MILLISECOND, 0);

        cycleStartDate = calBefore.getTime();

        long total = 0;
        for(NetworkBucket nb : SCManagerClient.get().getMobileBuckets(context))
        {
            // Buckets starting exactly at the cycle start count. An earlier bucket is skipped
            // whole, even if it spans the start.
            if(nb.bucketStart.after(cycleStartDate)||nb.bucketStart.equals(cycleStartDate)) {
                total = total + nb.getUsedBytes();
            }
            log.debug(nb.toString());
        }
        recordedTotal=total;
        log.debug("total cycle: " + total);

        // runtime baseline
        runTimeBaseLineTotal= TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();

        // Boot time is computed for the log only.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime(); // boot
        Date bootTimed = new Date(bootTime);
        log.debug("boot: " + bootTimed+ " runTimeBaseLineTotal: " + runTimeBaseLineTotal);
    }




    /**
     * Returns recordedTotal plus the counter growth since init. Example: recorded 500 MB, baseline
     * 2000 MB, now 2300 MB, giving 800 MB. Before init both fields are 0, so the raw counters come
     * back.
     */
    public long calcTotal()
    {
        long result = (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()) -  runTimeBaseLineTotal;
        result = result + recordedTotal;
        log.debug("calculated total : " + result);
        return result;
    }

    public void startMonitor() {
    }
}
