/*
 * Row-shaped holder for one pending operation; its fields line up with the pending_ops columns of
 * PendingOpsDBSchema. They include the retry timing: origin and last-attempt times, the current
 * wait interval, an interval exponent and a maximum interval. toString gives a short multi-line
 * summary, and toLongString adds the payload as pretty JSON, the TTL, the network flag and the
 * extra field.
 */
package com.belrorel.agent.commons.model;

import com.belrorel.agent.commons.tools.JsonTools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// contains a pending operation data and meta-data
public class PendingOpDBRecordData {

    /**
     * The two state strings this class defines for currState.
     */
    public static final String CURR_STATE_RUNNING = "CURR_STATE_RUNNING";
    public static final String CURR_STATE_PENDING = "CURR_STATE_PENDING";

    public String opID;
    public Long opOriginTime;
    public Long opLastAttempt;
    public String opType;
    public String opData;
    public Long opTTL;
    /**
     * An int rather than a boolean, matching the INTEGER IS_NETWORK column.
     */
    public int isNetwork;
    public long currWaitInterval;
    public String currState;
    /**
     * A float, matching the REAL column OP_INTERVAL_EXPONENT.
     */
    public float intervalExponent;
    public long maxWaitInterval;
    public String extra;

    public PendingOpDBRecordData(String opID, Long opOriginTime, Long opLastAttempt, String opType, String opData, Long opTTL, int isNetwork, long currWaitInterval, String currState, float intervalExponent, long maxWaitInterval, String extra) {
        this.opID = opID;
        this.opOriginTime = opOriginTime;
        this.opLastAttempt = opLastAttempt;
        this.opType = opType;
        this.opData = opData;
        this.opTTL = opTTL;
        this.isNetwork = isNetwork;
        this.currWaitInterval = currWaitInterval;
        this.currState = currState;
        this.intervalExponent = intervalExponent;
        this.maxWaitInterval = maxWaitInterval;
        this.extra = extra;
    }

    public PendingOpDBRecordData() {
    }

    /**
     * Both times must be non-null epoch milliseconds, because new Date unboxes them and a null
     * throws NullPointerException. Throws IOException when JsonTools cannot pretty-print opData.
     */
    public String toLongString() throws IOException {
        // The pattern is two-digit year, then day, then month, so the 5th of March prints day 05
        // before month 03. A new formatter is made per call, so no SimpleDateFormat instance is
        // shared between threads.
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yy/dd/MM,HH:mm:ss");

        String originTimeStr = simpleDate.format(new Date(opOriginTime));
        String lastAttemptStr = simpleDate.format(new Date(opLastAttempt));

        return "   opID='" + opID + '\'' + '\n' +
                "   opOriginTime=" + originTimeStr + '\n' +
                "   opLastAttempt=" + lastAttemptStr + '\n' +
                "   currWaitInterval=" + currWaitInterval + '\n' +
                "   opType=" + "'" + opType + '\'' + '\n' +
                "   currState=" + "'" + currState + '\'' + '\n' +
                "   intervalExponent=" + "'" + intervalExponent + '\'' + '\n' +
                "   maxWaitInterval=" + "'" + maxWaitInterval + '\'' + '\n' +
                ", opData='" + JsonTools.get().toPrityJson(opData) + '\'' + '\n' +
                ", opTTL=" + opTTL +'\n' +
                ", isNetwork=" + isNetwork +'\n' +
                ", extra=" + extra + '\n'
                ;
    }

    @Override
    public String toString() {
        // Formats the two times the same way and with the same non-null rule as toLongString, but
        // stops after maxWaitInterval, so payload, TTL, network flag and extra never appear.
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yy/dd/MM,HH:mm:ss");

        String originTimeStr = simpleDate.format(new Date(opOriginTime));
        String lastAttemptStr = simpleDate.format(new Date(opLastAttempt));

        return "   opID='" + opID + '\'' + '\n' +
                "   opOriginTime=" + originTimeStr + '\n' +
                "   opLastAttempt=" + lastAttemptStr + '\n' +
                "   currWaitInterval=" + currWaitInterval + '\n' +
                "   opType=" + "'" + opType + '\'' + '\n' +
                "   currState=" + "'" + currState + '\'' + '\n' +
                "   intervalExponent=" + "'" + intervalExponent + '\'' + '\n' +
                "   maxWaitInterval=" + "'" + maxWaitInterval + '\'' + '\n';
    }
}
