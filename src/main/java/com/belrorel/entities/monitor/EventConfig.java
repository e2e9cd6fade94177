/*
 * Configures how one monitored event type is reported, adding to MonitorConfigItem flags,
 * thresholds, network and app filters, an entry limit, a route and a schedule. Jackson writes each
 * field under an explicit property name. Null fields are left out of the JSON, while the primitive
 * flags always appear. scheduleMinutes is normalized on both set and get so only positive values
 * survive. toString and hashCode combine the inherited id, owner and event type with most of the
 * local fields.
 */
package com.belrorel.entities.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import java.util.List;

/**
 * NON_NULL drops null fields such as networkTypes, apps or scheduleMinutes from the output.
 * reportEvent and useNetworkLogs are primitives, so they are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventConfig extends MonitorConfigItem
{

    @JsonProperty("reportEvent")
    private boolean reportEvent = false;

    /**
     * Holds 5 when the JSON leaves the field out. An explicit null in the JSON replaces it with
     * null.
     */
    @JsonProperty("numSignalLevels")
    private Integer numSignalLevels = 5;

    @JsonProperty("networkTypes")
    private List<String> networkTypes;

    @JsonProperty("trafficRangeType")
    private String trafficRangeType;

    @JsonProperty("apps")
    private List<String> apps;

    /**
     * Typed as Object, so Jackson keeps whatever JSON shape arrives (number, string, map or list),
     * and consumers must check the type before using it.
     */
    @JsonProperty("meaningfulThreshold")
    private Object meaningfulThreshold;

    @JsonProperty("useNetworkLogs")
    private boolean useNetworkLogs =  false; // defaults to false

    /**
     * Holds 500 when the JSON leaves it out, and the setter applies no bounds.
     */
    @JsonProperty("maxEntries")
    private Integer maxEntries = 500;

    public boolean isUseNetworkLogs()
    {
        return useNetworkLogs;
    }

    public void setUseNetworkLogs(boolean useNetworkLogs)
    {
        this.useNetworkLogs = useNetworkLogs;
    }

    public Integer getMaxEntries()
    {
        return maxEntries;
    }

    public void setMaxEntries(Integer maxEntries)
    {
        this.maxEntries = maxEntries;
    }

    public String getReportRoute()
    {
        return reportRoute;
    }

    public void setReportRoute(String reportRoute)
    {
        this.reportRoute = reportRoute;
    }

    /**
     * Declared after its accessors. Like defaultThreshold, it is left out of both toString and
     * hashCode.
     */
    @JsonProperty("reportRoute")
    private String reportRoute;

    @JsonProperty("scheduleMinutes")
    private Integer scheduleMinutes;

    /**
     * The null check must run first, because comparing a null Integer with > 0 would unbox it and
     * throw NullPointerException. For example, 15 returns 15, while 0 or -3 returns null.
     */
    public Integer getScheduleMinutes()
    {
        if(scheduleMinutes != null && scheduleMinutes > 0)
        return scheduleMinutes;

        // non-positive values are reported as unset
        return null;
    }

    public void setScheduleMinutes(Integer scheduleMinutes)
    {
        // Normalizes on input: setScheduleMinutes(0) or setScheduleMinutes(-5) stores null, so
        // NON_NULL leaves the field out of the JSON, while setScheduleMinutes(30) stores 30.
        this.scheduleMinutes = (scheduleMinutes != null && scheduleMinutes > 0) ? scheduleMinutes : null;
    }

    /**
     * Package-private, unlike the other fields. It is not part of toString or hashCode, so two
     * configs that differ only here give the same hash.
     */
    @JsonProperty("defaultThreshold")
    Object defaultThreshold;

    public Object getDefaultThreshold()
    {
        return defaultThreshold;
    }

    public void setDefaultThreshold(Object defaultThreshold)
    {
        this.defaultThreshold = defaultThreshold;
    }


    public boolean isReportEvent()
    {
        return reportEvent;
    }

    public void setReportEvent(boolean reportEvent)
    {
        this.reportEvent = reportEvent;
    }

    public Object getMeaningfulThreshold()
    {
        return meaningfulThreshold;
    }

    public void setMeaningfulThreshold(Object meaningfulThreshold)
    {
        this.meaningfulThreshold = meaningfulThreshold;
    }

    public Integer getNumSignalLevels()
    {
        return numSignalLevels;
    }

    public void setNumSignalLevels(Integer numSignalLevels)
    {
        this.numSignalLevels = numSignalLevels;
    }

    public List<String> getNetworkTypes()
    {
        return networkTypes;
    }

    public void setNetworkTypes(List<String> networkTypes)
    {
        this.networkTypes = networkTypes;
    }

    public String getTrafficRangeType()
    {
        return trafficRangeType;
    }

    public void setTrafficRangeType(String trafficRangeType)
    {
        this.trafficRangeType = trafficRangeType;
    }

    public List<String> getApps()
    {
        return apps;
    }

    public void setApps(List<String> apps)
    {
        this.apps = apps;
    }

    @Override
    public String toString()
    {
        // Builds a debug string from the inherited id, owner and event type plus the local fields,
        // and leaves out reportRoute and defaultThreshold.
        return "EventConfig{" +
                "id='" + getId() + '\'' +
                ", configOwner='" + getConfigOwner() + '\'' +
                ", eventType='" + getEventType() + '\'' +
                ", reportEvent=" + reportEvent +
                ", meaningfulThreshold=" + meaningfulThreshold +
                ", numSignalLevels="+numSignalLevels+
                ", networkTypes="+networkTypes+
                ", trafficRangeType='" + trafficRangeType + '\'' +
                ", apps=" + apps + '\'' +
                ", useNetworkLogs=" + useNetworkLogs +
                ", maxEntries=" + maxEntries +
                ", scheduleMinutes=" + scheduleMinutes +
                '}';
    }

    @Override
    public int hashCode()
    {
        // Objects.hash folds together the inherited id, owner and event type and the local fields
        // except scheduleMinutes, reportRoute and defaultThreshold, and it accepts null and boxed
        // values.
        int hashCode =  Objects.hash(getId(),
                getConfigOwner(),
                getEventType(),
                reportEvent,
                meaningfulThreshold,
                numSignalLevels,
                networkTypes,
                trafficRangeType,
                apps,
                useNetworkLogs,
                maxEntries);

        // scheduleMinutes is mixed in only when set, so a config where it is null keeps the plain
        // Objects.hash value. For example, a base hash h with scheduleMinutes 10 gives h*31+10,
        // wrapping silently on int overflow.
        if (scheduleMinutes != null) {
            hashCode = hashCode * 31 + scheduleMinutes.hashCode();
        }

        return hashCode;
    }
}
