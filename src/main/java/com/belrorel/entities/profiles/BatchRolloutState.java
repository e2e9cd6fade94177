/*
 * Counts the devices in one rollout batch on a grid of outcome (success, failed, pending) by
 * device group (active compatible, inactive compatible, inactive incompatible), giving nine
 * counters in all. ProfileRolloutState stores one instance per batch number. The class computes no
 * totals or percentages, so any batch total, such as 40 + 5 + 5 over the active-compatible row, is
 * left to the caller.
 */
package com.belrorel.entities.profiles;

public class BatchRolloutState {

    /**
     * Primitive ints start at 0, so a new instance reports zero devices in every cell. These three
     * cover active compatible devices.
     */
    int successActiveCompatibleCount;
    int failedActiveCompatibleCount;
    int pendingActiveCompatibleCount;

    /**
     * These three cover inactive compatible devices.
     */
    int successInactiveCompatibleCount;
    int failedInactiveCompatibleCount;
    int pendingInactiveCompatibleCount;

    /**
     * These three cover inactive incompatible devices. No counters exist for an
     * active-but-incompatible group.
     */
    int successInactiveIncompatibleCount;
    int failedInactiveIncompatibleCount;
    int pendingInactiveIncompatibleCount;

    public int getSuccessActiveCompatibleCount() {
        return successActiveCompatibleCount;
    }

    /**
     * Every setter overwrites the value rather than adding to it. To record one more success, a
     * caller reads 3 and then sets 4, and two updates interleaved this way can lose a count.
     */
    public void setSuccessActiveCompatibleCount(int successActiveCompatibleCount) {
        this.successActiveCompatibleCount = successActiveCompatibleCount;
    }

    public int getFailedActiveCompatibleCount() {
        return failedActiveCompatibleCount;
    }

    public void setFailedActiveCompatibleCount(int failedActiveCompatibleCount) {
        this.failedActiveCompatibleCount = failedActiveCompatibleCount;
    }

    public int getPendingActiveCompatibleCount() {
        return pendingActiveCompatibleCount;
    }

    public void setPendingActiveCompatibleCount(int pendingActiveCompatibleCount) {
        this.pendingActiveCompatibleCount = pendingActiveCompatibleCount;
    }

    public int getSuccessInactiveCompatibleCount() {
        return successInactiveCompatibleCount;
    }

    public void setSuccessInactiveCompatibleCount(int successInactiveCompatibleCount) {
        this.successInactiveCompatibleCount = successInactiveCompatibleCount;
    }

    public int getFailedInactiveCompatibleCount() {
        return failedInactiveCompatibleCount;
    }

    public void setFailedInactiveCompatibleCount(int failedInactiveCompatibleCount) {
        this.failedInactiveCompatibleCount = failedInactiveCompatibleCount;
    }

    public int getPendingInactiveCompatibleCount() {
        return pendingInactiveCompatibleCount;
    }

    public void setPendingInactiveCompatibleCount(int pendingInactiveCompatibleCount) {
        this.pendingInactiveCompatibleCount = pendingInactiveCompatibleCount;
    }

    public int getSuccessInactiveIncompatibleCount() {
        return successInactiveIncompatibleCount;
    }

    public void setSuccessInactiveIncompatibleCount(int successInactiveIncompatibleCount) {
        this.successInactiveIncompatibleCount = successInactiveIncompatibleCount;
    }

    public int getFailedInactiveIncompatibleCount() {
        return failedInactiveIncompatibleCount;
    }

    public void setFailedInactiveIncompatibleCount(int failedInactiveIncompatibleCount) {
        this.failedInactiveIncompatibleCount = failedInactiveIncompatibleCount;
    }

    public int getPendingInactiveIncompatibleCount() {
        return pendingInactiveIncompatibleCount;
    }

    public void setPendingInactiveIncompatibleCount(int pendingInactiveIncompatibleCount) {
        this.pendingInactiveIncompatibleCount = pendingInactiveIncompatibleCount;
    }
}
