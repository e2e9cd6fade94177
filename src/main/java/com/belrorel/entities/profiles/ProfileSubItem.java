/*
 * Mutable settings for one entry inside a profile: the polymorphic repository item to run, its
 * type and id, retry numbers (attempt limit, base wait, backoff factor, wait cap), a persistence
 * override, a stop flag, a per-device condition and free-form properties. Every field is a boxed
 * or reference type with no initializer, so any setting not supplied stays null and readers must
 * pick their own default. No logic lives here beyond plain accessors and a short toString; the
 * backoff formula and the condition are only described, not computed.
 */
package com.belrorel.entities.profiles;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

@Schema(description = "Profile sub-item that wraps a repository item with execution settings. "
        + "Allows configuring retry logic, persistence behavior, device-specific conditions, "
        + "and execution order for individual items within a profile.")
public class ProfileSubItem {

    @Schema(description = "Identifier of this sub-item. For an app ('packages') sub-item, set this to the app's "
            + "repositoryFileMetaDataID - the same value as repoItem.repositoryItemId and "
            + "repoItem.repositoryFileMetaData.repositoryFileMetaDataID.",
            example = "665f1c2ab77e4a3d9c0e8b12")
    String id;
    Boolean isPersistent;
    @Schema(description = "Maximum number of retry attempts if execution fails. Controls how many times to retry before marking as failed.",
            example = "3")
    Integer maxAttempts;
    /**
     * Worked example of the described backoff: with waitTimeBase 1000 and waitBackoffFactor 2.0,
     * attempt 3 gives 1000 * 2^3 = 8000 ms, under a 60000 cap; attempt 6 would give 64000 and be
     * held at 60000.
     */
    @Schema(description = "Maximum wait time in milliseconds between retries. Caps the exponential backoff to prevent excessively long waits.",
            example = "60000")
    Integer maxWaitTime;
    @Schema(description = "Device-specific conditions for this item. Allows targeting specific devices within the profile's population based on additional filters.")
    ProfileCondition profileCondition;

    @Schema(description = "Additional custom properties for this profile sub-item.", example = "{\"priority\": \"high\"}")
    HashMap<String, Object> properties;
    @Schema(description = "The repository item this sub-item executes. Polymorphic - set the '@class' field to select "
            + "the type. For installing an app use '@class': 'com.belrorel.entities.AppRepoItem' together with "
            + "type 'packages' on the sub-item (see the AppRepoItem schema).")
    RepositoryItemBase repoItem;

    @Schema(description = "Whether to stop profile execution after this item executes. Useful for critical items that should pause the profile.",
            example = "false")
    Boolean stopAfterExecution;
    @Schema(description = "Type of the sub-item. Use 'packages' for app installation. "
            + "Other values used by the platform include 'files', 'remoteexec', 'settings' and 'cms'.",
            example = "packages")
    String type;
    @Schema(description = "Backoff multiplier for retry wait times. Wait time increases exponentially: waitTimeBase * (waitBackoffFactor ^ attempt).",
            example = "2.0")
    Float waitBackoffFactor;
    @Schema(description = "Base wait time in milliseconds before first retry. Used with waitBackoffFactor for exponential backoff.",
            example = "1000")
    Integer waitTimeBase;

    /**
     * Returns the stored map itself, not a copy, so a caller's edits change this item;
     * setProperties likewise keeps the caller's map, and a null map is stored and returned as is.
     */
    public HashMap getProperties() {
        return properties;
    }

    public void setProperties(HashMap properties) {
        this.properties = properties;
    }

    public Integer getWaitTimeBase() {
        return waitTimeBase;
    }

    public void setWaitTimeBase(Integer waitTimeBase) {
        this.waitTimeBase = waitTimeBase;
    }

    public Float getWaitBackoffFactor() {
        return waitBackoffFactor;
    }

    public void setWaitBackoffFactor(Float waitBackoffFactor) {
        this.waitBackoffFactor = waitBackoffFactor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProfileCondition getProfileCondition() {
        return profileCondition;
    }

    public void setProfileCondition(ProfileCondition profileCondition) {
        this.profileCondition = profileCondition;
    }

    public RepositoryItemBase getRepoItem() {
        return repoItem;
    }

    public void setRepoItem(RepositoryItemBase repoItem) {
        this.repoItem = repoItem;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Like getPersistent, this may return null when never set; unboxing it in a condition throws
     * NullPointerException, so callers test for null first.
     */
    public Boolean getStopAfterExecution() {
        return stopAfterExecution;
    }

    public void setStopAfterExecution(Boolean stopAfterExecution) {
        this.stopAfterExecution = stopAfterExecution;
    }

    @Schema(description = "Overrides the profile-level default. true = the device re-applies this item whenever its "
            + "state drifts (e.g. reinstalls the app if it was removed); false = applied once, not enforced afterwards. "
            + "Does not cause removal on detach.",
            example = "true")
    public Boolean getPersistent() {
        return isPersistent;
    }

    public void setPersistent(Boolean persistent) { isPersistent = persistent; }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public Integer getMaxWaitTime() {
        return maxWaitTime;
    }

    public void setMaxWaitTime(Integer maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    @Override
    public String toString() {
        // Includes only repoItem, type and id; retry, persistence, condition and property values
        // are left out of the text. repoItem is appended through its own toString, and a null
        // field prints as 'null'.
        return "ProfileSubItem{" +
                "repoItem=" + repoItem +
                ", type='" + type + '\'' +
                ", id='" + id + '\'';
    }
}
