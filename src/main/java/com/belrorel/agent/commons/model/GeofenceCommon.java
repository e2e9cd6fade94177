/*
 * Mutable holder for one geofence's request ID, which GeofencingEventCommon keeps in a list; the
 * no-argument constructor leaves the ID null.
 */
package com.belrorel.agent.commons.model;

public class GeofenceCommon {

        String requestId;

    public GeofenceCommon(String requestId) {
        this.requestId = requestId;
    }

    public GeofenceCommon() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
