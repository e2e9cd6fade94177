/*
 * Holds the batch rollout settings: an on/off flag, a minimum success percentage, a total batch
 * count, a batch size and a wait between batches. The fields are primitives, so unset values read
 * as false or 0. The setters store values as given, with no range checks or cross-checks between
 * fields.
 */
package com.belrorel.entities.profiles;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Batch rollout configuration for profiles. Controls how profiles are gradually distributed to devices in batches with configurable wait times and success thresholds. Enables safe, controlled rollout where the next batch only proceeds if the previous batch meets success criteria.")
public class ProfileRolloutConfig {

    @Schema(description = "Whether batch rollout policy is active. When true, batch rollout is enabled with the configured settings. When false, profile distributes to all devices immediately.",
            example = "true")
    boolean nextBatchPolicyActive;

    /**
     * No bounds are enforced, so values below 0 or above 100 are stored unchanged.
     */
    @Schema(description = "Minimum success percentage required before proceeding to next batch. If a batch doesn't meet this threshold, the rollout pauses or stops.",
            example = "80")
    int minSuccessPercentage;

    /**
     * Stored independently of batchSize. Nothing here recomputes it when batchSize or the device
     * count changes.
     */
    @Schema(description = "Total number of batches to divide devices into. Calculated based on batch size and total device count.",
            example = "10")
    int totalBatches;

    @Schema(description = "Number of devices to include in each batch. Defines how many devices receive the profile simultaneously.",
            example = "50")
    int batchSize;

    /**
     * Measured in milliseconds, so the example 3600000 is 60 × 60 × 1000, or one hour.
     */
    @Schema(description = "Wait time in milliseconds before proceeding to the next batch. Allows monitoring of current batch success before continuing rollout.",
            example = "3600000")
    long waitTimeUntilNextBatch;

    public boolean isNextBatchPolicyActive() {
        return nextBatchPolicyActive;
    }

    public void setNextBatchPolicyActive(boolean nextBatchPolicyActive) {
        this.nextBatchPolicyActive = nextBatchPolicyActive;
    }

    public int getMinSuccessPercentage() {
        return minSuccessPercentage;
    }

    public void setMinSuccessPercentage(int minSuccessPercentage) {
        this.minSuccessPercentage = minSuccessPercentage;
    }

    public int getTotalBatches() {
        return totalBatches;
    }

    public void setTotalBatches(int totalBatches) {
        this.totalBatches = totalBatches;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public long getWaitTimeUntilNextBatch() {
        return waitTimeUntilNextBatch;
    }

    public void setWaitTimeUntilNextBatch(long waitTimeUntilNextBatch) {
        this.waitTimeUntilNextBatch = waitTimeUntilNextBatch;
    }
}
