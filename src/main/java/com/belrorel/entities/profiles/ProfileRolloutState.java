/*
 * Records the progress of a profile rollout: a BatchRolloutState per batch number, the current
 * batch, three long timing values and two running device counts. It is a mutable holder that
 * computes nothing, so every value is whatever the caller last set.
 */
package com.belrorel.entities.profiles;

import java.util.Map;

public class ProfileRolloutState {

    /**
     * Null until setBatchStates is called. The getter returns the stored map itself, so callers
     * can add batches in place.
     */
    Map<Integer, BatchRolloutState> batchStates;

    int currentBatch;

    long lastBatchStartTime;

    /**
     * Stored only. No averaging happens in this class.
     */
    long batchAvgTime;

    long lastRolloutTime;

    int rolledOutDeviceCount;

    int successCount;


    public Map<Integer, BatchRolloutState> getBatchStates() {
        return batchStates;
    }

    public void setBatchStates(Map<Integer, BatchRolloutState> batchStates) {
        this.batchStates = batchStates;
    }

    public long getLastBatchStartTime() {
        return lastBatchStartTime;
    }

    public void setLastBatchStartTime(long lastBatchStartTime) {
        this.lastBatchStartTime = lastBatchStartTime;
    }

    public long getBatchAvgTime() {
        return batchAvgTime;
    }

    public void setBatchAvgTime(long batchAvgTime) {
        this.batchAvgTime = batchAvgTime;
    }

    public long getLastRolloutTime() {
        return lastRolloutTime;
    }

    public void setLastRolloutTime(long lastRolloutTime) {
        this.lastRolloutTime = lastRolloutTime;
    }

    public int getRolledOutDeviceCount() {
        return rolledOutDeviceCount;
    }

    public void setRolledOutDeviceCount(int rolledOutDeviceCount) {
        this.rolledOutDeviceCount = rolledOutDeviceCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }
}
