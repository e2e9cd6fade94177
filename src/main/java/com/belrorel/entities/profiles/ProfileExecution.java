package com.belrorel.entities.profiles;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belrorel.entities.commands.TriggerSchedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Execution settings for a profile. Controls when the profile should execute on devices. Supports immediate execution, scheduled time windows, first device registration, on-demand execution, or scheduled at specific times.")
public class ProfileExecution {

    /**
     * These are the only values the predicates recognise. Any other string, or null, makes all
     * five predicates return false.
     */
    public static final String NEVER = "NEVER";
    public static final String WHEN_FIRST_REGISTER = "WHEN_FIRST_REGISTER";
    public static final String WHEN_IMMEDIATE = "WHEN_IMMEDIATE";
    public static final String WHEN_SCHEDULED_TIME = "WHEN_SCHEDULED_TIME";
    public static final String WHEN_TIME_FRAME = "WHEN_TIME_FRAME";

    @Schema(description = "Trigger schedule configuration for time-based execution. Defines time windows and scheduling details when 'when' is set to WHEN_TIME_FRAME or WHEN_SCHEDULED_TIME.")
    TriggerSchedule triggerSchedule;

    @Schema(description = "When the profile should execute. Valid values: WHEN_IMMEDIATE (execute immediately), WHEN_TIME_FRAME (execute during a specific time window), WHEN_FIRST_REGISTER (execute when device first registers), WHEN_SCHEDULED_TIME (execute at a specific scheduled time), NEVER (on-demand only).",
            example = "WHEN_IMMEDIATE",
            allowableValues = {"WHEN_IMMEDIATE", "WHEN_TIME_FRAME", "WHEN_FIRST_REGISTER", "WHEN_SCHEDULED_TIME", "NEVER"})
    String when;

    @Schema(description = "Additional execution properties. Can include 'wait_for_idle' (boolean) to execute only when device is idle.",
            example = "{\"wait_for_idle\": true}")
    HashMap<String, Object> properties = new HashMap<>();

    public TriggerSchedule getTriggerSchedule() {
        return triggerSchedule;
    }

    public void setTriggerSchedule(TriggerSchedule triggerSchedule) {
        this.triggerSchedule = triggerSchedule;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    @JsonIgnore
    public boolean isTimeFrame() {
        // StringUtils.equalsIgnoreCase is null-safe, so "when_time_frame" matches and a null when
        // returns false without throwing. The other four predicates follow the same rule.
        return StringUtils.equalsIgnoreCase(when, WHEN_TIME_FRAME);
    }

    @JsonIgnore
    public boolean isNever() {
        return StringUtils.equalsIgnoreCase(when, NEVER);
    }

    @JsonIgnore
    public boolean isImmediate() {
        return StringUtils.equalsIgnoreCase(when, WHEN_IMMEDIATE);
    }

    @JsonIgnore
    public boolean isFirstRegister() {
        return StringUtils.equalsIgnoreCase(when, WHEN_FIRST_REGISTER);
    }

    @JsonIgnore
    public boolean isScheduledTime() {
        return StringUtils.equalsIgnoreCase(when, WHEN_SCHEDULED_TIME);
    }

    @JsonIgnore
    public boolean isOnIdle() {
        // Only a real Boolean value counts. A stored string "true" or a number 1 makes this return
        // false, as does a missing key.
        Object o = getProperties().get("wait_for_idle");
        if (o != null && o instanceof Boolean) {
            return (Boolean) o;
        }
        return false;
    }
}
