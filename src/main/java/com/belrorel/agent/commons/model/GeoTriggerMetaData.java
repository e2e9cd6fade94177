/*
 * Plain holder pairing a trigger ID with its TriggerGeo; both fields are public and mutable.
 */
package com.belrorel.agent.commons.model;

import com.belrorel.entities.commands.TriggerGeo;

public class GeoTriggerMetaData {
    public String triggerID;
    public TriggerGeo triggerGeo;
}
