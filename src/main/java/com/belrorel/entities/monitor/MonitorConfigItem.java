/*
 * Abstract base that subclasses extend with their own settings, inheriting getters and setters for
 * the four shared fields; JsonInclude drops null fields from its JSON, and Spring Data treats id
 * as the document identifier.
 */
package com.belrorel.entities.monitor;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Objects;

import org.springframework.data.annotation.Id;

/**
 * Common part of the monitor configs: id, the owner of the config, the event type it handles and
 * when it was last updated. Equality uses id, owner and event type only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class MonitorConfigItem
{
    @Id
    private String id;

    private String configOwner;

    private String eventType;

    private Date lastUpdated;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getConfigOwner()
    {
        return configOwner;
    }

    public void setConfigOwner(String configOwner)
    {
        this.configOwner = configOwner;
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public Date getLastUpdated()
    {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because of instanceof, objects of two different subclasses count as equal when those
        // three fields match, and a newer lastUpdated never makes two items differ.
        if (!(o instanceof MonitorConfigItem)) return false;
        MonitorConfigItem that = (MonitorConfigItem) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(configOwner, that.configOwner) &&
                Objects.equals(eventType, that.eventType);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, so equal items always share a hash code.
        return Objects.hash(id, configOwner, eventType);
    }
}
