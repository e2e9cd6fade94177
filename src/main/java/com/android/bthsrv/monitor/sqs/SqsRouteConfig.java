/*
 * Turns a monitorConfig JSON into one immutable route decision. fromMonitorConfigJson reads the
 * sqsRoute object and the eventsConfigs array and returns either an active route or an inactive
 * instance whose reason names the first check that failed. An active route holds the queue URL,
 * region, batch interval, capped message size and a sorted set of lower-cased event types.
 * mayContainRoute is a plain substring test that lets both parsers skip JSON parsing when neither
 * key name appears. isRoutedToSqs answers per event type, and fingerprint is built only from the
 * fields that change what gets sent.
 */
package com.android.bthsrv.monitor.sqs;

import com.belrorel.entities.monitor.SqsRoute;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The SQS route of a monitorConfig JSON: the queue of its {@code sqsRoute} and the event types
 * whose event config has {@code reportRoute: "sqs"} ({@code incident} too when
 * {@code liveIncidentFlow} is set). Immutable; an inactive route routes nothing and says why.
 */
public final class SqsRouteConfig {

    /**
     * Shared inactive value returned when the text holds neither key name.
     */
    public static final SqsRouteConfig NONE = new SqsRouteConfig(false, null, null, null, 0, 0, Collections.emptySet(), "no route");

    private static final String ROUTE_SQS = "sqs";
    private static final long DEFAULT_BATCH_INTERVAL_MS = 60_000L;
    /**
     * 256 KiB is both the default and the upper limit: a larger configured size is clamped to it
     * below.
     */
    private static final int DEFAULT_MAX_MESSAGE_BYTES = 256 * 1024;

    private final boolean active;
    private final String queueUrl;
    private final String region;
    private final String queueName;
    private final long batchIntervalMS;
    private final int maxMessageBytes;
    private final Set<String> sqsEventTypes;
    private final String reason;

    private SqsRouteConfig(boolean active, String queueUrl, String region, String queueName, long batchIntervalMS,
                           int maxMessageBytes, Set<String> sqsEventTypes, String reason) {
        this.active = active;
        this.queueUrl = queueUrl;
        this.region = region;
        this.queueName = queueName;
        this.batchIntervalMS = batchIntervalMS;
        this.maxMessageBytes = maxMessageBytes;
        // The set is wrapped as an unmodifiable view; the TreeSet passed in by the factory is
        // referenced nowhere else, so the contents stay fixed.
        this.sqsEventTypes = Collections.unmodifiableSet(sqsEventTypes);
        this.reason = reason;
    }

    public static SqsRouteConfig inactive(String reason) {
        return new SqsRouteConfig(false, null, null, null, 0, 0, Collections.emptySet(), reason);
    }

    /** Cheap text check: could this JSON carry route fields at all. */
    public static boolean mayContainRoute(String json) {
        // Only a text match, so a value that merely contains one of the words passes; true means
        // worth parsing, not that a route exists.
        return json != null && (json.contains("sqsRoute") || json.contains("reportRoute"));
    }

    /** Whether the JSON has an {@code sqsRoute} object or any event config with a reportRoute. */
    public static boolean hasRouteFields(String json, ObjectMapper mapper) {
        if (!mayContainRoute(json)) return false;
        try {
            JsonNode root = mapper.readTree(json);
            // A missing key yields a MissingNode rather than null, so these path calls and the
            // loop over a missing eventsConfigs never throw; any reportRoute key counts, whatever
            // its value.
            if (root.path("sqsRoute").isObject()) return true;
            for (JsonNode eventConfig : root.path("eventsConfigs")) {
                if (eventConfig.has("reportRoute")) return true;
            }
        } catch (Exception e) {
            // not JSON: no route fields
        }
        return false;
    }

    /** Parses the route; never throws, a bad or missing route comes back inactive with its reason. */
    public static SqsRouteConfig fromMonitorConfigJson(String json, ObjectMapper mapper) {
        if (!mayContainRoute(json)) return NONE;
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode sqs = root.path("sqsRoute");
            if (!sqs.isObject()) return inactive("no sqsRoute");
            if (!SqsRoute.isValidEnabled(mapper.convertValue(sqs, Map.class))) return inactive("sqsRoute.enabled is not a boolean");
            SqsRoute route = mapper.convertValue(sqs, SqsRoute.class);
            // Boolean.TRUE.equals makes a null enabled mean disabled.
            if (!Boolean.TRUE.equals(route.getEnabled())) return inactive("sqsRoute disabled");
            if (StringUtils.isBlank(route.getQueueUrl())) return inactive("sqsRoute has no queueUrl");
            String region = StringUtils.isNotBlank(route.getRegion()) ? route.getRegion().trim()
                    : StringUtils.substringBetween(route.getQueueUrl(), "sqs.", ".amazonaws.com");
            if (StringUtils.isBlank(region)) return inactive("sqsRoute has no region");
            Set<String> types = new TreeSet<>();
            for (JsonNode eventConfig : root.path("eventsConfigs")) {
                // reportRoute is compared case-insensitively; asText of a missing field is "", so
                // entries without reportRoute or eventType are skipped.
                if (ROUTE_SQS.equalsIgnoreCase(eventConfig.path("reportRoute").asText())
                        && StringUtils.isNotBlank(eventConfig.path("eventType").asText())) {
                    types.add(normalize(eventConfig.path("eventType").asText()));
                }
            }
            // liveIncidentFlow adds incident even when no event config routes it, so this flag
            // alone can keep the route active.
            if (root.path("liveIncidentFlow").asBoolean(false)) {
                types.add("incident");
            }
            if (types.isEmpty()) return inactive("no event type routed to sqs");
            // A null, zero or negative interval falls back to 60000 ms.
            long interval = route.getBatchIntervalMS() != null && route.getBatchIntervalMS() > 0 ? route.getBatchIntervalMS() : DEFAULT_BATCH_INTERVAL_MS;
            // For example 500000 becomes 262144, 1000 stays 1000, and null or 0 becomes 262144.
            int maxBytes = route.getMaxMessageBytes() != null && route.getMaxMessageBytes() > 0
                    ? Math.min(route.getMaxMessageBytes(), DEFAULT_MAX_MESSAGE_BYTES) : DEFAULT_MAX_MESSAGE_BYTES;
            return new SqsRouteConfig(true, route.getQueueUrl().trim(), region, route.getQueueName(), interval, maxBytes, types, "active");
        } catch (Exception e) {
            // Any parse or conversion exception ends here, so callers never see an exception from
            // this method.
            return inactive("invalid sqsRoute: " + e.getMessage());
        }
    }

    /**
     * Used both when building the set and when looking up, so " Incident " matches the stored
     * "incident".
     */
    private static String normalize(String eventType) {
        return eventType.trim().toLowerCase(Locale.ROOT);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRoutedToSqs(String eventType) {
        return active && eventType != null && sqsEventTypes.contains(normalize(eventType));
    }

    public Set<String> getSqsEventTypes() {
        return sqsEventTypes;
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public String getRegion() {
        return region;
    }

    public String getQueueName() {
        return queueName;
    }

    public long getBatchIntervalMS() {
        return batchIntervalMS;
    }

    public int getMaxMessageBytes() {
        return maxMessageBytes;
    }

    public String getReason() {
        return reason;
    }

    /** Stable text of what the route does, for the sync hash; an inactive route is "none". */
    public String fingerprint() {
        if (!active) return "none";
        return queueUrl + "|" + region + "|" + batchIntervalMS + "|" + maxMessageBytes + "|" + String.join(",", sqsEventTypes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqsRouteConfig)) return false;
        SqsRouteConfig that = (SqsRouteConfig) o;
        // Unlike fingerprint, equality also compares queueName and reason, so two inactive routes
        // with different reasons are not equal.
        return active == that.active && batchIntervalMS == that.batchIntervalMS && maxMessageBytes == that.maxMessageBytes
                && Objects.equals(queueUrl, that.queueUrl) && Objects.equals(region, that.region)
                && Objects.equals(queueName, that.queueName) && sqsEventTypes.equals(that.sqsEventTypes)
                && Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(active, queueUrl, region, queueName, batchIntervalMS, maxMessageBytes, sqsEventTypes, reason);
    }

    @Override
    public String toString() {
        return active ? "SqsRouteConfig{queue=" + queueName + ", region=" + region + ", types=" + sqsEventTypes
                + ", batchIntervalMS=" + batchIntervalMS + "}" : "SqsRouteConfig{inactive: " + reason + "}";
    }
}
