/*
 * Groups a monitor's settings: its incident rules and event rules, report interval and aggregation
 * type, cache size and lifetime, a queue route, a staging bucket, a config level and a flag for
 * the live incident flow. It is a plain mutable bean whose equals compares the nested incident
 * rule list through IncidentConfig.equals, so two configs are equal only when their rules match
 * element by element in order.
 */
package com.belrorel.entities.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MonitorConfig {
    /**
     * Null by default, and under NON_NULL left out of JSON until set, so readers must handle null
     * as well as an empty list.
     */
    List<IncidentConfig> incidentsConfigs = null;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product is computed in int, which it fits
     * well within, before widening to long.
     */
    long reportIntervalMS = 24 * 60 * 60 * 1000;
    /**
     * Defaults to "day", which matches the one-day report interval above.
     */
    String aggregationType = "day";
    int cacheSize = 50;
    int cacheTTLInDays = 2;
    List<EventConfig> eventsConfigs = null;
    SqsRoute sqsRoute;
    String stagingBucket;
    boolean liveIncidentFlow = false;

    String configLevel;

    public String getConfigLevel() {
        return configLevel;
    }

    public void setConfigLevel(String configLevel) {
        this.configLevel = configLevel;
    }

    public SqsRoute getSqsRoute() {
        return sqsRoute;
    }

    public void setSqsRoute(SqsRoute sqsRoute) {
        this.sqsRoute = sqsRoute;
    }

    public String getStagingBucket() {
        return stagingBucket;
    }

    public void setStagingBucket(String stagingBucket) {
        this.stagingBucket = stagingBucket;
    }

    public boolean isLiveIncidentFlow() {
        return liveIncidentFlow;
    }

    public void setLiveIncidentFlow(boolean liveIncidentFlow) {
        this.liveIncidentFlow = liveIncidentFlow;
    }

    public List<IncidentConfig> getIncidentsConfigs() {
        return incidentsConfigs;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCacheTTLInDays() {
        return cacheTTLInDays;
    }

    public void setCacheTTLInDays(int cacheTTLInDays) {
        this.cacheTTLInDays = cacheTTLInDays;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setIncidentsConfigs(List<IncidentConfig> incidentsConfigs) {
        this.incidentsConfigs = incidentsConfigs;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public List<EventConfig> getEventsConfigs() {
        return eventsConfigs;
    }

    public void setEventsConfigs(List<EventConfig> eventsConfigs) {
        this.eventsConfigs = eventsConfigs;
    }

    public long getReportIntervalMS() {
        return reportIntervalMS;
    }

    public void setReportIntervalMS(long reportIntervalMS) {
        this.reportIntervalMS = reportIntervalMS;
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut, and the getClass check means a subclass instance is never
        // equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        MonitorConfig that = (MonitorConfig) o;
        // Primitive fields compare with ==, and object fields with Objects.equals, which treats
        // two nulls as equal. sqsRoute is compared through its own equals.
        return reportIntervalMS == that.reportIntervalMS &&
                cacheSize == that.cacheSize &&
                cacheTTLInDays == that.cacheTTLInDays &&
                liveIncidentFlow == that.liveIncidentFlow &&
                Objects.equals(incidentsConfigs, that.incidentsConfigs) &&
                Objects.equals(aggregationType, that.aggregationType) &&
                Objects.equals(eventsConfigs, that.eventsConfigs) &&
                Objects.equals(stagingBucket, that.stagingBucket) &&
                Objects.equals(configLevel, that.configLevel) &&
                Objects.equals(sqsRoute, that.sqsRoute);
    }

    @Override
    public int hashCode() {
        // sqsRoute and liveIncidentFlow are not in this list. Leaving fields out keeps equal
        // configs with equal hashes. With h = 100, a true flag returns 100 * 31 + 1231 = 4331,
        // while a false flag returns 100.
        int h = Objects.hash(incidentsConfigs, reportIntervalMS, aggregationType,
                cacheSize, cacheTTLInDays, eventsConfigs, stagingBucket, configLevel);
        // liveIncidentFlow only contributes to the hash when it is set
        return liveIncidentFlow ? h * 31 + Boolean.hashCode(true) : h;
    }
}
