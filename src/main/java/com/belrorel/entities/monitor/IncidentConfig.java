/*
 * Holds one incident rule, both as a Mongo document in the incidentConfig collection and as JSON,
 * and extends MonitorConfigItem with thresholds, timing windows, a schedule, notification targets,
 * an optional workflow item and nested alert, remediation and content-allowance settings. Most
 * members are plain accessors. The logic lies in renderMessage and renderWorkFlowItem, which fill
 * {{key}} placeholders from the same argument map, and in equals and hashCode, which compare a
 * fixed subset of fields plus whatever the superclass compares. Fields marked @Transient carry
 * counters that Spring Data does not save, and the three list setters turn empty lists into null.
 */
package com.belrorel.entities.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belrorel.entities.workflow.WorkFlowItem;

import java.util.Objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * NON_NULL leaves null fields out of the JSON, but fields with initializers (timesThreshold,
 * isEnabled, emailNotificationEnabled, version, notify, notifyOnResolve, thresholdUnit,
 * incidentActiveDurationMS) are written unless a caller sets them to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(collection = "incidentConfig")
public class IncidentConfig extends MonitorConfigItem {
    private Integer orderIndex;
    private String message;
    /**
     * Typed as Object, so it keeps whatever Jackson or the Mongo mapper produced, whether number,
     * string, map or other, and callers must check its type before using it.
     */
    private Object valueThreshold;
    /**
     * Starts at 0 rather than null, so it is always serialized and compared in equals as 0 unless
     * explicitly cleared.
     */
    private Integer timesThreshold = 0;
    private String durationType;
    private Integer durationValue;
    private Boolean requireUserApproval;
    /**
     * A config built without this field counts as enabled, because the default is true rather than
     * null.
     */
    private Boolean isEnabled = true;
    private Boolean emailNotificationEnabled = false;
    private List<String> groupIdsList;
    /**
     * NON_EMPTY here is stricter than the class-level NON_NULL, and together with the setter an
     * empty list is neither kept nor written.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> onlyClasses;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> alsoClasses;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ContentAllowance> allowedContent;
    /**
     * Primitive, so it reads 0 when never set and can never be null, unlike the boxed Long fields.
     */
    private long cooldownMS;
    /**
     * How long an open incident for this config stays active. Defaults to 24 hours.
     */
    private Long incidentActiveDurationMS = 86400000L;
    /**
     * Compared in equals, where HashMap equality ignores key order but each List value must match
     * element by element in order.
     */
    private HashMap<String, List<Object>> subEvents;
    /**
     * These three workflow fields have no access modifier, so other classes in this package can
     * read and write them without the accessors.
     */
    String workFlowItemId;
    String workFlowItemName;
    WorkFlowItem workFlowItem;
    private HashMap<String, Object> properties;
    private String owner;
    @Transient
    private Long activeIssueCount;
    @Transient
    private Long triggerCount;
    @Transient
    private Long lastTriggeredAt;
    @Transient
    private Double fleetSharePct;
    @Transient
    private Long excludedCount;
    /**
     * Starts at 0, so a new config carries version 0 until something sets it.
     */
    private Integer version = 0;

    /**
     * Primitive booleans default to false; their getters use the get prefix, so the bean property
     * names are seededDefault and planGated.
     */
    private boolean seededDefault;

    private boolean planGated;

    /**
     * notify and notifyOnResolve start as false rather than null, so they are always serialized
     * unless explicitly set to null.
     */
    private Boolean notify = false;

    private Boolean notifyOnResolve = false;

    public Boolean getNotify() {
        return notify;
    }

    public void setNotify(Boolean notify) {
        this.notify = notify;
    }

    public Boolean getNotifyOnResolve() {
        return notifyOnResolve;
    }

    public void setNotifyOnResolve(Boolean notifyOnResolve) {
        this.notifyOnResolve = notifyOnResolve;
    }

    public Long getLastFiredAt() {
        return lastFiredAt;
    }

    public void setLastFiredAt(Long lastFiredAt) {
        this.lastFiredAt = lastFiredAt;
    }

    public boolean getPlanGated() {
        return planGated;
    }

    public void setPlanGated(boolean planGated) {
        this.planGated = planGated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public boolean getSeededDefault() {
        return seededDefault;
    }

    public void setSeededDefault(boolean seededDefault) {
        this.seededDefault = seededDefault;
    }

    /**
     * The fields from here on have no defaults, except thresholdUnit, and stay null, and so absent
     * from JSON, until set.
     */
    private List<String> notificationEmails;
    private String activeFrom;
    private String activeTo;
    private String scheduleTz;
    /**
     * Defaults to the string "percent", so a config that never sets a unit still reports one.
     */
    private String thresholdUnit = "percent";
    private String windowType;
    private Integer windowPerMinutes;
    private String alertTiming;
    private String capabilityRequired;
    private String operator;
    private String signalRef;
    private String stateValue;
    /**
     * Transient like the counters above: computed per request and not saved with the document.
     */
    @Transient
    private String actionRequired;
    private String autoPausedReason;
    private Integer volumeThreshold;
    /**
     * Unlike lastTriggeredAt, this timestamp is not transient and is saved with the document.
     */
    private Long lastFiredAt;
    private String createdBy;
    private String lastModifiedBy;
    private String severity;
    private Boolean deemIncident;
    private AlertSettings alert;
    private RemediationFlow remediation;
    private List<String> scheduleDays;

    public Long getActiveIssueCount() {
        return activeIssueCount;
    }

    public void setActiveIssueCount(Long activeIssueCount) {
        this.activeIssueCount = activeIssueCount;
    }

    public Long getTriggerCount() {
        return triggerCount;
    }

    public void setTriggerCount(Long triggerCount) {
        this.triggerCount = triggerCount;
    }

    public Long getLastTriggeredAt() {
        return lastTriggeredAt;
    }

    public void setLastTriggeredAt(Long lastTriggeredAt) {
        this.lastTriggeredAt = lastTriggeredAt;
    }

    public Long getExcludedCount() {
        return excludedCount;
    }

    public void setExcludedCount(Long excludedCount) {
        this.excludedCount = excludedCount;
    }

    public Double getFleetSharePct() {
        return fleetSharePct;
    }

    public void setFleetSharePct(Double fleetSharePct) {
        this.fleetSharePct = fleetSharePct;
    }

    public String getActionRequired() {
        return actionRequired;
    }

    public void setActionRequired(String actionRequired) {
        this.actionRequired = actionRequired;
    }

    public String getAutoPausedReason() {
        return autoPausedReason;
    }

    public void setAutoPausedReason(String autoPausedReason) {
        this.autoPausedReason = autoPausedReason;
    }

    public Integer getVolumeThreshold() {
        return volumeThreshold;
    }

    public void setVolumeThreshold(Integer volumeThreshold) {
        this.volumeThreshold = volumeThreshold;
    }

    public String getAlertTiming() {
        return alertTiming;
    }

    public void setAlertTiming(String alertTiming) {
        this.alertTiming = alertTiming;
    }

    public String getCapabilityRequired() {
        return capabilityRequired;
    }

    public void setCapabilityRequired(String capabilityRequired) {
        this.capabilityRequired = capabilityRequired;
    }

    public String getSignalRef() {
        return signalRef;
    }

    public void setSignalRef(String signalRef) {
        this.signalRef = signalRef;
    }

    public String getThresholdUnit() {
        return thresholdUnit;
    }

    public void setThresholdUnit(String thresholdUnit) {
        this.thresholdUnit = thresholdUnit;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getStateValue() {
        return stateValue;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }

    public String getWindowType() {
        return windowType;
    }

    public void setWindowType(String windowType) {
        this.windowType = windowType;
    }

    public Integer getWindowPerMinutes() {
        return windowPerMinutes;
    }

    public void setWindowPerMinutes(Integer windowPerMinutes) {
        this.windowPerMinutes = windowPerMinutes;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public Boolean getDeemIncident() {
        return deemIncident;
    }

    public void setDeemIncident(Boolean deemIncident) {
        this.deemIncident = deemIncident;
    }

    public AlertSettings getAlert() {
        return alert;
    }

    public void setAlert(AlertSettings alert) {
        this.alert = alert;
    }

    public RemediationFlow getRemediation() {
        return remediation;
    }

    public void setRemediation(RemediationFlow remediation) {
        this.remediation = remediation;
    }

    public List<String> getScheduleDays() {
        return scheduleDays;
    }

    public void setScheduleDays(List<String> scheduleDays) {
        this.scheduleDays = scheduleDays;
    }

    public String getActiveFrom() {
        return activeFrom;
    }

    public void setActiveFrom(String activeFrom) {
        this.activeFrom = activeFrom;
    }

    public String getActiveTo() {
        return activeTo;
    }

    public void setActiveTo(String activeTo) {
        this.activeTo = activeTo;
    }

    public String getScheduleTz() {
        return scheduleTz;
    }

    public void setScheduleTz(String scheduleTz) {
        this.scheduleTz = scheduleTz;
    }

    public long getCooldownMS() {
        return cooldownMS;
    }

    public void setCooldownMS(long cooldownMS) {
        this.cooldownMS = cooldownMS;
    }
    /**
     * The getter and setter are named getIsEnabled and setIsEnabled, so the bean property, and the
     * JSON key, is isEnabled rather than enabled.
     */
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public List<String> getGroupIdsList() {
        return groupIdsList;
    }

    public void setGroupIdsList(List<String> groupIdsList) {
        this.groupIdsList = groupIdsList;
    }

    public HashMap<String, List<Object>> getSubEvents() {
        return subEvents;
    }

    public void setSubEvents(HashMap<String, List<Object>> subEvents) {
        this.subEvents = subEvents;
    }

    public List<String> getOnlyClasses() {
        return onlyClasses;
    }

    public void setOnlyClasses(List<String> onlyClasses) {
        // An empty list is stored as null, so getOnlyClasses returns either null or a non-empty
        // list and callers must check for null. The caller's list is stored as given, without
        // copying.
        this.onlyClasses = (onlyClasses == null || onlyClasses.isEmpty()) ? null : onlyClasses;
    }

    public List<String> getAlsoClasses() {
        return alsoClasses;
    }

    public void setAlsoClasses(List<String> alsoClasses) {
        // Same rule as setOnlyClasses: setAlsoClasses(List.of()) leaves the field null.
        this.alsoClasses = (alsoClasses == null || alsoClasses.isEmpty()) ? null : alsoClasses;
    }

    public List<ContentAllowance> getAllowedContent() {
        return allowedContent;
    }

    public void setAllowedContent(List<ContentAllowance> allowedContent) {
        // Same rule again: an empty allowance list is stored as null, so the getter never returns
        // an empty list.
        this.allowedContent = (allowedContent == null || allowedContent.isEmpty()) ? null : allowedContent;
    }

    public String getWorkFlowItemId() {
        return workFlowItemId;
    }

    public void setWorkFlowItemId(String workFlowItemId) {
        this.workFlowItemId = workFlowItemId;
    }

    public String getWorkFlowItemName() {
        return workFlowItemName;
    }

    public void setWorkFlowItemName(String workFlowItemName) {
        this.workFlowItemName = workFlowItemName;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getRequireUserApproval() {
        return requireUserApproval;
    }

    public void setRequireUserApproval(Boolean requireUserApproval) {
        this.requireUserApproval = requireUserApproval;
    }

    public Integer getTimesThreshold() {
        return timesThreshold;
    }

    public void setTimesThreshold(Integer timesThreshold) {
        this.timesThreshold = timesThreshold;
    }

    public Object getValueThreshold() {
        return valueThreshold;
    }

    public void setValueThreshold(Object valueThreshold) {
        this.valueThreshold = valueThreshold;
    }

    public String getDurationType() {
        return durationType;
    }

    public void setDurationType(String durationType) {
        this.durationType = durationType;
    }

    public Integer getDurationValue() {
        return durationValue;
    }

    public void setDurationValue(Integer durationValue) {
        this.durationValue = durationValue;
    }

    public WorkFlowItem getWorkFlowItem() {
        return workFlowItem;
    }

    public void setWorkFlowItem(WorkFlowItem workFlowItem) {
        this.workFlowItem = workFlowItem;
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public Long getIncidentActiveDurationMS() {
        return incidentActiveDurationMS;
    }

    public void setIncidentActiveDurationMS(Long incidentActiveDurationMS) {
        this.incidentActiveDurationMS = incidentActiveDurationMS;
    }

    public Boolean getEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }

    public void setEmailNotificationEnabled(Boolean emailNotificationEnabled) {
        this.emailNotificationEnabled = emailNotificationEnabled;
    }

    public List<String> getNotificationEmails() {
        return notificationEmails;
    }

    public void setNotificationEmails(List<String> notificationEmails) {
        this.notificationEmails = notificationEmails;
    }

    // Shared mapper used to render workflow item templates.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Replaces `{{key}}` placeholders in `message` with values from `args`. Placeholders without
     * a matching key stay in place; null values render as empty.
     */
    public String renderMessage(Map<String, String> args) {
        // Returns the template unchanged, null or empty included, when there is nothing to
        // substitute, so placeholders survive when args is null or empty.
        if (message == null || message.isEmpty() || args == null || args.isEmpty()) {
            return message;
        }
        String rendered = message;
        // String.replace matches literally, not as a regex, and replaces every occurrence, so
        // "{{n}} of {{n}}" with n=3 gives "3 of 3". Entries are applied one after another, so a
        // value that itself contains another key's token may be replaced again, depending on the
        // map's iteration order.
        for (Map.Entry<String, String> e : args.entrySet()) {
            String token = "{{" + e.getKey() + "}}";
            // A null value removes the placeholder: "Hi {{name}}!" with name mapped to null gives
            // "Hi !".
            String val = e.getValue() == null ? "" : e.getValue();
            rendered = rendered.replace(token, val);
        }
        return rendered;
    }

    /**
     * Serializes this config's workFlowItem to JSON, replaces `{{key}}` placeholders with values
     * from `args` and reads it back. Returns the original workFlowItem if there is nothing to
     * render or if rendering fails.
     */
    public WorkFlowItem renderWorkFlowItem(Map<String, String> args) {
        // On this early return the caller gets the same instance, possibly null; otherwise it gets
        // a freshly deserialized copy, so edits to the result do not reach this config's
        // workFlowItem.
        if (workFlowItem == null || args == null || args.isEmpty()) {
            return workFlowItem;
        }
        try {
            // Substitution works on the serialized text, so a token matches only where it appears
            // verbatim in the JSON, usually inside a string value.
            String json = OBJECT_MAPPER.writeValueAsString(workFlowItem);
            for (Map.Entry<String, String> e : args.entrySet()) {
                // The key is not escaped, so a key containing characters that JSON escapes will
                // not match its placeholder in the serialized text.
                String token = "{{" + e.getKey() + "}}";
                // values land inside JSON string literals, so they are escaped for JSON
                String val = e.getValue() == null ? ""
                        : new String(JsonStringEncoder.getInstance().quoteAsString(e.getValue()));
                // A value such as say "hi" is inserted as say \"hi\", which keeps the JSON
                // parseable and reads back as the original text.
                json = json.replace(token, val);
            }
            // Parsing back into a new WorkFlowItem both checks that the substituted JSON is still
            // valid and produces an object independent of the template.
            return OBJECT_MAPPER.readValue(json, WorkFlowItem.class);
        } catch (Exception ignored) {
            // Any exception from writing, substituting or reading is swallowed without logging,
            // and the caller gets the unrendered item with its placeholders intact.
            return workFlowItem;
        }
    }

    /**
     * Uses instanceof, so subclass instances can compare equal, and it requires the superclass
     * fields to match as well. Only the eleven fields below are compared: severity, schedule, alert,
     * remediation, the class lists and the transient counters do not affect equality. cooldownMS
     * is boxed for the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncidentConfig)) return false;
        if (!super.equals(o)) return false;

        IncidentConfig cfg = (IncidentConfig) o;
        // Objects.equals treats two nulls as equal and defers to each value's own equals, so a
        // valueThreshold of Integer 5 does not equal one of Long 5, even though both print as 5.
        return Objects.equals(message, cfg.message) &&
                Objects.equals(requireUserApproval, cfg.requireUserApproval) &&
                Objects.equals(timesThreshold, cfg.timesThreshold) &&
                Objects.equals(valueThreshold, cfg.valueThreshold) &&
                Objects.equals(durationType, cfg.durationType) &&
                Objects.equals(durationValue, cfg.durationValue) &&
                Objects.equals(subEvents, cfg.subEvents) &&
                Objects.equals(workFlowItemId, cfg.workFlowItemId) &&
                Objects.equals(isEnabled, cfg.isEnabled) &&
                Objects.equals(groupIdsList, cfg.groupIdsList) &&
                Objects.equals(cooldownMS, cfg.cooldownMS);
    }

    /**
     * Nested value object for alert delivery. Equality and hashing use all five fields, and the
     * lists compare element by element in order, so the same recipients in another order make two
     * settings unequal.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AlertSettings {
        private Boolean enabled;
        private List<String> channels;
        private List<String> recipients;
        private List<String> userRecipients;
        private Integer afterN;

        public Boolean getEnabled() { return enabled; }
        public void setEnabled(Boolean enabled) { this.enabled = enabled; }
        public List<String> getChannels() { return channels; }
        public void setChannels(List<String> channels) { this.channels = channels; }
        public List<String> getRecipients() { return recipients; }
        public void setRecipients(List<String> recipients) { this.recipients = recipients; }
        public List<String> getUserRecipients() { return userRecipients; }
        public void setUserRecipients(List<String> userRecipients) { this.userRecipients = userRecipients; }
        public Integer getAfterN() { return afterN; }
        public void setAfterN(Integer afterN) { this.afterN = afterN; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof, not getClass, so a subclass instance with the same field values compares
            // equal.
            if (!(o instanceof AlertSettings)) return false;
            AlertSettings a = (AlertSettings) o;
            return Objects.equals(enabled, a.enabled)
                    && Objects.equals(channels, a.channels)
                    && Objects.equals(recipients, a.recipients)
                    && Objects.equals(userRecipients, a.userRecipients)
                    && Objects.equals(afterN, a.afterN);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, channels, recipients, userRecipients, afterN);
        }
    }

    /**
     * Nested remediation plan. Equality covers all four fields, and steps compare through
     * RemediationStep.equals in list order.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RemediationFlow {
        private Boolean enabled;
        private List<RemediationStep> steps;
        private Integer maxAttempts;
        private Boolean escalate;

        public Boolean getEnabled() { return enabled; }
        public void setEnabled(Boolean enabled) { this.enabled = enabled; }
        public List<RemediationStep> getSteps() { return steps; }
        public void setSteps(List<RemediationStep> steps) { this.steps = steps; }
        public Integer getMaxAttempts() { return maxAttempts; }
        public void setMaxAttempts(Integer maxAttempts) { this.maxAttempts = maxAttempts; }
        public Boolean getEscalate() { return escalate; }
        public void setEscalate(Boolean escalate) { this.escalate = escalate; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RemediationFlow)) return false;
            RemediationFlow r = (RemediationFlow) o;
            return Objects.equals(enabled, r.enabled)
                    && Objects.equals(steps, r.steps)
                    && Objects.equals(maxAttempts, r.maxAttempts)
                    && Objects.equals(escalate, r.escalate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, steps, maxAttempts, escalate);
        }
    }

    /**
     * One remediation action with an untyped argument. The no-argument constructor lets Jackson
     * create instances when reading JSON, and the two-argument one is for code.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RemediationStep {
        private String action;
        /**
         * As with valueThreshold, arg keeps whatever type deserialization produced, and equality
         * depends on that type as well as the value.
         */
        private Object arg;

        public RemediationStep() {}
        public RemediationStep(String action, Object arg) {
            this.action = action;
            this.arg = arg;
        }

        public String getAction() { return action; }
        public void setAction(String action) { this.action = action; }
        public Object getArg() { return arg; }
        public void setArg(Object arg) { this.arg = arg; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RemediationStep)) return false;
            RemediationStep s = (RemediationStep) o;
            return Objects.equals(action, s.action) && Objects.equals(arg, s.arg);
        }

        @Override
        public int hashCode() {
            return Objects.hash(action, arg);
        }
    }

    /**
     * Pairs a screen class with either a number of minutes or a forever flag. All three fields are
     * boxed and may be null, and equality compares all three.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ContentAllowance {
        private String screenClass;
        private Integer allowForMinutes;
        private Boolean forever;

        public ContentAllowance() {}
        public ContentAllowance(String screenClass, Integer allowForMinutes, Boolean forever) {
            this.screenClass = screenClass;
            this.allowForMinutes = allowForMinutes;
            this.forever = forever;
        }

        public String getScreenClass() { return screenClass; }
        public void setScreenClass(String screenClass) { this.screenClass = screenClass; }
        public Integer getAllowForMinutes() { return allowForMinutes; }
        public void setAllowForMinutes(Integer allowForMinutes) { this.allowForMinutes = allowForMinutes; }
        public Boolean getForever() { return forever; }
        public void setForever(Boolean forever) { this.forever = forever; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ContentAllowance)) return false;
            ContentAllowance c = (ContentAllowance) o;
            return Objects.equals(screenClass, c.screenClass)
                    && Objects.equals(allowForMinutes, c.allowForMinutes)
                    && Objects.equals(forever, c.forever);
        }

        @Override
        public int hashCode() {
            return Objects.hash(screenClass, allowForMinutes, forever);
        }
    }

    /**
     * Hashes the superclass hash plus the same eleven fields that equals compares, so configs that
     * are equal always hash alike and work as HashMap keys or HashSet members.
     */
    @Override
    public int hashCode() {
        // If a field is added to or removed from equals, it must be changed here too, or equal
        // configs could land in different hash buckets.
        return Objects.hash(super.hashCode(), message, requireUserApproval,
                timesThreshold, valueThreshold, durationType, durationValue, subEvents, workFlowItemId, isEnabled, groupIdsList, cooldownMS);
    }
}
