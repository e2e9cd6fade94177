/*
 * Mutable record of one geofencing event: an action string, the geofences it concerns and an
 * optional location.
 */
package com.belrorel.agent.commons.model;

import java.util.ArrayList;

public class GeofencingEventCommon {

    String action;
    /**
     * Starts as an empty list, so the no-argument form never returns null from the getter; the
     * setter or the two-argument constructor can still replace it with null.
     */
    ArrayList<GeofenceCommon> geofenceCommons = new ArrayList<>();
    LocationCommon locationCommon;

    public GeofencingEventCommon() {
    }

    public GeofencingEventCommon(ArrayList<GeofenceCommon> geofenceCommons, String action) {
        // Stores the caller's list itself rather than a copy, so later changes by either side are
        // shared.
        this.geofenceCommons = geofenceCommons;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<GeofenceCommon> getGeofenceCommons() {
        return geofenceCommons;
    }

    public LocationCommon getLocationCommon() {
        return locationCommon;
    }

    public void setLocationCommon(LocationCommon locationCommon) {
        this.locationCommon = locationCommon;
    }

    public void setGeofenceCommons(ArrayList<GeofenceCommon> geofenceCommons) {
        this.geofenceCommons = geofenceCommons;
    }

    @Override
    public String toString() {
        // Prints only action and locationCommon; the geofence list does not appear in the text.
        return "GeofencingEventCommon{" +
                ", action='" + action + '\'' +
                ", locationCommon=" + locationCommon +
                '}';
    }
}
