/*
 * Holds the settings for one SQS route and is bound by Jackson to and from JSON, leaving null
 * fields out on output. The enabled flag is read through the nested StrictBoolean deserializer, so
 * only a literal JSON true or false is accepted and strings, numbers and an explicit null are
 * rejected. isValidEnabled applies the same rule to a raw map, before or without binding. equals
 * and hashCode cover all seven fields, while toString prints every field except accountId.
 */
package com.belrorel.entities.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.util.Objects;

import java.io.IOException;
import java.util.Map;

/**
 * Because of NON_NULL, any field never set, including enabled, is omitted from serialized JSON
 * rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SqsRoute {
    private Boolean enabled;
    private String queueUrl;
    private String region;
    private String accountId;
    private String queueName;
    private Long batchIntervalMS;
    private Integer maxMessageBytes;

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Placing the annotation on the setter makes Jackson route the incoming "enabled" value
     * through StrictBoolean instead of its lenient default Boolean coercion.
     */
    @JsonDeserialize(using = StrictBoolean.class)
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Accepts only the two JSON boolean tokens. For example, {"enabled": "true"} arrives as
     * VALUE_STRING and {"enabled": 1} as VALUE_NUMBER_INT, and both fall through to the error
     * path.
     */
    static final class StrictBoolean extends JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonToken t = p.currentToken();
            if (t == JsonToken.VALUE_TRUE) return Boolean.TRUE;
            if (t == JsonToken.VALUE_FALSE) return Boolean.FALSE;
            // handleUnexpectedToken reports the mismatch through the context and by default
            // throws. A problem handler registered on the mapper may return a substitute value
            // instead, which is why the result is cast rather than discarded.
            return (Boolean) ctxt.handleUnexpectedToken(Boolean.class, t, p,
                    "sqsRoute.enabled must be a JSON boolean, got %s", t);
        }

        @Override
        public Boolean getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            throw MismatchedInputException.from(ctxt.getParser(), Boolean.class,
                    "sqsRoute.enabled must be a JSON boolean, got null");
        }
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public void setQueueUrl(String queueUrl) {
        this.queueUrl = queueUrl;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Long getBatchIntervalMS() {
        return batchIntervalMS;
    }

    public void setBatchIntervalMS(Long batchIntervalMS) {
        this.batchIntervalMS = batchIntervalMS;
    }

    public Integer getMaxMessageBytes() {
        return maxMessageBytes;
    }

    public void setMaxMessageBytes(Integer maxMessageBytes) {
        this.maxMessageBytes = maxMessageBytes;
    }

    /**
     * Mirrors StrictBoolean for a map that is already parsed. A null map or an absent key is
     * valid, and a present key passes only with a Boolean value. For example, {"enabled": null}
     * gives false, because containsKey is true and null is not an instance of Boolean.
     */
    public static boolean isValidEnabled(Map<?, ?> sqs) {
        return sqs == null || !sqs.containsKey("enabled") || sqs.get("enabled") instanceof Boolean;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqsRoute sqsRoute = (SqsRoute) o;
        // Compares the same seven fields that hashCode hashes at 122, which keeps equal objects at
        // equal hash codes.
        return Objects.equals(enabled, sqsRoute.enabled) &&
                Objects.equals(queueUrl, sqsRoute.queueUrl) &&
                Objects.equals(region, sqsRoute.region) &&
                Objects.equals(accountId, sqsRoute.accountId) &&
                Objects.equals(queueName, sqsRoute.queueName) &&
                Objects.equals(batchIntervalMS, sqsRoute.batchIntervalMS) &&
                Objects.equals(maxMessageBytes, sqsRoute.maxMessageBytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, queueUrl, region, accountId, queueName, batchIntervalMS, maxMessageBytes);
    }

    @Override
    public String toString() {
        return "SqsRoute{" +
                "enabled=" + enabled +
                ", queueUrl='" + queueUrl + '\'' +
                ", region='" + region + '\'' +
                ", queueName='" + queueName + '\'' +
                ", batchIntervalMS=" + batchIntervalMS +
                ", maxMessageBytes=" + maxMessageBytes +
                '}';
    }
}
